/*
 * Holds one letter, a word and an order number, filled by Gson from the keys Letter, Word and
 * OrderNo.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

public class Letter {

    @SerializedName("Word")
    private String Word;
    @SerializedName("Letter")
    private String Letter;
    @SerializedName("OrderNo")
    private int OrderNo;


    /**
     * Parameters come Letter then Word, opposite to the field order; both are strings, so swapped
     * arguments compile and store silently.
     */
    public Letter(String Letter, String Word, int OrderNo) {
        this.Letter = Letter;
        this.Word = Word;
        this.OrderNo = OrderNo;
    }

    public String getWord() {
        return Word;
    }

    public void setWord(String Word) {
        this.Word = Word;
    }

    public String getLetter() {
        return Letter;
    }

    public void setLetter(String Letter) {
        this.Letter = Letter;
    }

    public int getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(int OrderNo) {
        this.OrderNo = OrderNo;
    }

}
