/*
 * Holds one advertisement record whose fields Gson fills from the snake_case JSON keys named in
 * each @SerializedName, with plain getters and setters. The numeric fields are primitive ints
 * while the constructor and accessors use Integer, so values are unboxed on the way in and boxed
 * on the way out.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

public class Adver {

    @SerializedName("adver_serial")
    private int adverSerial;
    @SerializedName("adver_name")
    private String adverName;
    @SerializedName("adver_type")
    private String adverType;
    @SerializedName("adver_title")
    private String adverTitle;
    @SerializedName("adver_desc")
    private String adverDesc;
    @SerializedName("redirect_url")
    private String redirectUrl;
    @SerializedName("icon_name")
    private String iconName;
    /**
     * When a JSON reply omits reward_price or reward_quantity, these stay at the int default 0
     * rather than null.
     */
    @SerializedName("reward_price")
    private int rewardPrice;
    @SerializedName("reward_quantity")
    private int rewardQuantity;
    @SerializedName("end_date")
    private String endDate;

    /**
     * Each Integer argument is unboxed into an int field, so passing null for adverSerial,
     * rewardPrice or rewardQuantity throws NullPointerException.
     */
    public Adver(Integer adverSerial, String adverName, String adverType, String adverTitle, String adverDesc, String redirectUrl, String iconName, Integer rewardPrice, Integer rewardQuantity, String endDate) {
        this.adverSerial = adverSerial;
        this.adverName = adverName;
        this.adverType = adverType;
        this.adverTitle = adverTitle;
        this.adverDesc = adverDesc;
        this.redirectUrl = redirectUrl;
        this.iconName = iconName;
        this.rewardPrice = rewardPrice;
        this.rewardQuantity = rewardQuantity;
        this.endDate = endDate;
    }

    /**
     * Returns a boxed copy of the int field, so this never returns null.
     */
    public Integer getAdverSerial() {
        return adverSerial;
    }

    public void setAdverSerial(Integer adverSerial) {
        this.adverSerial = adverSerial;
    }

    public String getAdverName() {
        return adverName;
    }

    public void setAdverName(String adverName) {
        this.adverName = adverName;
    }

    public String getAdverType() {
        return adverType;
    }

    public void setAdverType(String adverType) {
        this.adverType = adverType;
    }

    public String getAdverTitle() {
        return adverTitle;
    }

    public void setAdverTitle(String adverTitle) {
        this.adverTitle = adverTitle;
    }

    public String getAdverDesc() {
        return adverDesc;
    }

    public void setAdverDesc(String adverDesc) {
        this.adverDesc = adverDesc;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Integer getRewardPrice() {
        return rewardPrice;
    }

    /**
     * Same unboxing as the constructor: a null argument throws NullPointerException before
     * anything is assigned.
     */
    public void setRewardPrice(Integer rewardPrice) {
        this.rewardPrice = rewardPrice;
    }

    public Integer getRewardQuantity() {
        return rewardQuantity;
    }

    public void setRewardQuantity(Integer rewardQuantity) {
        this.rewardQuantity = rewardQuantity;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Stored as raw text; no date parsing or validation happens here.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

}
