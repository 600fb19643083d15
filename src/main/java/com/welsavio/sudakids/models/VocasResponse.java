/*
 * Gson model of one answer with two lists, "results" and "letter"; each stays null when its key is
 * missing.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VocasResponse {
    @SerializedName("results")
    private List<Voca> results;
    /**
     * The letter tiles of the listed words.
     */
    @SerializedName("letter")
    private List<Letter> letter;

    public List<Voca> getResults() {
        return results;
    }

    public List<Letter> getLetter() {
        return letter;
    }
}
