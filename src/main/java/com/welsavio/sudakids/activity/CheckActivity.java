/*
 * Shows a master list of users and a detail list for one chosen user. onCreate starts the master
 * request, and showDetail is the public way into onDetail, which stores the user number and
 * requests that user's records for the current iStep. Prev and Next move iStep by one and repeat
 * the detail request for the stored user. Each request shows the switcher's second child until a
 * response or a failure switches back. Both responses replace the title with the server's today
 * text.
 */
package com.welsavio.sudakids.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.welsavio.sudakids.BackPressCloseHandler;
import com.welsavio.sudakids.R;
import com.welsavio.sudakids.client.ApiClient;
import com.welsavio.sudakids.client.ApiService;
import com.welsavio.sudakids.dialogs.LogoutDialogFragment;
import com.welsavio.sudakids.managers.PrefManager;
import com.welsavio.sudakids.models.Check;
import com.welsavio.sudakids.models.CheckResponse;
import com.welsavio.sudakids.widget.CheckAdapter;
import com.welsavio.sudakids.widget.CheckDetailAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class CheckActivity extends BaseActivity {

    private static final String TAG = CheckActivity.class.getSimpleName();
    private static final String API_KEY = "11111";

    public static final String EXTRA_NAME = "TITLE";

    ImageButton mLogout;
    ViewSwitcher mViewSwitcher;
    Context context;
    TextView title;

    private BackPressCloseHandler backPressCloseHandler;
    
    /**
     * Starts at 0 and changes by one per Prev or Next tap, with no bound in this class; it is sent
     * to getCheckDetail as the third argument.
     */
    private int iStep = 0;
    ImageButton mPrev;
    ImageButton mNext;
    /**
     * Null until a user is chosen. Prev and Next pass it back to onDetail, so until then they only
     * show the select-user toast, though iStep still changes.
     */
    private String mUserNo = null;
    PrefManager prefMan;
    CheckDetailAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       

        
        if(bTablet())
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        
        setContentView(R.layout.activity_check);
        
        // Back presses go to this handler instead of closing the screen directly.
        backPressCloseHandler = new BackPressCloseHandler(this);
        
        prefMan = new PrefManager(this);
        title = findViewById(R.id.today);
        
        mLogout = findViewById(R.id.btnClose);
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showlogoutDialog();
            }
        });     
        
        mViewSwitcher = findViewById(R.id.view_switcher);	
        
        mPrev = findViewById(R.id.btnPrev);          
		mNext = findViewById(R.id.btnNext);      	
		
		mPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iStep --;
				onDetail(mUserNo);		
				
			}
		});	

		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iStep ++;
				onDetail(mUserNo);
			}
		});	        
	        
        onMaster();
        
    }     
 
    private void onMaster(){       

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));     

		// The second child stays shown while the request runs. The response or a failure switches
		// back.
		if (mViewSwitcher.getDisplayedChild() == 0)
			mViewSwitcher.showNext();		
		
		ApiService apiService = ApiClient.getClient().create(ApiService.class);
		
        // The master request uses the teacher value and user number stored in PrefManager.
        Call<CheckResponse> call = apiService.getCheckMst("master", prefMan.getTeacher(), prefMan.getUserNo());
        call.enqueue(new Callback<CheckResponse>() {
            @Override
            public void onResponse(Call<CheckResponse> call, Response<CheckResponse> response) {
                int statusCode = response.code();
                Log.d(TAG, String.valueOf(statusCode));
                // A status outside 2xx reuses onFailure, so it shows the toast and returns to the
                // first child while the screen stays open.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<Check> checks = response.body().getResults();
                String TitleName = response.body().getToday();
                title.setText(TitleName); 
                recyclerView.setAdapter(new CheckAdapter(checks, R.layout.check_mst, CheckActivity.this));
                
                if (mViewSwitcher.getDisplayedChild() == 1)
        			mViewSwitcher.showPrevious();
            }

            @Override
            public void onFailure(Call<CheckResponse> call, Throwable t) {
                Log.e(TAG, t.toString());
                Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                if (mViewSwitcher.getDisplayedChild() == 1)
        			mViewSwitcher.showPrevious();
            }
        });             
      
    }
    
    private void onDetail(String UserNo){ 
        
        // The view and its layout manager are set up again on every call; the adapter is replaced
        // only when rows arrive.
        RecyclerView detailview = findViewById(R.id.detailview);
        detailview.setLayoutManager(new GridLayoutManager(this, 1));  
        
        // The number is stored before it is checked, so a later Prev or Next reuses the last value
        // passed in, even an empty one.
        mUserNo = UserNo;
        
        if(mUserNo == null || mUserNo.isEmpty()){        	
        	Toast.makeText(CheckActivity.this, "Please Select user.", Toast.LENGTH_SHORT).show();
        }else{

            Log.d(TAG, "====="+mUserNo);
            
    		if (mViewSwitcher.getDisplayedChild() == 0)
    			mViewSwitcher.showNext();	
            
    		ApiService apiService = ApiClient.getClient().create(ApiService.class);
    		
            Call<CheckResponse> call = apiService.getCheckDetail("detail", mUserNo, iStep);
            call.enqueue(new Callback<CheckResponse>() {
                @Override
                public void onResponse(Call<CheckResponse> call, Response<CheckResponse> response) {
                    int statusCode = response.code();
                    Log.d(TAG, String.valueOf(statusCode));
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    List<Check> checks = response.body().getResults();
                    String TitleName = response.body().getToday();
                    title.setText(TitleName);   
                    
                    // With zero results, a message is shown and clearData is called on the earlier
                    // adapter, if one exists, so rows from the previous user or step do not stay
                    // on screen.
                    if(response.body().getTotalResults() > 0)
                    {                    
                    	adapter = new CheckDetailAdapter(checks, R.layout.check_mst_detail, CheckActivity.this);
                    	detailview.setAdapter(adapter);
                    }else{
                    	Toast.makeText(getApplicationContext(), "학습 자료가 없습니다.", Toast.LENGTH_SHORT).show();
                    	
                    	if(adapter != null)
                    		adapter.clearData();                    		
                    }
                    
                    if (mViewSwitcher.getDisplayedChild() == 1)
            			mViewSwitcher.showPrevious();
                }

                @Override
                public void onFailure(Call<CheckResponse> call, Throwable t) {
                    Log.e(TAG, t.toString());
                    Toast.makeText(getApplicationContext(), "에러발생 : 인터넷이 연결되어있는지 확인하세요.", Toast.LENGTH_SHORT).show();
                    if (mViewSwitcher.getDisplayedChild() == 1)
            			mViewSwitcher.showPrevious();
                }
            }); 
        	
        }    	
        
      
    }  

    @Override
    public void onBackPressed() {
        backPressCloseHandler.onBackPressed();
    }

    private void showlogoutDialog() {
        LogoutDialogFragment dialogFragment = new LogoutDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "logout-dialog");
    }
    
     
    

    /**
     * Public entry to the private onDetail, taking the number of the user whose records should
     * load.
     */
    public void showDetail(String UserNo) {
    	onDetail(UserNo);
    }
    
}
