/*
 * Gson model holding only the "results" list of Table rows; it is null when that key is absent.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TablesResponse {
    @SerializedName("results")
    private List<Table> results;

    public List<Table> getResults() {
        return results;
    }
}
