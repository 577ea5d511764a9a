package us.dorviro.satsangbooks.screens.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One comment of the comment list; Gson maps the JSON keys onto these fields.
 */
public class Comment implements Serializable {
    /**
     * No setters, so only Gson fills these. A key missing from the JSON leaves its field null.
     */
    @SerializedName("user_name")
    private String userName;
    @SerializedName("comment_text")
    private String commentText;
    @SerializedName("created_at")
    private String createdAt;

    public String getUserName() {
        return userName;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
