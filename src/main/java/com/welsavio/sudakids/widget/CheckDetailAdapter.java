/*
 * Lists Check records per lesson, showing title, a numbered lesson label and two score texts. Each
 * row has two buttons: one opens CheckVActivity and the other CheckSActivity, and both pass the
 * row's title, program number and lesson number as intent extras. clearData empties the shared
 * list and tells the RecyclerView which range disappeared so the rows animate out.
 */
package com.welsavio.sudakids.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.activity.CheckSActivity;
import com.welsavio.sudakids.activity.CheckVActivity;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class CheckDetailAdapter extends RecyclerView.Adapter<CheckDetailAdapter.DataViewHolder> {
    private List<Check> checks;
    private int rowLayout;
    private Context context;

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView title;
        TextView lesson;
        TextView vscore;
        TextView sscore;
        ImageButton mVoca;
        ImageButton mSen;
        public String mBoundString;

        public DataViewHolder(View v) {
            super(v);
            mView = v;

            title = v.findViewById(R.id.title);
            lesson = v.findViewById(R.id.lesson);
            vscore = v.findViewById(R.id.vscore);
            sscore = v.findViewById(R.id.sscore);
            mVoca = v.findViewById(R.id.btnVoca);
            mSen = v.findViewById(R.id.btnSen);
        }
    }

    public CheckDetailAdapter(List<Check> checks, int rowLayout, Context context) {
        this.checks = checks;
        this.rowLayout = rowLayout;
        this.context = context;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        Fonts.setGlobalFont(view);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, final int position) {
        // The title is stored on the holder so the click handlers read the value last bound to
        // this row at click time rather than a copy taken when the listener was made.
        holder.mBoundString = checks.get(position).getVTitle();
        final String title = checks.get(position).getVTitle();
        // String concatenation both builds the label and avoids setText(int) being read as a
        // resource id; lesson 5 becomes "No.5".
        final String lesson = "No." + checks.get(position).getLessonNo();
        final String vscore = checks.get(position).getVscore();
        final String sscore = checks.get(position).getSscore();

        holder.title.setText(title);
        holder.lesson.setText(lesson);
        holder.vscore.setText(vscore);
        holder.sscore.setText(sscore);
        holder.mVoca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity from the clicked view's context, not from the adapter's
                // stored context field, so the field plays no part in navigation.
                Context context = v.getContext();
                Intent intent = new Intent(context, CheckVActivity.class);
                intent.putExtra("TITLE", holder.mBoundString);
                // Both buttons put the same three extras under the keys TITLE, PROGRAM_NO and
                // LESSON_NO, and differ only in which activity they start.
                intent.putExtra("PROGRAM_NO", checks.get(position).getProgramNo());
                intent.putExtra("LESSON_NO", checks.get(position).getLessonNo());
                context.startActivity(intent);
            }
        });

        holder.mSen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, CheckSActivity.class);
                intent.putExtra("TITLE", holder.mBoundString);
                intent.putExtra("PROGRAM_NO", checks.get(position).getProgramNo());
                intent.putExtra("LESSON_NO", checks.get(position).getLessonNo());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return checks.size();
    }

    /**
     * Removes every item from the list given to the constructor, so the caller's list is emptied
     * as well; an empty list sends no notification.
     */
    public void clearData() {
        int size = this.checks.size();
        if (size > 0) {
            // Removes index 0 once per original item; for 3 items that is three removals of the
            // front element, leaving the list empty.
            for (int i = 0; i < size; i++) {
                this.checks.remove(0);
            }
            // One range notification covers all removed rows, from position 0 through the old
            // size, and is issued after the list is already empty.
            this.notifyItemRangeRemoved(0, size);
        }
    }
}
