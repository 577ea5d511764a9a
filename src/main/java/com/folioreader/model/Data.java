/*
 * Maps a server reply through Gson. Each SerializedName ties a field to its JSON key, so a Java
 * name can differ from the key, as comments does from "data".
 */
package com.folioreader.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Data implements Serializable {
    /**
     * A boxed Boolean stays null when the reply lacks the key.
     */
    @SerializedName("success")
    private Boolean success;
    /**
     * Typed as Object, so Gson fills it with whatever shape "data" has, such as a list or a map,
     * and callers must cast it.
     */
    @SerializedName("data")
    private Object comments;
    @SerializedName("server_error")
    private Boolean server_error;
    @SerializedName("message")
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getComments() {
        return comments;
    }

    public void setComments(Object comments) {
        this.comments = comments;
    }

    public Boolean getServerError() {
        return server_error;
    }

    public void setServerError(Boolean server_error) {
        this.server_error = server_error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
