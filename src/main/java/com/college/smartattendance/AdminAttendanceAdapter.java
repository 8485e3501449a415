/*
 * Binds a list of per-teacher attendance entries for one session into two-line list rows and lets
 * an admin override an entry. Each row's title shows the name and status, colored by status and
 * entry type. The second line shows time, device, auth type and a selfie hint; tapping it opens
 * the selfie URL. Long-pressing a row asks to mark that teacher absent. Confirming writes the same
 * absent fields to two Firestore paths keyed by the constructor's session id, then changes the
 * bound model in place and rebinds that row.
 */
package com.college.smartattendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminAttendanceAdapter
        extends RecyclerView.Adapter<AdminAttendanceAdapter.Holder> {

    private Context context;
    /**
     * Kept by reference, not copied, so later changes the caller makes to this list appear only
     * after the caller sends a notify call.
     */
    private List<AdminAttendanceModel> list;
    private FirebaseFirestore db;
    /**
     * Session document id used in both Firestore paths that the long-press action writes to.
     */
    private String sessionId;

    public AdminAttendanceAdapter(
            Context context,
            List<AdminAttendanceModel> list,
            FirebaseFirestore db,
            String sessionId) {

        this.context = context;
        this.list = list;
        this.db = db;
        this.sessionId = sessionId;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {

        // Uses the platform two-line row layout, so Holder finds its views under
        // android.R.id.text1 and text2 rather than app ids.
        View v = LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2,
                        parent,
                        false);

        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(
            @NonNull Holder holder,
            int position) {

        AdminAttendanceModel t = list.get(position);

        String title =
                t.teacherName + " (" + t.status + ")";

        // ABSENT → GRAY
        if ("ABSENT".equals(t.status)) {
            // Every path sets a color because rows are recycled. ABSENT without MANUAL stays gray,
            // MANUAL turns red whatever the status, and anything else is black. For example,
            // status ABSENT with entryType MANUAL ends red and gets the tag.
            holder.text1.setTextColor(Color.GRAY);
        }

        // MANUAL ENTRY → RED
        if ("MANUAL".equals(t.entryType)) {
            title += "  [Manually Added]";
            holder.text1.setTextColor(Color.RED);
        } else if (!"ABSENT".equals(t.status)) {
            // NORMAL BLACK
            holder.text1.setTextColor(Color.BLACK);
        }

        holder.text1.setText(title);

        String details =
                "Time: " + t.time +
                        " | Device: " + t.deviceId +
                        " | Auth: " + t.authType;

        // The selfie hint appears only for a non-empty URL, the same test the click handler makes.
        if (t.selfieUrl != null &&
                !t.selfieUrl.isEmpty()) {

            details += " | Selfie: View";
        }

        holder.text2.setText(details);
        holder.text2.setTextColor(Color.BLACK);

        // VIEW SELFIE
        holder.text2.setOnClickListener(v -> {

            // The listener is replaced on every bind, so t is always the entry now shown in this
            // row, and the URL is checked again at click time.
            if (t.selfieUrl != null &&
                    !t.selfieUrl.isEmpty()) {

                Intent intent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(t.selfieUrl));

                context.startActivity(intent);

            } else {

                Toast.makeText(
                        context,
                        "No selfie for biometric attendance",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // LONG PRESS → MARK ABSENT
        holder.itemView.setOnLongClickListener(v -> {

            // Like the click listener, this is reset on each bind, so the dialog names this row's
            // current teacher.
            new AlertDialog.Builder(context)
                    .setTitle("Change Attendance Status?")
                    .setMessage(
                            "Mark " +
                                    t.teacherName +
                                    " as ABSENT?")

                    .setPositiveButton("Mark Absent",
                            (d, w) -> {

                                Map<String, Object> data =
                                        new HashMap<>();

                                // One map feeds both writes, so the admin-side and teacher-side
                                // records get the same status, reason and entry type.
                                data.put("status", "ABSENT");
                                data.put("reason",
                                        "Removed by Admin");
                                data.put(
                                        "entryType",
                                        "MANUAL_REMOVED");

                                // Firestore update fails if this teacher document does not exist
                                // under the session, and only the listed fields change.
                                db.collection(
                                                "admin_attendance_records")
                                        .document(sessionId)
                                        .collection("teachers")
                                        .document(t.teacherId)
                                        .update(data);

                                // Set with merge creates the teacher's session document when
                                // missing and keeps any fields not in the map.
                                db.collection(
                                                "teacher_attendance_records")
                                        .document(t.teacherId)
                                        .collection("sessions")
                                        .document(sessionId)
                                        .set(data,
                                                SetOptions.merge());

                                // The local model changes right away, without waiting for either
                                // write to finish.
                                t.status = "ABSENT";
                                t.entryType =
                                        "MANUAL_REMOVED";

                                // The position is read when the dialog is confirmed. After the
                                // rebind, entryType MANUAL_REMOVED does not equal "MANUAL", so the
                                // row shows gray with no tag.
                                notifyItemChanged(
                                        holder.getAdapterPosition());

                                Toast.makeText(
                                        context,
                                        "Marked Absent Successfully",
                                        Toast.LENGTH_SHORT)
                                        .show();
                            })

                    .setNegativeButton("Cancel", null)
                    .show();

            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {

        return list.size();
    }

    static class Holder
            extends RecyclerView.ViewHolder {

        TextView text1, text2;

        Holder(View v) {

            super(v);

            // Both views come from the platform row layout inflated in onCreateViewHolder.
            text1 =
                    v.findViewById(android.R.id.text1);

            text2 =
                    v.findViewById(android.R.id.text2);
        }
    }
}
