/*
 * Holds one sentence item of a lesson: the sentence text, a string under the Korean key, and sound
 * and picture references. It also holds numbered groups of three S, six W, six A and six P
 * strings, all mapped by Gson from the keys in each @SerializedName. Each field is set either by
 * Gson or through the 37-argument constructor, and most are read through plain getters. AnswerNo
 * is not a constructor parameter, and AnswerNo, ListenWord_Yes and S_WordNo have no getter or
 * setter here, so they are filled and read only through Gson.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

public class Sentence {

    /**
     * Primitive int, while its constructor parameter and accessors use Integer; see the
     * constructor for the null case.
     */
    @SerializedName("AutoNo")
    private int AutoNo;
    /**
     * Left at 0 by the constructor because it has no parameter for it; only Gson can set it.
     */
    @SerializedName("AnswerNo")
    private int AnswerNo;
    @SerializedName("Sentence")
    private String Sentence;
    @SerializedName("Korean")
    private String Korean;
    /**
     * Sound and picture numbers are kept as strings while PageNo and the order numbers are ints,
     * so a value such as "007" keeps its leading zeros here.
     */
    @SerializedName("SoundNo")
    private String SoundNo;
    /**
     * Three S slots, against six W, A and P slots below; the constructor fills them positionally
     * in that order.
     */
    @SerializedName("S1")
    private String S1;
    @SerializedName("S2")
    private String S2;
    @SerializedName("S3")
    private String S3;
    /**
     * W1 to W6, A1 to A6 and P1 to P6 are separate fields with one getter and setter each, so code
     * that loops over a group has to name each getter in turn.
     */
    @SerializedName("W1")
    private String W1;
    @SerializedName("W2")
    private String W2;
    @SerializedName("W3")
    private String W3;
    @SerializedName("W4")
    private String W4;
    @SerializedName("W5")
    private String W5;
    @SerializedName("W6")
    private String W6;
    @SerializedName("A1")
    private String A1;
    @SerializedName("A2")
    private String A2;
    @SerializedName("A3")
    private String A3;
    @SerializedName("A4")
    private String A4;
    @SerializedName("A5")
    private String A5;
    @SerializedName("A6")
    private String A6;
    @SerializedName("Sentence_Word")
    private String Sentence_Word;
    @SerializedName("PicNo")
    private String PicNo;
    @SerializedName("P1")
    private String P1;
    @SerializedName("P2")
    private String P2;
    @SerializedName("P3")
    private String P3;
    @SerializedName("P4")
    private String P4;
    @SerializedName("P5")
    private String P5;
    @SerializedName("P6")
    private String P6;
    @SerializedName("Speaking_Sentence")
    private String Speaking_Sentence;
    @SerializedName("Picture_Folder")
    private String Picture_Folder;
    @SerializedName("Sound_K")
    private String Sound_K;
    /**
     * Kept as a string, not a boolean, so a caller compares text; a missing key leaves it null.
     */
    @SerializedName("ListenWord_Yes")
    private String ListenWord_Yes;
    /**
     * PageNo, SpeedTime and the three order numbers stay 0 when the JSON omits them, as int fields
     * cannot be null.
     */
    @SerializedName("PageNo")
    private int PageNo;
    @SerializedName("SpeedTime")
    private int SpeedTime;
    /**
     * OrderNo, OrderNo2 and OrderNo3 are stored independently; nothing here keeps them consistent
     * with each other.
     */
    @SerializedName("OrderNo")
    private int OrderNo;
    @SerializedName("OrderNo2")
    private int OrderNo2;
    @SerializedName("OrderNo3")
    private int OrderNo3;
    /**
     * Filled by the last constructor argument or by Gson; this class has no accessor for it.
     */
    @SerializedName("S_WordNo")
    private int S_WordNo;

    /**
     * Assigns 37 positional arguments to the matching fields in order: AutoNo, Sentence, Korean,
     * SoundNo, S1 to S3, W1 to W6, A1 to A6, Sentence_Word, PicNo, P1 to P6, Speaking_Sentence,
     * Picture_Folder, Sound_K, ListenWord_Yes, then the six ints. Most are Strings, so two swapped
     * arguments compile and store the wrong values silently; AutoNo is unboxed, so null there
     * throws NullPointerException.
     */
    public Sentence(Integer AutoNo, String Sentence, String Korean, String SoundNo, String S1, String S2, String S3, String W1, String W2, String W3, String W4, String W5, String W6, String A1, String A2, String A3, String A4, String A5, String A6, String Sentence_Word, String PicNo, String P1, String P2, String P3, String P4, String P5, String P6, String Speaking_Sentence, String Picture_Folder, String Sound_K, String ListenWord_Yes, int PageNo,int SpeedTime, int OrderNo, int OrderNo2, int OrderNo3, int S_WordNo) {
        this.AutoNo = AutoNo;
        this.Sentence = Sentence;
        this.Korean = Korean;
        this.SoundNo = SoundNo;
        this.S1 = S1;
        this.S2 = S2;
        this.S3 = S3;
        this.W1 = W1;
        this.W2 = W2;
        this.W3 = W3;
        this.W4 = W4;
        this.W5 = W5;
        this.W6 = W6;
        this.A1 = A1;
        this.A2 = A2;
        this.A3 = A3;
        this.A4 = A4;
        this.A5 = A5;
        this.A6 = A6;
        this.Sentence_Word = Sentence_Word;
        this.PicNo = PicNo;
        this.P1 = P1;
        this.P2 = P2;
        this.P3 = P3;
        this.P4 = P4;
        this.P5 = P5;
        this.P6 = P6;
        this.Speaking_Sentence = Speaking_Sentence;
        this.Picture_Folder = Picture_Folder;
        this.Sound_K = Sound_K;
        this.ListenWord_Yes = ListenWord_Yes;
        this.PageNo = PageNo;
        this.SpeedTime = SpeedTime;
        this.OrderNo = OrderNo;
        this.OrderNo2 = OrderNo2;
        this.OrderNo3 = OrderNo3;
        this.S_WordNo = S_WordNo;
    }

    /**
     * Boxes the int field, so this never returns null.
     */
    public Integer getAutoNo() {
        return AutoNo;
    }

    /**
     * Unboxes the argument; null throws NullPointerException.
     */
    public void setAutoNo(Integer AutoNo) {
        this.AutoNo = AutoNo;
    }

    public String getSentence() {
        return Sentence;
    }

    public void setSentence(String Sentence) {
        this.Sentence = Sentence;
    }

    public String getKorean() {
        return Korean;
    }

    public void setKorean(String Korean) {
        this.Korean = Korean;
    }

    public String getSoundNo() {
        return SoundNo;
    }

    public void setSoundNo(String SoundNo) {
        this.SoundNo = SoundNo;
    }

    public String getS1() {
        return S1;
    }

    public void setS1(String S1) {
        this.S1 = S1;
    }

    public String getS2() {
        return S2;
    }

    public void setS2(String S2) {
        this.S2 = S2;
    }

    public String getS3() {
        return S3;
    }

    public void setS3(String S3) {
        this.S3 = S3;
    }

    public String getW1() {
        return W1;
    }

    public void setW1(String W1) {
        this.W1 = W1;
    }

    public String getW2() {
        return W2;
    }

    public void setW2(String W2) {
        this.W2 = W2;
    }

    public String getW3() {
        return W3;
    }

    public void setW3(String W3) {
        this.W3 = W3;
    }

    public String getW4() {
        return W4;
    }

    public void setW4(String W4) {
        this.W4 = W4;
    }

    public String getW5() {
        return W5;
    }

    public void setW5(String W5) {
        this.W5 = W5;
    }

    public String getW6() {
        return W6;
    }

    public void setW6(String W6) {
        this.W6 = W6;
    }

    public String getA1() {
        return A1;
    }

    public void setA1(String A1) {
        this.A1 = A1;
    }

    public String getA2() {
        return A2;
    }

    public void setA2(String A2) {
        this.A2 = A2;
    }

    public String getA3() {
        return A3;
    }

    public void setA3(String A3) {
        this.A3 = A3;
    }

    public String getA4() {
        return A4;
    }

    public void setA4(String A4) {
        this.A4 = A4;
    }

    public String getA5() {
        return A5;
    }

    public void setA5(String A5) {
        this.A5 = A5;
    }

    public String getA6() {
        return A6;
    }

    public void setA6(String A6) {
        this.A6 = A6;
    }

    public String getSentence_Word() {
        return Sentence_Word;
    }

    public void setSentence_Word(String Sentence_Word) {
        this.Sentence_Word = Sentence_Word;
    }

    public String getPicNo() {
        return PicNo;
    }

    public void setPicNo(String PicNo) {
        this.PicNo = PicNo;
    }

    public String getP1() {
        return P1;
    }

    public void setP1(String P1) {
        this.P1 = P1;
    }

    public String getP2() {
        return P2;
    }

    public void setP2(String P2) {
        this.P2 = P2;
    }

    public String getP3() {
        return P3;
    }

    public void setP3(String P3) {
        this.P3 = P3;
    }

    public String getP4() {
        return P4;
    }

    public void setP4(String P4) {
        this.P4 = P4;
    }

    public String getP5() {
        return P5;
    }

    public void setP5(String P5) {
        this.P5 = P5;
    }

    public String getP6() {
        return P6;
    }

    public void setP6(String P6) {
        this.P6 = P6;
    }

    public String getSpeaking_Sentence() {
        return Speaking_Sentence;
    }

    public void setSpeaking_Sentence(String Speaking_Sentence) {
        this.Speaking_Sentence = Speaking_Sentence;
    }

    /**
     * Picture_Folder and PicNo are separate strings; nothing here joins them into a path.
     */
    public String getPicture_Folder() {
        return Picture_Folder;
    }

    public void setPicture_Folder(String Picture_Folder) {
        this.Picture_Folder = Picture_Folder;
    }

    public String getSound_K() {
        return Sound_K;
    }

    public void setSound_K(String Sound_K) {
        this.Sound_K = Sound_K;
    }

    public int getPageNo() {
        return PageNo;
    }

    public void setPageNo(int PageNo) {
        this.PageNo = PageNo;
    }

    public int getSpeedTime() {
        return SpeedTime;
    }

    public void setSpeedTime(int SpeedTime) {
        this.SpeedTime = SpeedTime;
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

    /**
     * Setters store any int, including negatives or duplicates of another item's order number; no
     * range check happens.
     */
    public void setOrderNo3(int OrderNo3) {
        this.OrderNo3 = OrderNo3;
    }

}
