/*
 * Retrofit service declaring the HTTP endpoints the app calls: the book list, login, feedback, and
 * paged comment listing and adding. Retrofit generates the implementation from these annotations,
 * and the relative v1 paths resolve against the base URL of the Retrofit instance that creates it.
 * Each method returns a Call that the caller must execute or enqueue before any request is sent.
 * The POST methods send form-encoded bodies whose keys are the @Field names, while getComments
 * sends its arguments as URL query parameters.
 */
package us.dorviro.satsangbooks.screens.listener;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import us.dorviro.satsangbooks.screens.model.Data;

public interface RetrofitInterface {

    /**
     * The body is typed as Object, so the installed converter decides the parsed shape.
     */
    @GET("v1/books/list")
    @Streaming
    Call<Object> getBookData();

    @FormUrlEncoded
    @POST("v1/default/login")
    @Streaming
    Call<ResponseBody> loginData(
            @Field("name") String name,
            @Field("email") String email,
            @Field("token") String token
    );

    @FormUrlEncoded
    @POST("v1/feedback/add")
    @Streaming
    Call<ResponseBody> feedbackData(
            @Field("email") String email,
            @Field("type") String type,
            @Field("mobile") String mobile,
            @Field("comment") String comment,
            @Field("device_details") String device_details
    );

    @GET("v1/comment/list")
    Call<Data> getComments(
            @Query("email") String email,
            @Query("book_id") String book_id,
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    @FormUrlEncoded
    @POST("v1/comment/add")
    @Streaming
    Call<Data> addComment(
            @Field("book_id") String book_id,
            @Field("user_email") String user_email,
            @Field("user_mobile") String user_mobile,
            @Field("user_name") String user_name,
            @Field("comment_text") String comment_text
    );
}
