/*
 * Shows the tables of one book within a program and lets the user switch between books through a
 * row of five numbered tabs. The intent supplies the title, the program number and the book count.
 * Prev/next shift all five tab labels by five at a time, and setTab hides tabs past the book
 * count. Each tab's label is its book number, so tapping a tab passes that label to onSelect.
 * onSelect saves the program and book in PrefManager, then fetches the tables with Retrofit and
 * fills the RecyclerView with a layout chosen by program number.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.LogoutDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Table;
import com.welsavio.sudakids.models.TablesResponse;
import com.welsavio.sudakids.widget.TablesAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class TableActivity extends BaseActivity {

    private final static String TAG = TableActivity.class.getSimpleName();
    /**
     * Sent as the first argument of every getTablesList request in onSelect.
     */
    private static final String API_KEY = "11111";
    Context context;
    PrefManager prefMan;

    /**
     * Zero-based index of the current group of five tabs. Prev/next change it in step with the
     * labels, and setTab uses it to work out how many tabs to show.
     */
    private int mPage = 0;
    /**
     * Total number of books, read from the "BOOK_TAB" extra (default 1). It limits paging and tab
     * visibility.
     */
    private int BookTab = 1;

    Button mBtn1, mBtn2,mBtn3,mBtn4,mBtn5;
    ImageButton mLogout, mHome, mPrev, mNext;
    ViewSwitcher mViewSwitcher;
    TextView title;
    ImageView mTableTitle;

    public static final String EXTRA_NAME = "TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and other devices to portrait before the layout is
        // inflated.
        if(bTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main_table);

        Intent intent = getIntent();
        String TitleName = intent.getStringExtra(EXTRA_NAME);
        // Defaults to program 1 when the extra is missing. It is compared with the stored program
        // number below to decide which book to open.
        final int ProgramNo = intent.getIntExtra("PROGRAM_NO",1);
        BookTab = intent.getIntExtra("BOOK_TAB", 1);

        prefMan = new PrefManager(this);

        mLogout = findViewById(R.id.btnLogout);
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showlogoutDialog();
            }
        });
        mHome = findViewById(R.id.btnHome);
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home only closes this screen, returning to whatever activity is below it.
                finish();
            }
        });

        title = findViewById(R.id.title);
        title.setText(TitleName);

        mViewSwitcher = findViewById(R.id.view_switcher);

        mBtn1 = findViewById(R.id.btn1);
        mBtn2 = findViewById(R.id.btn2);
        mBtn3 = findViewById(R.id.btn3);
        mBtn4 = findViewById(R.id.btn4);
        mBtn5 = findViewById(R.id.btn5);

        mPrev = findViewById(R.id.btnPrev);
        mNext = findViewById(R.id.btnNext);

        mTableTitle = findViewById(R.id.table_title);

        // Page 0 shows tabs up to the book count, e.g. BookTab 3 leaves tabs 4 and 5 invisible.
        setTab(0);
        // The paging arrows are only useful when there are more than five books.
        if(BookTab > 5) {
            mPrev.setVisibility(View.VISIBLE);
            mNext.setVisibility(View.VISIBLE);
        }
        else {
            mPrev.setVisibility(View.INVISIBLE);
            mNext.setVisibility(View.INVISIBLE);
        }

        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Book numbers live only in the button labels, so paging is done by parsing and
                // rewriting them. A label that isn't a number makes Integer.valueOf throw
                // NumberFormatException.
                String btn1 = mBtn1.getText().toString();
                Integer iBtn1 = Integer.valueOf(btn1);
                // Paging back is allowed only while the first tab shows a book above 1, e.g.
                // labels 6..10 become 1..5 and mPage drops from 1 to 0.
                if(iBtn1 > 1) {
                    iBtn1 -= 5;  // button number
                    mBtn1.setText(String.valueOf(iBtn1));
                    String btn2 = mBtn2.getText().toString();
                    Integer iBtn2 = Integer.valueOf(btn2) - 5;
                    mBtn2.setText(String.valueOf(iBtn2));
                    String btn3 = mBtn3.getText().toString();
                    Integer iBtn3 = Integer.valueOf(btn3) - 5;
                    mBtn3.setText(String.valueOf(iBtn3));
                    String btn4 = mBtn4.getText().toString();
                    Integer iBtn4 = Integer.valueOf(btn4) - 5;
                    mBtn4.setText(String.valueOf(iBtn4));
                    String btn5 = mBtn5.getText().toString();
                    Integer iBtn5 = Integer.valueOf(btn5) - 5;
                    mBtn5.setText(String.valueOf(iBtn5));

                    mPage--;
                    setTab(mPage);
                }
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Paging forward is allowed only while books remain past the last tab. With
                // BookTab 12, labels 1..5 become 6..10 (mPage 1), then 11..15 (mPage 2), and a
                // further tap is ignored because 12 > 15 is false.
                String btn5 = mBtn5.getText().toString();
                Integer iBtn5 = Integer.valueOf(btn5);
                //정해진.. BookTab 순서보다 크게 않하기....
                if(BookTab > iBtn5) {
                    iBtn5 += 5;  // button number
                    mBtn5.setText(String.valueOf(iBtn5));
                    String btn1 = mBtn1.getText().toString();
                    Integer iBtn1 = Integer.valueOf(btn1) + 5;
                    mBtn1.setText(String.valueOf(iBtn1));
                    String btn2 = mBtn2.getText().toString();
                    Integer iBtn2 = Integer.valueOf(btn2) + 5;
                    mBtn2.setText(String.valueOf(iBtn2));
                    String btn3 = mBtn3.getText().toString();
                    Integer iBtn3 = Integer.valueOf(btn3) + 5;
                    mBtn3.setText(String.valueOf(iBtn3));
                    String btn4 = mBtn4.getText().toString();
                    Integer iBtn4 = Integer.valueOf(btn4) + 5;
                    mBtn4.setText(String.valueOf(iBtn4));

                    mPage ++;
                    setTab(mPage);
                }
            }
        });

        mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label gives the book number and PrefManager gives the program, which the
                // first onSelect already stored. setButton then highlights this tab by its
                // position, not by its book number.
                String btn = mBtn1.getText().toString();
                Integer iBtn = Integer.valueOf(btn);
                onSelect(prefMan.getProgramNo(), iBtn, prefMan.getUserNo());
                setButton(1);
            }
        });
        mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String btn = mBtn2.getText().toString();
                Integer iBtn = Integer.valueOf(btn);
                onSelect(prefMan.getProgramNo(), iBtn, prefMan.getUserNo());
                setButton(2);
            }
        });
        mBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String btn = mBtn3.getText().toString();
                Integer iBtn = Integer.valueOf(btn);
                onSelect(prefMan.getProgramNo(), iBtn, prefMan.getUserNo());
                setButton(3);
            }
        });
        mBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String btn = mBtn4.getText().toString();
                Integer iBtn = Integer.valueOf(btn);
                onSelect(prefMan.getProgramNo(), iBtn, prefMan.getUserNo());
                setButton(4);
            }
        });
        mBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String btn = mBtn5.getText().toString();
                Integer iBtn = Integer.valueOf(btn);
                onSelect(prefMan.getProgramNo(), iBtn, prefMan.getUserNo());
                setButton(5);
            }
        });

        // same program as last time: reopen the saved book, otherwise start at book 1
        if(ProgramNo == prefMan.getProgramNo() ) {
            onSelect(ProgramNo, prefMan.getBookNo(), prefMan.getUserNo());
            setButton(prefMan.getBookNo());
        }
        else{
            onSelect(ProgramNo,1, prefMan.getUserNo());

            setButton(1);
        }
    }

    /**
     * disp is the number of books from this page's first tab onward, e.g. BookTab 12 and page 2
     * give 2, so only tabs 1 and 2 stay visible. All backgrounds are reset to tab_off, so no tab
     * looks selected after paging until one is tapped.
     */
    private void setTab(int page){
        int disp = BookTab - (page*5);

        Log.d("===============>", String.valueOf(disp));

        mBtn1.setBackgroundResource(R.drawable.tab_off);
        mBtn2.setBackgroundResource(R.drawable.tab_off);
        mBtn3.setBackgroundResource(R.drawable.tab_off);
        mBtn4.setBackgroundResource(R.drawable.tab_off);
        mBtn5.setBackgroundResource(R.drawable.tab_off);

        if(disp >= 1)
            mBtn1.setVisibility(View.VISIBLE);
        else
            mBtn1.setVisibility(View.INVISIBLE);
        if(disp >= 2)
            mBtn2.setVisibility(View.VISIBLE);
        else
            mBtn2.setVisibility(View.INVISIBLE);
        if(disp >= 3)
            mBtn3.setVisibility(View.VISIBLE);
        else
            mBtn3.setVisibility(View.INVISIBLE);
        if(disp >= 4)
            mBtn4.setVisibility(View.VISIBLE);
        else
            mBtn4.setVisibility(View.INVISIBLE);
        if(disp >= 5)
            mBtn5.setVisibility(View.VISIBLE);
        else
            mBtn5.setVisibility(View.INVISIBLE);
    }
    /**
     * Highlights the tab at position num (1 to 5) and turns the rest off. Any other value matches
     * no branch and leaves every background as it was.
     */
    private void setButton(int num){
        if(num==1){
            mBtn1.setBackgroundResource(R.drawable.tab_on);
            mBtn2.setBackgroundResource(R.drawable.tab_off);
            mBtn3.setBackgroundResource(R.drawable.tab_off);
            mBtn4.setBackgroundResource(R.drawable.tab_off);
            mBtn5.setBackgroundResource(R.drawable.tab_off);
        }
        if(num==2){
            mBtn1.setBackgroundResource(R.drawable.tab_off);
            mBtn2.setBackgroundResource(R.drawable.tab_on);
            mBtn3.setBackgroundResource(R.drawable.tab_off);
            mBtn4.setBackgroundResource(R.drawable.tab_off);
            mBtn5.setBackgroundResource(R.drawable.tab_off);
        }
        if(num==3){
            mBtn1.setBackgroundResource(R.drawable.tab_off);
            mBtn2.setBackgroundResource(R.drawable.tab_off);
            mBtn3.setBackgroundResource(R.drawable.tab_on);
            mBtn4.setBackgroundResource(R.drawable.tab_off);
            mBtn5.setBackgroundResource(R.drawable.tab_off);
        }
        if(num==4){
            mBtn1.setBackgroundResource(R.drawable.tab_off);
            mBtn2.setBackgroundResource(R.drawable.tab_off);
            mBtn3.setBackgroundResource(R.drawable.tab_off);
            mBtn4.setBackgroundResource(R.drawable.tab_on);
            mBtn5.setBackgroundResource(R.drawable.tab_off);
        }
        if(num==5){
            mBtn1.setBackgroundResource(R.drawable.tab_off);
            mBtn2.setBackgroundResource(R.drawable.tab_off);
            mBtn3.setBackgroundResource(R.drawable.tab_off);
            mBtn4.setBackgroundResource(R.drawable.tab_off);
            mBtn5.setBackgroundResource(R.drawable.tab_on);
        }
    }

    /**
     * Called at startup and on every tab tap. Each call starts its own request, and whichever
     * response arrives last sets the adapter.
     */
    private void onSelect(final int ProgramNo, final int BookNo, final String UserNo){
        final RecyclerView recyclerView = findViewById(R.id.recyclerview);
        // A one-column GridLayoutManager lays the list out as a single column. A new one replaces
        // the old on every call.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));

        // Stored before the request is made, so the choice is kept even if the request fails.
        // onCreate reads these values to reopen the same book next time.
        prefMan.setProgramNo(ProgramNo);
        prefMan.setBookNo(BookNo);

        // Shows child 1 while the request is in flight; onResponse and onFailure switch back to
        // child 0.
        if(mViewSwitcher.getDisplayedChild() == 0)
            mViewSwitcher.showNext();

        // enqueue runs the request asynchronously, and Retrofit on Android delivers
        // onResponse/onFailure on the main thread, so the views can be touched directly.
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<TablesResponse> call = apiService.getTablesList(API_KEY, ProgramNo, BookNo, UserNo);
        call.enqueue(new Callback<TablesResponse>() {
            @Override
            public void onResponse(Call<TablesResponse> call, Response<TablesResponse> response) {
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // Non-2xx responses are routed into onFailure so that the toast and the switcher
                // reset follow one path.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<Table> tables = response.body().getResults();


                // The row layout is picked from the stored program number: 41 uses list_table6, 45
                // uses list_table5, and any other uses list_table7. The title image is changed
                // only on tablets.
                if(prefMan.getProgramNo() == 41 ) {  //program id =>  글자놀이
                    if(bTablet())
                        mTableTitle.setImageResource(R.drawable.title_alphabet);
                    recyclerView.setAdapter(new TablesAdapter(tables, R.layout.list_table6, TableActivity.this, prefMan.getProgramNo()));
                }
                else if(prefMan.getProgramNo() == 45) {  //program id =>  스티커 놀이 ==> 그룹을 지어주어요
                    if(bTablet())
                        mTableTitle.setImageResource(R.drawable.title_group);
                    recyclerView.setAdapter(new TablesAdapter(tables, R.layout.list_table5, TableActivity.this, prefMan.getProgramNo()));
                }
                else {
                    if(bTablet())
                        mTableTitle.setImageResource(R.drawable.table_title_grid);
                    recyclerView.setAdapter(new TablesAdapter(tables, R.layout.list_table7, TableActivity.this, prefMan.getProgramNo()));
                }

                // Switches back to child 0 once the adapter is set, undoing the showNext above.
                if(mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
            }

            @Override
            public void onFailure(Call<TablesResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                // Shows a short error toast. The switcher is then returned to child 0 so the
                // screen doesn't stay on the in-flight view.
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                if(mViewSwitcher.getDisplayedChild() == 1)
                    mViewSwitcher.showPrevious();
            }
        });
    }

    /**
     * Reads the program number from PrefManager, which onSelect updates on every selection.
     */
    public int getProgramNo(){
        return prefMan.getProgramNo();
    }
    /**
     * Only shows LogoutDialogFragment under the tag "logout-dialog"; the logout itself happens
     * inside that dialog.
     */
    private void showlogoutDialog(){
        LogoutDialogFragment dlog = new LogoutDialogFragment();
        dlog.show(getSupportFragmentManager(), "logout-dialog");
    }

}
