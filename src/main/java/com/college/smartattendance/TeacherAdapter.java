/*
 * Shows teacher records in a RecyclerView with one action button per row, whose label and effect
 * depend on a mode fixed at construction. setData fills a master list and a displayed list. filter
 * rebuilds the displayed list from the master list. Binding and the item count read only the
 * displayed list. In view mode a tap opens a details screen for that teacher's uid; in the other
 * modes the tap goes to the listener.
 */
package com.college.smartattendance;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TeacherAdapter extends RecyclerView.Adapter<TeacherAdapter.ViewHolder> {

    /**
     * Any mode value other than 0 or 1 is labelled and handled like MODE_VIEW.
     */
    public static final int MODE_APPROVE = 0, MODE_REMOVE = 1, MODE_VIEW = 2;

    public interface OnTeacherActionListener {
        void onAction(TeacherModel teacher);
    }

    /**
     * teacherList keeps every record from the last setData, and filteredList holds the subset
     * currently shown; both are cleared and refilled in place, never reassigned.
     */
    List<TeacherModel> teacherList = new ArrayList<>();
    List<TeacherModel> filteredList = new ArrayList<>();
    Context context;
    int mode;
    OnTeacherActionListener listener;

    public TeacherAdapter(Context context, int mode,
                          OnTeacherActionListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_teacher, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TeacherModel teacher = filteredList.get(position);
        holder.txtName.setText(teacher.name);
        holder.txtEmail.setText(teacher.email);

        if (mode == MODE_APPROVE) {
            holder.btnAction.setText("Approve");
        } else if (mode == MODE_REMOVE) {
            holder.btnAction.setText("Remove");
        } else {
            holder.btnAction.setText("View Details");
        }

        // The lambda captures this row's teacher. In approve or remove mode with a null listener,
        // the tap does nothing.
        holder.btnAction.setOnClickListener(v -> {
            if (mode == MODE_VIEW) {
                Intent intent = new Intent(context, TeacherFullDetailsActivity.class);
                intent.putExtra("uid", teacher.uid);
                context.startActivity(intent);
            } else if (listener != null) {
                listener.onAction(teacher);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Fills both lists with all entries, so any earlier filter is dropped until filter is called
     * again.
     */
    public void setData(List<TeacherModel> list) {
        teacherList.clear();
        teacherList.addAll(list);
        filteredList.clear();
        filteredList.addAll(list);
        notifyDataSetChanged();
    }

    public void filter(String text) {
        filteredList.clear();
        // Empty text restores the full list. A null text throws here, because isEmpty is called on
        // it.
        if (text.isEmpty()) {
            filteredList.addAll(teacherList);
        } else {
            // Matching is a case-insensitive substring test, so the query "ANN" matches a teacher
            // named "Joanna".
            String query = text.toLowerCase();
            for (TeacherModel t : teacherList) {
                if (t.name.toLowerCase().contains(query) ||
                    t.email.toLowerCase().contains(query)) {
                    filteredList.add(t);
                }
            }
        }
        // A full refresh is used because filtering can add or remove any rows.
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only sets their text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtEmail;
        Button btnAction;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtName   = itemView.findViewById(R.id.txtName);
            txtEmail  = itemView.findViewById(R.id.txtEmail);
            btnAction = itemView.findViewById(R.id.btnAction);
        }
    }
}
