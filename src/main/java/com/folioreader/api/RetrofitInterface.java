/*
 * Declares the Retrofit endpoint that sends one correction report to the server as a form-encoded
 * POST. It returns a Call that does nothing until the caller executes or enqueues it.
 */
package com.folioreader.api;

import com.folioreader.model.Data;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface RetrofitInterface {

    /**
     * Each parameter is sent as one form field under its quoted key, so the chapter name reaches
     * the server as cheptor_name.
     */
    @POST("v1/correction/add")
    @Streaming
    @FormUrlEncoded
    Call<Data> addCorrection(@Field("book_id") int book_id,
                             @Field("cheptor_name") String chapter_name,
                             @Field("email") String email,
                             @Field("mobile") String mobile,
                             @Field("name") String name,
                             @Field("correction_text") String correction_text,
                             @Field("suggestion") String suggestion);
}
