/*
 * Gson model holding the "results" list and the "message" text of an answer; keys missing from the
 * JSON leave those fields null.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SentenceResponse {
    @SerializedName("results")
    private List<Sentence> results;
    /**
     * The title of the listed lesson.
     */
    @SerializedName("message")
    private String message;

    public List<Sentence> getResults() {
        return results;
    }

    public String getMessage() {
        return message;
    }
}
