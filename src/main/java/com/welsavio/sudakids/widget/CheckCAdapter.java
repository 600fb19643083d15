/*
 * Shows Check records as rows with a title, a lesson number and two score texts, each row inflated
 * from a caller-supplied layout. The holder looks up the four text views once per row, and binding
 * only copies values into them. The context is stored but not read by any of this class's methods.
 */
package com.welsavio.sudakids.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class CheckCAdapter extends RecyclerView.Adapter<CheckCAdapter.DataViewHolder> {
    private List<Check> checks;
    private int rowLayout;
    private Context context;

    /**
     * Caches the row's subviews at creation so each bind avoids repeated findViewById calls when
     * rows are recycled.
     */
    public static class DataViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView title;
        TextView lesson;
        TextView vscore;
        TextView sscore;
        public String mBoundString;

        public DataViewHolder(View v) {
            super(v);
            mView = v;

            title = v.findViewById(R.id.title);
            lesson = v.findViewById(R.id.lesson);
            vscore = v.findViewById(R.id.vscore);
            sscore = v.findViewById(R.id.sscore);
        }
    }

    public CheckCAdapter(List<Check> checks, int rowLayout, Context context) {
        this.checks = checks;
        this.rowLayout = rowLayout;
        this.context = context;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // Runs only when a new row view is created, so rebinding a recycled row does not reapply
        // fonts.
        Fonts.setGlobalFont(view);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, final int position) {
        final String title = checks.get(position).getVTitle();
        // The lesson number is an int, and setText(int) would treat it as a string resource id, so
        // it is converted with String.valueOf first; lesson 3 shows as the text "3".
        final int lesson = checks.get(position).getLessonNo();
        final String vscore = checks.get(position).getVscore();
        final String sscore = checks.get(position).getSscore();

        holder.title.setText(title);
        holder.lesson.setText(String.valueOf(lesson));
        // Score values are strings and are shown as they are, with no formatting or number
        // parsing.
        holder.vscore.setText(vscore);
        holder.sscore.setText(sscore);
        // A click listener is attached to every row, and a fresh one replaces it on each bind.
        holder.mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return checks.size();
    }
}
