/*
 * Shows a list of Check records in a RecyclerView, one row per record, inflated from a
 * caller-supplied layout. Each row displays the record title. Tapping a row casts the adapter's
 * context to CheckActivity and asks it to show detail for that record's user number.
 */
package com.welsavio.sudakids.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.activity.CheckActivity;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class CheckAdapter extends RecyclerView.Adapter<CheckAdapter.DataViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up here once
     * the RecyclerView rebinds.
     */
    private List<Check> checks;
    private int rowLayout;
    private Context context;

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView title;
        TextView vdate;

        public String mBoundString;

        public DataViewHolder(View v) {
            super(v);
            mView = v;

            title = v.findViewById(R.id.title);
            vdate = v.findViewById(R.id.vdate);
        }
    }

    /**
     * The context passed here must be a CheckActivity, because the row click handler casts it; any
     * other context throws ClassCastException on click.
     */
    public CheckAdapter(List<Check> checks, int rowLayout, Context context) {
        this.checks = checks;
        this.rowLayout = rowLayout;
        this.context = context;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // Fonts are applied once per inflated row rather than on every bind, so recycled rows keep
        // the font without repeated work.
        Fonts.setGlobalFont(view);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, final int position) {
        final String title = checks.get(position).getVTitle();

        holder.title.setText(title);

        holder.mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckActivity checkActivity = (CheckActivity)context;
                // The position is the one captured when this row was bound, and the lookup goes
                // back to the list at click time.
                checkActivity.showDetail(checks.get(position).getUserNo());
            }

        });

    }

    @Override
    public int getItemCount() {
        return checks.size();
    }
}
