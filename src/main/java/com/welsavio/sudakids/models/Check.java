/*
 * Holds one scored record with its user number, title, program and lesson numbers, date and two
 * score values, mapped by Gson from JSON keys that match the field names. Date and scores are kept
 * as strings, so any ordering or arithmetic needs parsing by the caller.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

public class Check {

    @SerializedName("UserNo")
    private String UserNo;
    @SerializedName("AutoNo")
    private int AutoNo;
    @SerializedName("vTitle")
    private String vTitle;
    @SerializedName("ProgramNo")
    private int ProgramNo;
    @SerializedName("LessonNo")
    private int LessonNo;
    @SerializedName("vDate")
    private String vDate;
    /**
     * Kept as text exactly as received, for example "85" stays a string, not the number 85.
     */
    @SerializedName("vscore")
    private String vscore;
    @SerializedName("sscore")
    private String sscore;

    /**
     * Takes AutoNo first and UserNo second, the reverse of the field order; AutoNo is unboxed, so
     * a null argument throws NullPointerException.
     */
    public Check(Integer AutoNo, String UserNo, String vTitle, int ProgramNo, int LessonNo, String vDate, String vscore, String sscore) {
        this.AutoNo = AutoNo;
        this.UserNo = UserNo;
        this.vTitle = vTitle;
        this.ProgramNo = ProgramNo;
        this.LessonNo = LessonNo;
        this.vDate = vDate;
        this.vscore = vscore;
        this.sscore = sscore;
    }

    public Integer getAutoNo() {
        return AutoNo;
    }

    /**
     * Unboxes its argument like the constructor, so null throws.
     */
    public void setAutoNo(Integer AutoNo) {
        this.AutoNo = AutoNo;
    }

    public String getUserNo() {
        return UserNo;
    }

    public void setUserNo(String UserNo) {
        this.UserNo = UserNo;
    }

    public String getVTitle() {
        return vTitle;
    }

    public void setVTitle(String vTitle) {
        this.vTitle = vTitle;
    }

    public int getProgramNo() {
        return ProgramNo;
    }

    public void setProgramNo(int ProgramNo) {
        this.ProgramNo = ProgramNo;
    }

    public int getLessonNo() {
        return LessonNo;
    }

    public void setLessonNo(int LessonNo) {
        this.LessonNo = LessonNo;
    }

    public String getVDate() {
        return vDate;
    }

    public void setVDate(String vDate) {
        this.vDate = vDate;
    }

    public String getVscore() {
        return vscore;
    }

    public void setVscore(String vscore) {
        this.vscore = vscore;
    }

    public String getSscore() {
        return sscore;
    }

    public void setSscore(String sscore) {
        this.sscore = sscore;
    }
}
