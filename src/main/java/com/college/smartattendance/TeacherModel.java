package com.college.smartattendance;

/**
 * One teacher as listed by TeacherAdapter: the users document id with its name and email. Fields
 * are public, with a no-argument constructor like the other models.
 */
public class TeacherModel {

    /**
     * The users document id. Both approval paths use it as their document key.
     */
    public String uid;
    public String name;
    public String email;

    public TeacherModel() {}

    public TeacherModel(String uid, String name, String email) {
        this.uid = uid;
        this.name = name;
        this.email = email;
    }
}
