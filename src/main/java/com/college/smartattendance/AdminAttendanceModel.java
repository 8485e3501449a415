/*
 * Mutable holder for one teacher's attendance entry in a session, shown by the admin adapter and
 * changed in place when an admin marks the teacher absent.
 */
package com.college.smartattendance;

public class AdminAttendanceModel {

    public String docId;      // FIRESTORE DOC ID
    public String sessionId;

    public String teacherId;
    public String teacherName;
    public String teacherEmail;

    public String status;
    public String time;
    public String date;

    // AUDIT FIELDS
    public String deviceId;
    public String authType;
    public String entryType;         // e.g. MANUAL / MANUAL_REMOVED
    public String selfieUrl;
    public double lat;
    public double lng;

    public String addedBy;
}
