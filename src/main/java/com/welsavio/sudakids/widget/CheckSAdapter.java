/*
 * Lists Check records as two-line rows showing a title and a date. Each row has a button that
 * casts the adapter's context to CheckSActivity and calls beginPlay with that record's Vscore
 * value, so the host activity starts playback. The list, row layout and context all come from the
 * constructor.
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
import com.welsavio.sudakids.activity.CheckSActivity;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class CheckSAdapter extends RecyclerView.Adapter<CheckSAdapter.DataViewHolder> {
    private List<Check> checks;
    private int rowLayout;
    private Context context;

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        View mView;

        TextView title1;
        TextView title2;
        ImageButton mVoca;
        public String mBoundString;

        public DataViewHolder(View v) {
            super(v);
            mView = v;

            title1 = v.findViewById(R.id.title1);
            title2 = v.findViewById(R.id.title2);
            mVoca = v.findViewById(R.id.btnVoca);
        }
    }

    /**
     * The context must be a CheckSActivity, because the button handler casts it; any other context
     * throws ClassCastException when the button is tapped.
     */
    public CheckSAdapter(List<Check> checks, int rowLayout, Context context) {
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
        final String title1 = checks.get(position).getVTitle();
        // The second line shows the record's date text rather than a score.
        final String title2 = checks.get(position).getVDate();

        holder.title1.setText(title1);
        holder.title2.setText(title2);
        holder.mVoca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckSActivity checkSActivity = (CheckSActivity) context;
                // The value handed to beginPlay is the record's Vscore string, looked up from the
                // list by the position captured at bind time.
                checkSActivity.beginPlay(checks.get(position).getVscore());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size directly, so the list must be non-null before the
        // RecyclerView asks for it.
        return checks.size();
    }
}
