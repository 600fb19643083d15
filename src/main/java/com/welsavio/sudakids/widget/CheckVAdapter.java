/*
 * Lists Check records as two-line rows showing a title and a date. Each row has a button that
 * casts the adapter's context to CheckVActivity and passes that record's Vscore value to
 * beginPlay. The holder looks up the title views and the button once per inflated row, and binding
 * fills only those.
 */
package com.welsavio.sudakids.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.activity.CheckVActivity;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class CheckVAdapter extends RecyclerView.Adapter<CheckVAdapter.DataViewHolder> {
    private List<Check> checks;
    private int rowLayout;
    private Context context;

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView title1;
        TextView title2;
        TextView vscore;
        TextView sscore;
        ImageButton mVoca;
        public String mBoundString;

        /**
         * Only the title views and the button are looked up here, so binding touches just those
         * three subviews.
         */
        public DataViewHolder(View v) {
            super(v);
            mView = v;

            title1 = v.findViewById(R.id.title1);
            title2 = v.findViewById(R.id.title2);
            mVoca = v.findViewById(R.id.btnVoca);
        }
    }

    /**
     * The context must be a CheckVActivity, because the button handler casts it; any other context
     * throws ClassCastException on tap.
     */
    public CheckVAdapter(List<Check> checks, int rowLayout, Context context) {
        this.checks = checks;
        this.rowLayout = rowLayout;
        this.context = context;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // Fonts are applied once when a row view is created, not again when it is recycled for
        // another record.
        Fonts.setGlobalFont(view);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, final int position) {
        final String title1 = checks.get(position).getVTitle();
        // The second line shows the record's date text.
        final String title2 = checks.get(position).getVDate();

        holder.title1.setText(title1);
        holder.title2.setText(title2);
        holder.mVoca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckVActivity checkVActivity = (CheckVActivity) context;
                // beginPlay receives the record's Vscore string, looked up from the list by the
                // position captured when the row was bound.
                checkVActivity.beginPlay(checks.get(position).getVscore());
            }
        });
    }

    @Override
    public int getItemCount() {
        return checks.size();
    }
}
