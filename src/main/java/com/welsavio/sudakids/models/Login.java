/*
 * Carries a reply with a message, a usn number and a student's user number, name, academy,
 * program, teacher, book and expiry fields, all filled by Gson from the keys in the
 * @SerializedName annotations. Only the implicit no-argument constructor exists, so values come
 * from Gson or the setters. Its usn, UserNo, Teacher, ProgramNo and BookNo types match what
 * PrefManager's setUsn, setUserNo, setTeacher, setProgramNo and setBookNo accept.
 */
package com.welsavio.sudakids.models;

import com.google.gson.annotations.SerializedName;

public class Login {
    @SerializedName("message")
    private String message;
    @SerializedName("usn")
    private int usn;
    @SerializedName("UserNo")
    private String UserNo;
    @SerializedName("StudentName")
    private String StudentName;
    @SerializedName("Academy")
    private String Academy;
    /**
     * Int fields such as ProgramNo and BookNo stay 0 when the reply omits them, while string
     * fields stay null.
     */
    @SerializedName("ProgramNo")
    private int ProgramNo;
    @SerializedName("Program")
    private String Program;
    @SerializedName("Teacher")
    private String Teacher;
    @SerializedName("BookNo")
    private int BookNo;
    /**
     * Kept as the raw string from the reply; no date parsing happens here.
     */
    @SerializedName("Ex_Date")
    private String Ex_Date;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUsn() {
        return usn;
    }

    public void setUsn(int usn) {
        this.usn = usn;
    }

    public String getEx_Date() {
        return Ex_Date;
    }

    public void setEx_Date(String Ex_Date) {
        this.Ex_Date = Ex_Date;
    }

    public String getUserNo() {
        return UserNo;
    }

    public void setUserNo(String UserNo) {
        this.UserNo = UserNo;
    }

    public String getStudentName() {
        return StudentName;
    }

    public void setStudentName(String StudentName) {
        this.StudentName = StudentName;
    }

    public String getAcademy() {
        return Academy;
    }

    public void setAcademy(String Academy) {
        this.Academy = Academy;
    }

    public int getProgramNo() {
        return ProgramNo;
    }

    public void setProgramNo(int ProgramNo) {
        this.ProgramNo = ProgramNo;
    }

    public String getProgram() {
        return Program;
    }

    public void setProgram(String Program) {
        this.Program = Program;
    }

    public String getTeacher() {
        return Teacher;
    }

    public void setTeacher(String Teacher) {
        this.Teacher = Teacher;
    }

    public int getBookNo() {
        return BookNo;
    }

    public void setBookNo(int BookNo) {
        this.BookNo = BookNo;
    }
}
