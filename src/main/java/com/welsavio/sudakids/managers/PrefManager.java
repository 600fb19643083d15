/*
 * Persists user, session and lesson-position values in the app's default shared preferences
 * through paired getters and setters. Each getter returns a fixed default when its key was never
 * stored. All storage handles are static, so constructing any instance rebinds them for every
 * other instance. At least one instance must be constructed before any getter or setter runs, or
 * the null static handle throws. Setters write through one shared editor and call commit(), which
 * writes synchronously before returning.
 */
package com.welsavio.sudakids.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {

    public enum Keyboard {
        LOCAL_IME,
        NATIVE
    }

    /**
     * Public key under which getCurrentStep and setCurrentStep store the step number; the getter
     * falls back to 1.
     */
    public static final String CURRENT_STEP = "current_step";

    /**
     * Static, so each constructor call replaces these handles for all instances, and they stay
     * null until the first construction.
     */
    private static SharedPreferences prefs, reviewsPrefs;
    private static SharedPreferences.Editor prefeditor;
    private static SharedPreferences.Editor reviewsPrefsEditor;
    private static Context context;
    public static final String PREF_API_KEY = "pref_api_key";
    public static final String PREF_USN = "pref_usn";
    public static final String LEN1 = "voca_len" ;
    public static final String LEN2 = "sen_len" ;
    public static final String LEN3 = "voice_len" ;
    public static final String USER_ID = "UserId" ;
    public static final String USER_NO = "UserNo" ;
    public static final String TEACHER = "Teacher" ;
    public static final String PROGRAM_NO = "ProgramNo" ;
    public static final String BOOK_NO = "BookNo" ;
    public static final String LESSON_NO = "LessonNo" ;

    public PrefManager(Context context) {
        // Assigns the static field through this and keeps the application context rather than the
        // passed one, so the static reference does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is reused by every setter, so each commit flushes whatever that editor holds,
        // including changes queued by another caller.
        prefeditor = prefs.edit();
        reviewsPrefs = context.getSharedPreferences("review-lessons_prefs", Context.MODE_PRIVATE);
        reviewsPrefsEditor = reviewsPrefs.edit();
    }

    public String getApiKey() {
        // Returns the string "0" when no key has been stored yet.
        return prefs.getString("api_key", "0");
    }

    public void setApiKey(String key) {
        prefeditor.putString("api_key", key).commit();
    }


    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false)
        // has been committed.
        return prefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunch(boolean b) {
        prefeditor.putBoolean("first_launch", b).commit();
    }

    public boolean isIdSave() {
        // Stored under "first_save"; reads true until a false value is committed.
        return prefs.getBoolean("first_save", true);
    }

    public void setIdSave(boolean b) {
        prefeditor.putBoolean("first_save", b).commit();
    }

    public String getUserId() {
        return prefs.getString(USER_ID, "");
    }

    public void setUserId(String userId) {
        prefeditor.putString(USER_ID, userId).commit();
    }

    public String getUserNo() {
        // Unlike getUserId, which falls back to an empty string, this falls back to "0".
        return prefs.getString(USER_NO, "0");
    }

    public void setUserNo(String userNo) {
        prefeditor.putString(USER_NO, userNo).commit();
    }

    public String getTeacher() {
        // Falls back to the text "NO" when unset.
        return prefs.getString(TEACHER, "NO");
    }

    public void setTeacher(String teacher) {
        prefeditor.putString(TEACHER, teacher).commit();
    }

    public boolean isCheckPoints() {
        return prefs.getBoolean("check_points", false);
    }

    public void setCheckPoints(boolean b) {
        prefeditor.putBoolean("check_points", b).commit();
    }

    public boolean getDoNot() {
        return prefs.getBoolean("do-not", false);
    }

    public void setDoNot(boolean doNot) {
        prefeditor.putBoolean("do-not", doNot).commit();
    }

    public int getUsn() {
        return prefs.getInt(PREF_USN, 0);
    }

    public void setUsn(int n) {
        prefeditor.putInt(PREF_USN, n).commit();
    }

    public String getTitleName() {
        return prefs.getString("TitleName", "");
    }

    public void setTitleName(String titleName) {
        prefeditor.putString("TitleName", titleName).commit();
    }

    public int getBookTab() {
        // Tab, program, book and lesson positions all fall back to 1 when unset, not 0.
        return prefs.getInt("BookTab", 1);
    }

    public void setBookTab(int bookTab) {
        prefeditor.putInt("BookTab", bookTab).commit();
    }

    public int getProgramNo() {
        return prefs.getInt(PROGRAM_NO, 1);
    }

    public void setProgramNo(int programNo) {
        prefeditor.putInt(PROGRAM_NO, programNo).commit();
    }

    public int getBookNo() {
        return prefs.getInt(BOOK_NO, 1);
    }

    public void setBookNo(int bookNo) {
        prefeditor.putInt(BOOK_NO, bookNo).commit();
    }

    public int getLessonNo() {
        return prefs.getInt(LESSON_NO, 1);
    }

    public void setLessonNo(int lessonNo) {
        prefeditor.putInt(LESSON_NO, lessonNo).commit();
    }

    public int getLen1() {
        // Default 3 here, while getLen2 and getLen3 default to 1.
        return prefs.getInt(LEN1, 3);
    }

    public void setLen1(int len) {
        prefeditor.putInt(LEN1, len).commit();
    }

    public int getLen2() {
        return prefs.getInt(LEN2, 1);
    }

    public void setLen2(int len) {
        prefeditor.putInt(LEN2, len).commit();
    }

    public int getLen3() {
        return prefs.getInt(LEN3, 1);
    }

    public void setLen3(int len) {
        prefeditor.putInt(LEN3, len).commit();
    }

    public int getCurrentStep() {
        return prefs.getInt(CURRENT_STEP, 1);
    }

    public void setCurrentStep(int step) {
        prefeditor.putInt(CURRENT_STEP, step).commit();
    }

    public boolean isProfileFirstTime() {
        return prefs.getBoolean("first_time_profile", true);
    }

    public void setProfileFirstTime(boolean b) {
        prefeditor.putBoolean("first_time_profile", b).commit();
    }

    public boolean isLegendLearned() {
        return prefs.getBoolean("pref_legend_learned", false);
    }

    public void setLegendLearned(boolean b) {
        prefeditor.putBoolean("pref_legend_learned", b).commit();
    }

    public void setDashboardLastUpdateDate(long time) {
        // Writes the same key that getDashboardLastUpdateTime reads; that getter returns 0 until
        // this has been called.
        prefeditor.putLong("pref_update_date_dashboard", time).commit();
    }

    public long getDashboardLastUpdateTime() {
        return prefs.getLong("pref_update_date_dashboard", 0);
    }

    public void logout() {
        // Only the first-launch flag is reset to true; user id, number, teacher and lesson
        // positions stay stored.
        setFirstLaunch(true);


    }
}
