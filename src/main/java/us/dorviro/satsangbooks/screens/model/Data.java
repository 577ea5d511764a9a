package us.dorviro.satsangbooks.screens.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The comment API's reply; Gson maps the JSON response keys onto these fields.
 */
public class Data implements Serializable {
    @SerializedName("success")
    private Boolean success;
    /**
     * The "data" payload: the comments of the requested page.
     */
    @SerializedName("data")
    private List<Comment> comments;
    @SerializedName("message")
    private String message;

    /**
     * Boxed, so this may return null when the response has no "success" key.
     */
    public Boolean getSuccess() {
        return success;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public String getMessage() {
        return message;
    }
}
