/*
 * Holds one attendance record for a student as seven public fields: subject, teacher, time slot,
 * status, time, roll number and whether it was added manually.
 */
package com.college.smartattendance;

public class StudentAttendanceModel {

    public String subject;
    public String teacherName;
    public String timeSlot;
    public String status;
    public String time;
    public String rollNo;

    /**
     * A boxed Boolean, so the manual flag can be left null when it was never set.
     */
    public Boolean manual;

    public StudentAttendanceModel() {}

    public StudentAttendanceModel(String subject,
                                  String teacherName,
                                  String timeSlot,
                                  String status,
                                  String time,
                                  String rollNo,
                                  Boolean manual) {

        this.subject = subject;
        this.teacherName = teacherName;
        this.timeSlot = timeSlot;
        this.status = status;
        this.time = time;
        this.rollNo = rollNo;
        this.manual = manual;
    }
}
