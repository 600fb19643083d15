package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a save: only its message.
 */
public class SaveData {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
