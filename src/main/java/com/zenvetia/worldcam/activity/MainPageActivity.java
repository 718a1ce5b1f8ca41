/*
 * Shows the signed-in user's projects as a paged list, with a search bar in the title, a left
 * drawer, pull-to-refresh and a one-time tip. The first onResume builds the adapter and the list,
 * then runs RefreshToken, which stores fresh credentials and starts GetProject for the first page.
 * GetProject merges the returned records into adapter rows that carry viewer and editor URLs.
 * Search, cancel, swipe, scrolling to the end and results from child screens each restart
 * GetProject or GetSingleProject. Views, the adapter and the preferences manager are kept in
 * static fields so the static task classes can reach them, and Global.SearchName is the filter
 * sent first by every list request.
 */
package com.zenvetia.worldcam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.interfaces.AdapterData;
import com.zenvetia.worldcam.interfaces.MyAdapter;
import com.zenvetia.worldcam.interfaces.main.LeftDrawerFragment;
import com.zenvetia.worldcam.interfaces.main.ProjectFragment;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.JwtModel;
import com.zenvetia.worldcam.retrofit.result.GetProjectResult;
import com.zenvetia.worldcam.retrofit.result.JwtResult;
import com.zenvetia.worldcam.retrofit.result.ProjectResult;
import com.zenvetia.worldcam.util.CommonUtility;
import com.zenvetia.worldcam.util.DebugUtil;
import com.zenvetia.worldcam.util.NetworkUtil;
import com.zenvetia.worldcam.util.TimeConverterUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class MainPageActivity extends FragmentActivity {
    public DrawerLayout mDrawer;
    /**
     * Static so GetProject can stop the refresh indicator. It is assigned in the first onResume of
     * each activity instance.
     */
    private static SwipeRefreshLayout mRefreshLayout;
    public FrameLayout mLeftFrame;
    private LeftDrawerFragment mLeftDrawerFragment;
    private static LinearLayoutManager mLinearLayoutManager;
    private static RecyclerView recyclerView;
    /**
     * Created in the first onResume of each instance. The listeners set in onCreate read it only
     * when clicked, after that point.
     */
    private static MyAdapter adapter;
    private static ProgressBar progressBar;
    private static ImageView newProject;
    private EditText mSearch;
    private static FrameLayout mSearchFrame;
    private static TextView mTitle;
    private FrameLayout mCancel;
    private static FrameLayout buttonSearch;
    private static Button ivSearch;
    private static SharedPreferencesManager sharedPreferencesManager;
    /**
     * Guards the one-time list setup in onResume, so coming back from NewProjectActivity or the
     * web view keeps the existing adapter and its rows instead of rebuilding them.
     */
    private boolean mIsFirst = true;
    /**
     * True while a load started from the scroll listener with getPage() 0 is running. A swipe
     * refresh during that time only hides its spinner and does not start a second first-page
     * request.
     */
    private static boolean pressDown;
    private boolean doOnce = false;
    private static boolean mIsKeyboardVisible = true;
    /**
     * Armed by the first back press and cleared by a handler 2000 ms later; a second press inside
     * that window exits.
     */
    private Boolean isExit = false;
    private Boolean hasTask = false;
    /**
     * Limits the tip to one showing per activity instance, even when GetTip() stays false across
     * several resumes.
     */
    private boolean firstTip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds and
        // the status bar is not translucent, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.status));


        //=============// Initializing //=============//
        pressDown  = false;

        // Created before setContentView so the token and nickname can be read when the fragments
        // and tasks below start.
        sharedPreferencesManager = new SharedPreferencesManager(MainPageActivity.this);
        setContentView(R.layout.activity_main_page);
        mSearch = (EditText) findViewById(R.id.et_search);
        mSearchFrame = (FrameLayout) findViewById(R.id.et_search_frame);
        mTitle = (TextView) findViewById(R.id.tv_title);

        buttonSearch = findViewById(R.id.frameLayout_SearchButton);


        mCancel = (FrameLayout) findViewById(R.id.iv_search_cancel);
        ivSearch = findViewById(R.id.iv_search);

        // Global.SearchName outlives this screen. When it is null the screen opens in plain title
        // mode; otherwise it opens in search mode with the earlier query restored into the field.
        if (Global.SearchName == null){

            mSearchFrame.setVisibility(View.GONE);
            ivSearch.setBackground(getResources().getDrawable(R.mipmap.ic_search_n));
            // In plain title mode, cancel hides the keyboard, restores the title and menu, and
            // empties the field.
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View view = getCurrentFocus();
                    if(view != null) {

                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    findViewById(R.id.frameLayout_MenuButton).setVisibility(View.VISIBLE);
                    mSearchFrame.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                    buttonSearch.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.GONE);
                    mSearch.setText("");

                    // Reloads only when a query was actually submitted. Example: open the bar,
                    // type and cancel, and SearchName is still null, so no request is made. Submit
                    // "park" and then cancel, and the rows are cleared and the unfiltered first
                    // page is fetched.
                    if(Global.SearchName != null){
                        Global.SearchName = null;
                        adapter.CleanData();
                        if (NetworkUtil.isConnected(MainPageActivity.this)){
                            findViewById(R.id.no_network).setVisibility(View.GONE);
                            // The arguments are the filter (now null), page index "0", and the
                            // fixed "5", "1", "False" that every list request here sends.
                            new GetProject(MainPageActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Global.SearchName, "0", "5", "1", "False");
                        }else{
                            newProject.setVisibility(View.GONE);
                            findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }else{
            mTitle.setVisibility(View.GONE);
            findViewById(R.id.frameLayout_MenuButton).setVisibility(View.GONE);
            buttonSearch.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
            // The screen started filtered here, so cancel always drops the filter, clears the rows
            // and reloads without a filter.
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.frameLayout_MenuButton).setVisibility(View.VISIBLE);
                    mSearchFrame.setVisibility(View.GONE);
                    mTitle.setVisibility(View.VISIBLE);
                    buttonSearch.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.GONE);
                    mSearch.setText("");
                    Global.SearchName = null;
                    adapter.CleanData();
                    mSearch.setText("");

                    // Offline, the rows are already cleared, so the no-network view takes the
                    // list's place and the create button is hidden.
                    if (NetworkUtil.isConnected(MainPageActivity.this)){
                        findViewById(R.id.no_network).setVisibility(View.GONE);
                        new GetProject(MainPageActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Global.SearchName, "0", "5", "1", "False");
                    }else{
                        newProject.setVisibility(View.GONE);
                        findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
            mSearch.setText(Global.SearchName);
        }
        // The search button opens the search bar whichever way the screen started.
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.frameLayout_MenuButton).setVisibility(View.GONE);
                mTitle.setVisibility(View.GONE);
                doOnce = false;
                mSearchFrame.setVisibility(View.VISIBLE);

                // Focus moves to the field first because showSoftInput acts on the focused view.
                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                mSearch.requestFocus();
                buttonSearch.setVisibility(View.GONE);
                mCancel.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);

            }
        });
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled and consumed. Other actions return
                // false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (NetworkUtil.isConnected(MainPageActivity.this)) {


                        // An empty query clears the filter, so submitting "" lists every project.
                        // Any other text, for example "park", becomes Global.SearchName.
                        if (mSearch.getText().toString().equals("")) {
                            Global.SearchName = null;

                        } else {
                            Global.SearchName = mSearch.getText().toString();
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // The rows are cleared before the request so GetProject's duplicate check
                        // starts from an empty list and the results replace the old list instead
                        // of extending it.
                        adapter.CleanData();
                        findViewById(R.id.no_network).setVisibility(View.GONE);


                        (new GetProject(MainPageActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Global.SearchName, "0", "5", "1", "False");
                    }else {
                        // Offline, the filter and the rows stay as they were; only the spinners
                        // stop.
                        mRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });


        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout_CardHolder);
        // Both edges start unlocked. The listener below then locks the opposite drawer while one
        // of them is open.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        mDrawer.addDrawerListener(new ActionBarDrawerToggle(this, mDrawer, R.string.description_Drawer_Open, R.string.description_Drawer_Close)
        {
                    @Override
                    public void onDrawerOpened(View drawerView)
                    {
                        super.onDrawerOpened(drawerView);

                        // With the left drawer open the right one is locked closed. With the right
                        // one open the left one is locked and the right one kept unlocked.
                        if (mDrawer.isDrawerOpen(Gravity.START)) {
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                            }
                        if (mDrawer.isDrawerOpen(Gravity.END)) {
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                            }

                    }

                    @Override
                    public void onDrawerStateChanged(int newState)
                    {
                        super.onDrawerStateChanged(newState);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView)
                    {
                        super.onDrawerClosed(drawerView);
                        // After any drawer closes, the left edge is unlocked and the right one
                        // locked closed, so from then on only the left drawer can be opened by
                        // swiping.
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

                    }
                }
        );

        mLeftFrame = (FrameLayout) findViewById(R.id.frameLayout_LeftDrawer);
        FrameLayout BT_openLeftDrawer = (FrameLayout) findViewById(R.id.frameLayout_MenuButton);
        BT_openLeftDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown() decides which way the menu button toggles: it closes a shown drawer
                // and opens one that is not shown.
                if (mLeftFrame != null && mLeftFrame.isShown()) {
                    mDrawer.closeDrawer(mLeftFrame);
                } else {
                    mDrawer.openDrawer(mLeftFrame);
                }
            }
        });


        //Loading Project Fragment.
        progressBar = findViewById(R.id.progressBar2);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        ProjectFragment targetFragment = ProjectFragment.newInstance();
        // ProjectFragment fills its frame. The left drawer fragment gets the stored nickname as
        // its "nickname" argument.
        fragmentManager.beginTransaction().replace(R.id.frameLayout_ProjectFragment, targetFragment).commit();

        //Loading Left Drawer Fragment.
        mLeftDrawerFragment = new LeftDrawerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("nickname", sharedPreferencesManager.GetNickname());
        mLeftDrawerFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frameLayout_LeftDrawer, mLeftDrawerFragment).commit();


        mIsKeyboardVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume, before the offline branch below uses it.
        newProject = (ImageView)findViewById(R.id.iv_new_project);
        // Runs once per instance. It wires swipe refresh, the list, paging and the footer, and
        // starts the initial token refresh.
        if( mIsFirst ) {
            adapter = new MyAdapter(MainPageActivity.this);
            mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.layout_swipe_refresh);
            mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // An offline pull clears the rows and shows the no-network view. Online, it
                    // hides that view and reloads from page 0, unless a page-0 scroll load is
                    // already running.
                    if (!NetworkUtil.isConnected(MainPageActivity.this)){
                        newProject.setVisibility(View.GONE);
                        findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                        adapter.CleanData();
                        mRefreshLayout.setRefreshing(false);

                    }else {
                        findViewById(R.id.no_network).setVisibility(View.GONE);
                        if (pressDown == true) {
                            mRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                        }else {
                            if (adapter != null) {
                                adapter.CleanData();
                            }
                            Log.v("pagetest", "in " + pressDown);
                            (new GetProject(MainPageActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Global.SearchName, "0", "5", "1", "False");
                        }
                    }
                }
            });
            recyclerView = (RecyclerView)findViewById(R.id.recyclerview);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The adapter receives the full display height in pixels, taken from the default
            // display's metrics.
            adapter.setViewHeight(metrics.heightPixels);

            mLinearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLinearLayoutManager);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int  lastVisibleItem;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // A load is considered only when scrolling stops with the last adapter
                    // position visible. lastVisibleItem is kept current by onScrolled below.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {

                        // getPage()/5 is the next page index and is sent as arg[1]. More is loaded
                        // while fewer rows than the total are listed: with total 12, getPage() 5
                        // and 10 load, 12 stops. getPage() 0 always loads.
                        if (adapter.getPage() < adapter.total || adapter.getPage() == 0 ) {

                            if (NetworkUtil.isConnected(MainPageActivity.this)){
                                findViewById(R.id.no_network).setVisibility(View.GONE);

                                // Marks a page-0 load so that a swipe refresh starting in the
                                // meantime does not launch a duplicate first-page request.
                                if(adapter.getPage() == 0)
                                    pressDown = true;
                                else
                                    pressDown = false;

                                (new GetProject(MainPageActivity.this)).
                                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Global.SearchName, String.valueOf(adapter.getPage() / 5), "5", "1", "False");
                            }else {
                                newProject.setVisibility(View.GONE);
                                findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                                // Losing the network at the end of the list clears all rows and
                                // shows the no-network view.
                                adapter.CleanData();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    lastVisibleItem  = mLinearLayoutManager.findLastVisibleItemPosition();
                }
            });

            mRefreshLayout.setRefreshing(false);
            // The footer is handed to the adapter once, after the adapter has been attached to the
            // list.
            setFooterView(recyclerView, this);

            // The stored token has the form "Bearer <token>". substring("Bearer".length() + 1),
            // that is substring(7), strips the prefix and the space. The arguments are grant type
            // "refresh_token", that token and three nulls, and RefreshToken loads the first page
            // when it succeeds.
            if (NetworkUtil.isConnected(this)){

                (new RefreshToken(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "refresh_token", sharedPreferencesManager.GetToken().substring("Bearer".length() + 1), null, null, null);
            }else{
                findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                newProject.setVisibility(View.GONE);

            }

            // Cleared last, so every later resume skips the whole block.
            mIsFirst = false;
        }
        // Given its listener again on every resume, not only on the first one.


        newProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the button does nothing. A stored user status of "3" calls
                // CommonUtility.show with the token instead of opening the create screen.
                if (NetworkUtil.isConnected(MainPageActivity.this)) {

                    String status = sharedPreferencesManager.GetUserStatus();

                    if (status.equals("3")) {
                        CommonUtility.show(MainPageActivity.this, sharedPreferencesManager.GetToken());
                    }else{

                        // The shared location fields are reset to -1, -1 and null before
                        // NewProjectActivity starts.
                        Global.Latitude = -1;
                        Global.Longitude = -1;
                        Global.Address = null;
                        Intent intent = new Intent(MainPageActivity.this, NewProjectActivity.class);
                        // NEW_PROJECT is handled in onActivityResult.
                        startActivityForResult(intent, IntentDef.NEW_PROJECT);
                    }
                }
            }
        });


        // Set on every resume because RefreshToken may store a new nickname after onCreate gave
        // the drawer its argument.
        TextView textViewAccountName = mDrawer.getRootView().findViewById(R.id.leftDrawer_textView_AccountName);
        textViewAccountName.setText(sharedPreferencesManager.GetNickname());

        // Each return to this screen starts with both drawers closed.
        mDrawer.closeDrawers();

        // The tip is posted through a Handler with a 50 ms delay, so it runs after onResume
        // returns rather than inside it.
        if (sharedPreferencesManager.GetTip() == false && firstTip){

            firstTip = false;
            Handler handler =new Handler();
            Runnable r=new Runnable() {
                public void run() {
                    TipsManager tips_manager = new TipsManager(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Tapping the tip starts the same new-project flow as the button, with
                            // the same request code NEW_PROJECT.
                            if(msg.what == R.id.click_tips){
                                Global.Latitude = -1;
                                Global.Longitude = -1;
                                Global.Address = null;
                                Intent intent = new Intent(MainPageActivity.this, NewProjectActivity.class);
                                startActivityForResult(intent, IntentDef.NEW_PROJECT);
                            }
                            super.handleMessage(msg);
                        }
                    });

                    // Three parallel arrays of equal length, each with one entry here, so the loop
                    // builds one TipsWindow that circles the create button.
                    String[] localTipTitle =  {getResources().getString(R.string.Tip_add_pano_title)} ;
                    String[] localTipDetail = {getResources().getString(R.string.Tip_add_pano_step_one)} ;
                    int[] localTipFocusId = {R.id.FloatingActionButton_CreateProject};

                    for (int i = 0; i < localTipTitle.length; i++) {
                        TipsWindow tips = new TipsWindow(MainPageActivity.this);
                        tips.setTitle(localTipTitle[i]);
                        tips.setDescription(localTipDetail[i]);
                        tips.setMainTarget(new ViewTarget(localTipFocusId[i],
                                MainPageActivity.this));
                        tips.setMainTargetVisible(true);
                        tips.setButtonDismiss(true);
                        tips.setDrawType(FocusRegionType.CIRCLE);
                        tips_manager.add(tips);
                    }

                    // Plays the queued windows. The click message handled above comes back through
                    // the Handler given to TipsManager.
                    tips_manager.play();
                }
            };
            handler.postDelayed(r, 50);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5001){
            if(data != null){
                data.getExtras().getInt("PREVIEW_RESULT_STATUS");
            }
        }else if (requestCode == IntentDef.NEW_PROJECT){
            // A null result Intent, as when the child finishes without setting a result, changes
            // nothing.
            if(data != null){

                // getBoolean returns false when ADD_PROJECT is absent, so a missing flag counts as
                // failure.
                Boolean isSuccess = data.getExtras().getBoolean(IntentDef.NewProject.ADD_PROJECT);
                // On NEW_PROJECT, if the tip has not been marked done and creation did not succeed,
                // this screen is replaced by MainActivity. On success the web view opens with
                // refresh=true under request code Update_PROJECT.
                if (sharedPreferencesManager.GetTip() == false && isSuccess == false){
                    startActivity(new Intent(MainPageActivity.this, MainActivity.class));
                    finish();
                }else if(isSuccess == true){
                    // If the device is offline after a successful create, no web view opens and
                    // the list is left as it is.
                    if (NetworkUtil.isConnected(this)) {
                        Intent intent = new Intent(MainPageActivity.this, SampleWebViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(IntentDef.WebView.REFRESH, true);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, IntentDef.Update_PROJECT);
                    }
                }
            }
        }else if (requestCode == IntentDef.Update_PROJECT){
            // On Update_PROJECT, the "delete" extra removes the Global.ProjectIdNow row locally.
            // Otherwise that one project is fetched again and its row updated.
            if(data != null){
                // Offline, the rows are cleared and the no-network view is shown, whatever the
                // extras say.
                if(NetworkUtil.isConnected(MainPageActivity.this))
                {
                    findViewById(R.id.no_network).setVisibility(View.GONE);
                    Bundle extras = data.getExtras();
                    // With no current project id, nothing is updated or deleted.
                    if(Global.ProjectIdNow != null) {
                        if(extras.getBoolean("delete",false)){
                            adapter.deleteAdapter(Global.ProjectIdNow);
                        }else{
                            (new GetSingleProject(MainPageActivity.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Global.ProjectIdNow);
                        }
                    }
                }
                else {
                    newProject.setVisibility(View.GONE);
                    findViewById(R.id.no_network).setVisibility(View.VISIBLE);
                    adapter.CleanData();
                }
            }
        }
    }

    /**
     * Loads one page of projects. Its five arguments are passed in order to Project(...) after the
     * language code and the stored token, and onPostExecute merges the records into adapter rows.
     * The class is static and holds the activity only through a weak reference, so a running
     * request does not hold the activity; it reaches views and the adapter through the static
     * fields.
     */
    private static class GetProject extends AsyncTask<String, Void, Integer> {

        private final WeakReference<Activity> weakActivity;
        private Response<ProjectResult> resultResponse;
        private Dialog dialog;

        GetProject(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts, so the spinner shows while the page
            // loads.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... arg) {
            Call<ProjectResult> call = RestfulClient.GetProject().Project(weakActivity.get().getString(R.string.lang_code)
                    , sharedPreferencesManager.GetToken(), arg[0], arg[1], arg[2], arg[3], arg[4]);
            try {
                resultResponse = call.execute();

            } catch (IOException e) {
                return -1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = weakActivity.get();
            // A finishing or collected activity drops the result, and the rows and spinners are
            // left untouched.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);

            // A result of -1 only shows the timeout toast. The refresh indicator is still stopped
            // at the end.
            if (result == -1) {
                Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
            } else  {
                // A non-2xx status goes to NetworkUtil.checkNetworkError with its code. Only a
                // body with error code "0" is merged.
                if (!resultResponse.isSuccessful()) {
                    NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);
                } else if (resultResponse.body().getError_code().equals("0")) {

                    // On a later page, a changed total means the record count moved between
                    // requests and the stored offsets are stale. The total is updated, the rows
                    // are cleared and page 0 is fetched again. Example: total 12 stored, a later
                    // page reports 13, and the list reloads. On page 0 the total is simply taken.
                    if (adapter.getPage() != 0 && adapter.total != Integer.valueOf(resultResponse.body().getData().getTotalRecords())) {
                        adapter.total = Integer.valueOf(resultResponse.body().getData().getTotalRecords());
                        Toast.makeText(activity, R.string.Com_project_num_difference, Toast.LENGTH_LONG).show();
                        adapter.CleanData();
                        (new GetProject(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Global.SearchName, "0", "5", "1", "False");
                    } else {
                        adapter.total = Integer.valueOf(resultResponse.body().getData().getTotalRecords());

                        // The create button shows only for an empty unfiltered list; an empty
                        // search result keeps it hidden.
                        if (adapter.total == 0 && Global.SearchName == null)
                            newProject.setVisibility(View.VISIBLE);
                        else
                            newProject.setVisibility(View.GONE);

                        // New records are appended to the list returned by adapter.getData(),
                        // which then goes back through updateAdapter.
                        ArrayList<AdapterData> items = adapter.getData();
                        for (ProjectResult.DataBean.RecordsBean record : resultResponse.body().getData().getRecords()) {
                            boolean alreadyListed = false;
                            String jwt = "";

                            try {
                                jwt = sharedPreferencesManager.GetToken();
                                // alreadyListed becomes true when a row with this id is already
                                // listed. Such records are skipped, so overlapping pages add no
                                // duplicates.
                                for (int j = 0; j < items.size(); j++) {

                                    if (items.get(j).id != null && items.get(j).id.equals(record.getId())) {
                                        alreadyListed = true;
                                    }
                                }

                                if (!alreadyListed) {

                                    // Both branches build the same viewer URL (token, expiry,
                                    // language) and editor URL (token, language). They differ only
                                    // in the image: null without a default pano, otherwise its
                                    // preview path. Example: a stored "Bearer abc" gives
                                    // jwt_token=abc.
                                    if (record.getDefaultPano() == null) {
                                        items.add(new AdapterData(
                                                Global.baseUrl + "editor/PanoViewer.html?projectid=" + record.getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                                        + "&jwt_expires_in=" + sharedPreferencesManager.GetJwtExpiresIn()
                                                        + "&lang=" + weakActivity.get().getString(R.string.lang_code),
                                                Global.baseUrl + "editor/panoeditormobile.html?projectid=" + record.getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                                        + "&lang=" + weakActivity.get().getString(R.string.lang_code),
                                                null, record.getName(),
                                                TimeConverterUtil.utc2Local(record.getCreateTime(), TimeConverterUtil.UTCPattern, TimeConverterUtil.localPatternD),
                                                record.getProjectSize(), record.getStatus(),
                                                record.getId()
                                        ));
                                    } else {
                                        items.add(new AdapterData(
                                                Global.baseUrl + "editor/PanoViewer.html?projectid=" + record.getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                                        + "&jwt_expires_in=" + sharedPreferencesManager.GetJwtExpiresIn()
                                                        + "&lang=" + weakActivity.get().getString(R.string.lang_code),
                                                Global.baseUrl + "editor/panoeditormobile.html?projectid=" + record.getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                                        + "&lang=" + weakActivity.get().getString(R.string.lang_code),
                                                record.getDefaultPano().getPreviewImage().getPath(), record.getName(),
                                                TimeConverterUtil.utc2Local(record.getCreateTime(), TimeConverterUtil.UTCPattern, TimeConverterUtil.localPatternD),
                                                record.getProjectSize(), record.getStatus(),
                                                record.getId()
                                        ));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        adapter.updateAdapter(items);
                        mRefreshLayout.setRefreshing(false);
                    }


                }
                else {
                    // Any other error code is only logged, and nothing is shown to the user.
                    DebugUtil.LogV(resultResponse.body().getError_code());
                }

            }
            // Any completed load, a failed one too, clears pressDown and stops the refresh
            // indicator, so pull-to-refresh works again.
            mRefreshLayout.setRefreshing(false);
            pressDown = false;
        }
    }

    /**
     * Fetches one project again by its id, the single argument, and rewrites the matching row in
     * place. It runs when the web view returns for Global.ProjectIdNow.
     */
    private static class GetSingleProject extends AsyncTask<String, Void, Integer> {

        private final WeakReference<Activity> weakActivity;
        private Response<GetProjectResult> resultResponse;
        private String updateId;

        GetSingleProject(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... arg) {

            // Kept in a field because onPostExecute matches rows by it.
            updateId = arg[0];

            Call<GetProjectResult> call = RestfulClient.GetProject().GetProject(weakActivity.get().getString(R.string.lang_code)
                    , updateId, sharedPreferencesManager.GetToken());
            try {
                resultResponse = call.execute();

            } catch (IOException e) {
                return -1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);

            if (result == -1) {
                Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
            } else  {
                if (!resultResponse.isSuccessful()) {
                    NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);
                } else if (resultResponse.body().getError_code().equals("0")) {

                    String jwt = "";
                    jwt = sharedPreferencesManager.GetToken();
                    ArrayList<AdapterData> items = new ArrayList<>();

                    // Without an adapter the list stays empty, so no row is found.
                    if(adapter != null){
                        items = adapter.getData();
                    }

                    boolean ifFound = false;

                    // There is no break, so every row with this id is rewritten, although the
                    // merge in GetProject keeps ids unique.
                    for (int j = 0; j < items.size(); j++) {

                        if (items.get(j).id != null && items.get(j).id.equals(updateId)) {
                            ifFound = true;
                            if (resultResponse.body().getData().getDefaultPano() == null) {

                                items.get(j).imageUrl = null;
                            }else {
                                items.get(j).imageUrl = resultResponse.body().getData().getDefaultPano().getPreviewImage().getPath();
                            }
                            // Both URLs are rebuilt from the response id with the current stored
                            // token, so a token refreshed since the row was made is picked up.
                            items.get(j).url = Global.baseUrl + "editor/PanoViewer.html?projectid=" + resultResponse.body().getData().getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                    + "&jwt_expires_in=" + sharedPreferencesManager.GetJwtExpiresIn()
                                    + "&lang=" + weakActivity.get().getString(R.string.lang_code);
                            items.get(j).editUrl = Global.baseUrl + "editor/panoeditormobile.html?projectid=" + resultResponse.body().getData().getId() + "&jwt_token=" + jwt.substring("Bearer".length() + 1)
                                    + "&lang=" + weakActivity.get().getString(R.string.lang_code);
                            items.get(j).fileName = resultResponse.body().getData().getName();
                            items.get(j).dateTime = TimeConverterUtil.utc2Local(
                                    resultResponse.body().getData().getCreateTime(), TimeConverterUtil.UTCPattern, TimeConverterUtil.localPatternD);
                            items.get(j).fileSize = resultResponse.body().getData().getProjectSize();
                            items.get(j).state = resultResponse.body().getData().getStatus();
                        }
                    }

                    // If the project is not listed, the rows are cleared and page 0 is reloaded.
                    // Otherwise the edited rows go back through updateAdapter.
                    if(!ifFound){
                        adapter.CleanData();
                        (new GetProject(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Global.SearchName, "0", "5", "1", "False");
                    }else
                        adapter.updateAdapter(items);
                }
            }
        }
    }

    /**
     * Inflated against the list so its layout params come from the list, with attachToRoot false,
     * which leaves placement to the adapter.
     */
    private static void setFooterView(RecyclerView view,Context context) {
        View footerView = LayoutInflater.from(context).inflate(R.layout.footer,view,false);
        adapter.setFooterView(footerView);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled in order: close the left drawer; otherwise cancel search through the
        // cancel button's own listener; otherwise arm or use the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawer.isDrawerOpen(Gravity.START)) {
                mDrawer.closeDrawers();
            }else if (mCancel.getVisibility() == View.VISIBLE){
                mCancel.performClick();
            }else if (isExit == false ) {

                isExit = true;
                Toast.makeText(this, R.string.Com_click_again_to_left, Toast.LENGTH_SHORT).show();

                Handler handler = new Handler();
                Runnable r=new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                };
                handler.postDelayed(r, 2000);

            }else if (isExit == true) {

                finish();
                System.exit(0);
            }
        }

        // Returns false for every key, including back after it has been handled above.
        return false;
    }

    /**
     * Exchanges the refresh token for new credentials, stores them and then loads the first page.
     * The arguments go in order into JwtModel with true as its last value, and arg[0] is the grant
     * type.
     */
    private static class RefreshToken extends AsyncTask<String, Void, Integer> {

        private final WeakReference<Activity> weakActivity;
        private Response<JwtResult> resultResponse;
        private Dialog dialog;
        private String account;
        private String grant;

        RefreshToken(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Shares the list spinner, which onPostExecute hides again unless the activity is
            // gone.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... arg) {
            grant = arg[0];
            account = arg[2];
            // The refresh token (arg[1]) is left out of the log.
            Log.v("pagetest", arg[0] + " " + arg[2] + " " + arg[3] + " " + arg[4]);
            Call<JwtResult> call = RestfulClient.GetJwt().Jwt(weakActivity.get().getString(R.string.lang_code), new JwtModel(arg[0], arg[1],
                                                    arg[2], arg[3], arg[4], true));
            try {
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);

            if (result == -1) {
                Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
            } else  {

                if (!resultResponse.isSuccessful()) {
                    NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);
                } else if (resultResponse.body().getError_code().equals("0")) {
                    // The access token is stored with a "Bearer " prefix, the form that the
                    // substring(7) calls elsewhere strip off.
                    sharedPreferencesManager.SetHadLogin(true);
                    sharedPreferencesManager.SetUserStatus(resultResponse.body().getData().getUserProfile().getAcctStatus());
                    sharedPreferencesManager.SetToken("Bearer " + resultResponse.body().getData().getAccess_token());
                    sharedPreferencesManager.SetId(resultResponse.body().getData().getUserId());
                    sharedPreferencesManager.SetNickname(resultResponse.body().getData().getUserProfile().getNickname());
                    sharedPreferencesManager.SetJwtExpiresIn(resultResponse.body().getData().getExpires_in());

                    // Status "3" together with GetTip() true calls CommonUtility.show with the new
                    // token. The list loads either way.
                    if (resultResponse.body().getData().getUserProfile().getAcctStatus().equals("3") && sharedPreferencesManager.GetTip()){
                        CommonUtility.show(activity, sharedPreferencesManager.GetToken());
                    }

                    (new GetProject(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Global.SearchName, "0", "5", "1", "False");

                }else {
                    // A non-zero error code shows the server's message, and no list request is
                    // made.
                    Toast.makeText(activity, resultResponse.body().getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
