/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Each method maps to a relative PHP
 * path, which resolves against the Retrofit instance's base URL. Each returns a Call that sends
 * nothing until it is executed or enqueued. Responses are converted into the login, table, save,
 * check, vocabulary and sentence model types.
 */
package com.welsavio.sudakids.client;

import com.welsavio.sudakids.models.CheckResponse;
import com.welsavio.sudakids.models.Login;
import com.welsavio.sudakids.models.SaveData;
import com.welsavio.sudakids.models.SentenceResponse;
import com.welsavio.sudakids.models.TablesResponse;
import com.welsavio.sudakids.models.VocasResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Login is the only POST and is form-encoded, so the key, id and password travel in the
     * request body. Every other method puts its arguments in the URL query string.
     */
    @FormUrlEncoded
    @POST("login.php")
    Call<Login> getLogin(@Field("api_key") String api_key, @Field("user_id") String user_id, @Field("user_pw") String user_pw);

    @GET("join.php")
    Call<Login> getExdate(@Query("mode") String mode, @Query("UserNo") String userno);

    /**
     * The user number is an int here, whereas the other methods pass UserNo as a String.
     */
    @GET("token.php")
    Call<Login> setToken(@Query("usn") int usn, @Query("token") String token);

    @GET("version.php")
    Call<Login> getVersion();

    @GET("tables.php")
    Call<TablesResponse> getTablesList(@Query("api_key") String api_key,@Query("ProgramNo") int ProgramNo, @Query("BookNo") int bookno, @Query("UserNo") String userno);

    @GET("study_save.php")
    Call<SaveData> setStudySave(@Query("BookNo") int bookno, @Query("ProgramNo") int pno, @Query("LessonNo") int lno, @Query("UserNo") String userno, @Query("step") int step, @Query("score") int score);

    @GET("voice_save.php")
    Call<SaveData> setVoiceSave(@Query("ProgramNo") int pno, @Query("LessonNo") int lno, @Query("UserNo") String userno, @Query("word1") String word1, @Query("word2") String word2);

    @GET("voice_s_save.php")
    Call<SaveData> setVoiceSSave(@Query("ProgramNo") int pno, @Query("LessonNo") int lno, @Query("UserNo") String userno, @Query("OrderNo") int order, @Query("word1") String word1, @Query("word2") String word2);

    /**
     * Three methods share check.php and differ only in which query parameters they send alongside
     * mode. Retrofit adds just the parameters declared on the called method, and a null String
     * argument drops its parameter from the URL.
     */
    @GET("check.php")
    Call<CheckResponse> getCheckMst(@Query("mode") String mode, @Query("Teacher") String tno, @Query("UserNo") String userno);

    @GET("check.php")
    Call<CheckResponse> getCheck(@Query("mode") String mode, @Query("UserNo") String userno, @Query("ProgramNo") int pno, @Query("LessonNo") int lno);

    @GET("check.php")
    Call<CheckResponse> getCheckDetail(@Query("mode") String mode, @Query("UserNo") String userno, @Query("step") int stepno);

    /**
     * OrderNo is a String for the list endpoints but an int in setVoiceSSave.
     */
    @GET("alphabet.php")
    Call<VocasResponse> getAlphabetList(@Query("mode") String mode, @Query("ProgramNo") int pno, @Query("PageNo") int lno, @Query("OrderNo") String ord);

    @GET("vocas.php")
    Call<VocasResponse> getVocasList(@Query("Program") String Program, @Query("ProgramNo") int pno, @Query("PageNo") int lno, @Query("OrderNo") String ord);

    @GET("sentences.php")
    Call<SentenceResponse> getSentenceList(@Query("Program") String Program, @Query("ProgramNo") int pno, @Query("PageNo") int lno, @Query("OrderNo") String ord, @Query("cStep") int cStep);

}
