/*
 * Shows a list of Table rows in a RecyclerView and opens StudyActivity when a row is tapped. Each
 * row has a lesson-numbered title, a date and a row of score cells. The adapter's ProgramNo sets
 * how many score views a holder looks up when it is built, and how many scores onBindViewHolder
 * fills: six for 41, five for 45 and seven for any other value. Holders are only made in
 * onCreateViewHolder, after the constructor has stored ProgramNo, so each holder reads the value
 * already set. A score equal to the string "100" shows as a star image with empty text, and any
 * other score shows as plain text.
 */
package com.welsavio.sudakids.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.activity.StudyActivity;
import com.welsavio.sudakids.models.Table;
import com.welsavio.sudakids.utils.Fonts;

import java.util.List;

public class TablesAdapter extends RecyclerView.Adapter<TablesAdapter.DataViewHolder> {
    /**
     * The caller's own list is kept, not a copy, so binding and getItemCount see whatever it holds
     * when they run.
     */
    private List<Table> tables;
    /**
     * Layout resource id inflated for every row; it needs the title, vdate and score views the
     * holder looks up, or those fields stay null and binding fails on them.
     */
    private int rowLayout;
    private Context context;
    /**
     * Each adapter's own program number, which its holders read to pick the views they look up.
     */
    private int ProgramNo;

    /**
     * Looks up each row's child views once, when the holder is built, so binding only has to set
     * their content. For ProgramNo 43 it finds s1 to s7, for 41 it finds s1 to s6, and for 45 or
     * above only s1 to s5; views it does not look up stay null.
     */
    public class DataViewHolder extends RecyclerView.ViewHolder {
        TextView title,vdate,s1,s2,s3,s4,s5,s6,s7;
        ImageView s1img,s2img,s3img,s4img,s5img,s6img,s7img;
        View mView;
        /**
         * Display string of the row last bound to this holder; the click listener reads it at tap
         * time, not at bind time.
         */
        public String mBoundString;
        public DataViewHolder(View v) {
            super(v);
            mView = v;
           title = v.findViewById(R.id.title);
           vdate = v.findViewById(R.id.vdate);
           s1 = v.findViewById(R.id.s1);
           s2 = v.findViewById(R.id.s2);
           s3 = v.findViewById(R.id.s3);
           s4 = v.findViewById(R.id.s4);
           s5 = v.findViewById(R.id.s5);
            // s6 is looked up only below 45, and s7 only when ProgramNo is also above 41, which
            // means 42 to 44.
            if(ProgramNo < 45){
           s6 = v.findViewById(R.id.s6);
                if(ProgramNo > 41){
           s7 = v.findViewById(R.id.s7);
                }
            }
           s1img = v.findViewById(R.id.s1img);
           s2img = v.findViewById(R.id.s2img);
           s3img = v.findViewById(R.id.s3img);
           s4img = v.findViewById(R.id.s4img);
           s5img = v.findViewById(R.id.s5img);
            // The images follow the same ranges, so each score's text view and image are either
            // both looked up or both skipped.
            if(ProgramNo < 45){
           s6img = v.findViewById(R.id.s6img);
                if(ProgramNo > 41) {
                    s7img = v.findViewById(R.id.s7img);
                }
            }
        }
    }

    public TablesAdapter(List<Table> tables, int rowLayout, Context context, int ProgramNo) {
        this.tables = tables;
        this.rowLayout = rowLayout;
        this.context = context;
        this.ProgramNo = ProgramNo;
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent gives the row the RecyclerView's layout params, and false leaves
        // attaching the view to the RecyclerView itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        // Runs once per inflated row, before the holder looks up its views, rather than on every
        // bind.
        Fonts.setGlobalFont(v);
        return new DataViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DataViewHolder holder, final int position) {
        // Lesson number, a period and a space, then the title; lesson 3 titled "Colors" gives "3.
        // Colors".
        holder.mBoundString = tables.get(position).getLessonNo() + ". " + tables.get(position).getVTitle();

        String title = tables.get(position).getLessonNo() + ". " + tables.get(position).getVTitle();
        holder.title.setText(title);
        holder.vdate.setText(tables.get(position).getVDate());

    // A score of "100" is shown as a star instead of the number
    if(ProgramNo == 41) {
        // Both image and text are set in each branch because holders are recycled: resource 0
        // clears a star left by an earlier row, and stale text is replaced. The test is exact
        // string equality, so "100" shows a star while "85" or "100.0" shows as text.
        if(tables.get(position).getS1().equals("100")){
            holder.s1img.setImageResource(R.drawable.table_star);
            holder.s1.setText("");
        }else {
            holder.s1img.setImageResource(0);
            holder.s1.setText(tables.get(position).getS1());
        }
        if(tables.get(position).getS2().equals("100")){
            holder.s2img.setImageResource(R.drawable.table_star);
            holder.s2.setText("");
        }else {
            holder.s2img.setImageResource(0);
            holder.s2.setText(tables.get(position).getS2());
        }
        if(tables.get(position).getS3().equals("100")){
            holder.s3img.setImageResource(R.drawable.table_star);
            holder.s3.setText("");
        }else {
            holder.s3img.setImageResource(0);
            holder.s3.setText(tables.get(position).getS3());
        }
        if(tables.get(position).getS4().equals("100")){
            holder.s4img.setImageResource(R.drawable.table_star);
            holder.s4.setText("");
        }else {
            holder.s4img.setImageResource(0);
            holder.s4.setText(tables.get(position).getS4());
        }
        if(tables.get(position).getS5().equals("100")){
            holder.s5img.setImageResource(R.drawable.table_star);
            holder.s5.setText("");
        }else {
            holder.s5img.setImageResource(0);
            holder.s5.setText(tables.get(position).getS5());
        }
        // For program 41, the sixth score is the last one bound.
        if(tables.get(position).getS6().equals("100")){
            holder.s6img.setImageResource(R.drawable.table_star);
            holder.s6.setText("");
        }else {
            holder.s6img.setImageResource(0);
            holder.s6.setText(tables.get(position).getS6());
        }
    }
    else if(ProgramNo == 45) {
        // Program 45 binds only s1 to s5, which matches the holder skipping s6 and s7 at 45 and
        // above.
        if(tables.get(position).getS1().equals("100")){
            holder.s1img.setImageResource(R.drawable.table_star);
            holder.s1.setText("");
        }else {
            holder.s1img.setImageResource(0);
            holder.s1.setText(tables.get(position).getS1());
        }
        if(tables.get(position).getS2().equals("100")){
            holder.s2img.setImageResource(R.drawable.table_star);
            holder.s2.setText("");
        }else {
            holder.s2img.setImageResource(0);
            holder.s2.setText(tables.get(position).getS2());
        }
        if(tables.get(position).getS3().equals("100")){
            holder.s3img.setImageResource(R.drawable.table_star);
            holder.s3.setText("");
        }else {
            holder.s3img.setImageResource(0);
            holder.s3.setText(tables.get(position).getS3());
        }
        if(tables.get(position).getS4().equals("100")){
            holder.s4img.setImageResource(R.drawable.table_star);
            holder.s4.setText("");
        }else {
            holder.s4img.setImageResource(0);
            holder.s4.setText(tables.get(position).getS4());
        }
        if(tables.get(position).getS5().equals("100")){
            holder.s5img.setImageResource(R.drawable.table_star);
            holder.s5.setText("");
        }else {
            holder.s5img.setImageResource(0);
            holder.s5.setText(tables.get(position).getS5());
        }
    }
    else{
        // Any program other than 41 and 45 binds all seven scores, through s6, s7 and their
        // images.
        if(tables.get(position).getS1().equals("100")){
            holder.s1img.setImageResource(R.drawable.table_star);
            holder.s1.setText("");
        }else {
            holder.s1img.setImageResource(0);
            holder.s1.setText(tables.get(position).getS1());
        }
        if(tables.get(position).getS2().equals("100")){
            holder.s2img.setImageResource(R.drawable.table_star);
            holder.s2.setText("");
        }else {
            holder.s2img.setImageResource(0);
            holder.s2.setText(tables.get(position).getS2());
        }
        if(tables.get(position).getS3().equals("100")){
            holder.s3img.setImageResource(R.drawable.table_star);
            holder.s3.setText("");
        }else {
            holder.s3img.setImageResource(0);
            holder.s3.setText(tables.get(position).getS3());
        }
        if(tables.get(position).getS4().equals("100")){
            holder.s4img.setImageResource(R.drawable.table_star);
            holder.s4.setText("");
        }else {
            holder.s4img.setImageResource(0);
            holder.s4.setText(tables.get(position).getS4());
        }
        if(tables.get(position).getS5().equals("100")){
            holder.s5img.setImageResource(R.drawable.table_star);
            holder.s5.setText("");
        }else {
            holder.s5img.setImageResource(0);
            holder.s5.setText(tables.get(position).getS5());
        }
        if(tables.get(position).getS6().equals("100")){
            holder.s6img.setImageResource(R.drawable.table_star);
            holder.s6.setText("");
        }else {
            holder.s6img.setImageResource(0);
            holder.s6.setText(tables.get(position).getS6());
        }
        if(tables.get(position).getS7().equals("100")){
            holder.s7img.setImageResource(R.drawable.table_star);
            holder.s7.setText("");
        }else {
            holder.s7img.setImageResource(0);
            holder.s7.setText(tables.get(position).getS7());
        }
    }
        // Each bind replaces the previous listener. It keeps this bind's position and holder, and
        // starts the activity from the tapped view's context rather than from the adapter's field.
        holder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Context context = view.getContext();
                Intent intent = new Intent(context, StudyActivity.class);
                intent.putExtra(StudyActivity.EXTRA_NAME, holder.mBoundString);
                // StudyActivity receives the lesson number under "LESSON_NO" and the display
                // string under its EXTRA_NAME.
                intent.putExtra("LESSON_NO",tables.get(position).getLessonNo());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the list's size at the time of the call, so an empty list shows no
        // rows.
        return tables.size();
    }

}
