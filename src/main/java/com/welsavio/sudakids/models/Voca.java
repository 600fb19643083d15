/*
 * A Gson-mapped data record for one vocabulary entry, a mix of text and int values. Gson matches
 * each field to a JSON key through its @SerializedName annotation, so the key text, not the Java
 * field name, decides binding. The constructor fills every field in one call; getters and setters
 * then read or replace single fields with no checks and no shared state.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds one vocabulary item.
 */
public class Voca{
    // For GSON serialization/deserialization

    @SerializedName("AutoNo")
    private int AutoNo;

    /**
     * The annotation string must match the JSON key exactly, including case and underscores;
     * renaming the Java field is harmless while the annotation stays, but changing the annotation
     * breaks binding to existing data.
     */
    @SerializedName("Word")
    private String Word;
    @SerializedName("Korean")
    private String Korean;
    @SerializedName("Sound")
    private String Sound;
    @SerializedName("PicWord")
    private String PicWord;
    @SerializedName("Word1")
    private String Word1;
    @SerializedName("Word2")
    private String Word2;
    @SerializedName("Word3")
    private String Word3;
    @SerializedName("Word4")
    private String Word4;
    @SerializedName("KWord1")
    private String KWord1;
    @SerializedName("KWord2")
    private String KWord2;
    @SerializedName("KWord3")
    private String KWord3;
    @SerializedName("KWord4")
    private String KWord4;
    /**
     * This and the other int fields cannot hold null, so they read 0 unless a value is set, and
     * there is no way to tell an unset 0 from a stored 0.
     */
    @SerializedName("PageNo")
    private int PageNo;
    /**
     * Unlike the int numbers around it, this value is held as text.
     */
    @SerializedName("PicNo")
    private String PicNo;
    @SerializedName("AnswerNo")
    private int AnswerNo;
    @SerializedName("OrderNo")
    private int OrderNo;
    @SerializedName("OrderNo2")
    private int OrderNo2;
    @SerializedName("OrderNo3")
    private int OrderNo3;
    @SerializedName("Movie_File")
    private String Movie_File;

    /**
     * AutoNo arrives as Integer but is stored in an int field, so passing null here throws a
     * NullPointerException during unboxing; the other int parameters are primitives and cannot be
     * null.
     */
    public Voca(Integer AutoNo, String Word, String Korean, String Sound, String PicWord,
                String Word1, String Word2, String Word3, String Word4, String KWord1, String KWord2, String KWord3,
                String KWord4, int PageNo, String PicNo, int AnswerNo, int OrderNo,
                int OrderNo2, int OrderNo3, String Movie_File) {
        super();
        // Plain field assignment; Strings are kept as given, so a null argument leaves that field
        // null for later getters.
        this.AutoNo = AutoNo;
        this.Word = Word;
        this.Korean = Korean;
        this.Sound = Sound;
        this.PicWord = PicWord;
        this.Word1 = Word1;
        this.Word2 = Word2;
        this.Word3 = Word3;
        this.Word4 = Word4;
        this.KWord1 = KWord1;
        this.KWord2 = KWord2;
        this.KWord3 = KWord3;
        this.KWord4 = KWord4;
        this.PageNo = PageNo;
        this.PicNo = PicNo;
        this.AnswerNo = AnswerNo;
        this.OrderNo = OrderNo;
        this.OrderNo2 = OrderNo2;
        this.OrderNo3 = OrderNo3;
        this.Movie_File = Movie_File;
    }

    /**
     * Boxes the stored int into an Integer, so this getter never returns null even though its type
     * allows it.
     */
    public Integer getAutoNo() {
        return AutoNo;
    }

    /**
     * Unboxes into the int field; a null argument throws a NullPointerException instead of
     * clearing the value.
     */
    public void setAutoNo(Integer AutoNo) {
        this.AutoNo = AutoNo;
    }

    public String getWord() {
        return Word;
    }

    public void setWord(String Word) {
        this.Word = Word;
    }

    public String getKorean() {
        return Korean;
    }

    public void setKorean(String Korean) {
        this.Korean = Korean;
    }

    public String getSound() {
        return Sound;
    }

    public void setSound(String Sound) {
        this.Sound = Sound;
    }

    public String getPicWord() {
        return PicWord;
    }

    public void setPicWord(String PicWord) {
        this.PicWord = PicWord;
    }

    public String getWord1() {
        return Word1;
    }

    public void setWord1(String Word1) {
        this.Word1 = Word1;
    }

    public String getWord2() {
        return Word2;
    }

    public void setWord2(String Word2) {
        this.Word2 = Word2;
    }

    public String getWord3() {
        return Word3;
    }

    public void setWord3(String Word3) {
        this.Word3 = Word3;
    }

    public String getWord4() {
        return Word4;
    }

    public void setWord4(String Word4) {
        this.Word4 = Word4;
    }

    public String getKWord1() {
        return KWord1;
    }

    public void setKWord1(String KWord1) {
        this.KWord1 = KWord1;
    }

    public String getKWord2() {
        return KWord2;
    }

    public void setKWord2(String KWord2) {
        this.KWord2 = KWord2;
    }

    public String getKWord3() {
        return KWord3;
    }

    public void setKWord3(String KWord3) {
        this.KWord3 = KWord3;
    }

    public String getKWord4() {
        return KWord4;
    }

    public void setKWord4(String KWord4) {
        this.KWord4 = KWord4;
    }

    public int getPageNo() {
        return PageNo;
    }

    public void setPageNo(int PageNo) {
        this.PageNo = PageNo;
    }

    public String getPicNo() {
        return PicNo;
    }

    public void setPicNo(String PicNo) {
        this.PicNo = PicNo;
    }

    public int getAnswerNo() {
        return AnswerNo;
    }

    public void setAnswerNo(int AnswerNo) {
        this.AnswerNo = AnswerNo;
    }

    public int getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(int OrderNo) {
        this.OrderNo = OrderNo;
    }

    public int getOrderNo2() {
        return OrderNo2;
    }

    public void setOrderNo2(int OrderNo2) {
        this.OrderNo2 = OrderNo2;
    }

    public int getOrderNo3() {
        return OrderNo3;
    }

    public void setOrderNo3(int OrderNo3) {
        this.OrderNo3 = OrderNo3;
    }

    /**
     * Returns the stored value exactly as set or deserialized, with no path resolution or
     * checking.
     */
    public String getMovie_File() {
        return Movie_File;
    }

    public void setMovie_File(String Movie_File) {
        this.Movie_File = Movie_File;
    }

}
