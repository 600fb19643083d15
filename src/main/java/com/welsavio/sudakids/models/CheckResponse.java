/*
 * Gson model of an answer holding a "today" text, a total count and a list of results, each field
 * read from the key in its annotation.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckResponse {
    @SerializedName("today")
    private String today;
    /**
     * Stays 0 when the key is absent from the JSON.
     */
    @SerializedName("total_results")
    private int totalResults;
    @SerializedName("results")
    private List<Check> results;

    public String getToday() {
        return today;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public List<Check> getResults() {
        return results;
    }
}
