/*
 * Gson model of one row in a "results" list: a lesson number, a title, a date text and seven step
 * values, S1 to S7, each read through a plain getter. The title and date getters are named
 * getVTitle and getVDate.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

/**
 * One lesson of a book, with the user's score of each step as text.
 */
public class Table {
    /**
     * The only int field; a missing key leaves 0, while every String field stays null.
     */
    @SerializedName("LessonNo")
    private int LessonNo;
    @SerializedName("vTitle")
    private String vTitle;
    @SerializedName("vDate")
    private String vDate;
    /**
     * The step values are text, and any one may be null when the server omits it, so screens
     * showing them must handle null.
     */
    @SerializedName("S1")
    private String S1;
    @SerializedName("S2")
    private String S2;
    @SerializedName("S3")
    private String S3;
    @SerializedName("S4")
    private String S4;
    @SerializedName("S5")
    private String S5;
    @SerializedName("S6")
    private String S6;
    @SerializedName("S7")
    private String S7;

    public int getLessonNo() {
        return LessonNo;
    }

    public String getVTitle() {
        return vTitle;
    }

    public String getVDate() {
        return vDate;
    }

    public String getS1() {
        return S1;
    }

    public String getS2() {
        return S2;
    }

    public String getS3() {
        return S3;
    }

    public String getS4() {
        return S4;
    }

    public String getS5() {
        return S5;
    }

    public String getS6() {
        return S6;
    }

    public String getS7() {
        return S7;
    }
}
