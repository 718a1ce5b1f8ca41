/*
 * Shows the user's panorama pictures in a tabbed ViewPager with a left drawer, an edit and
 * check-all toolbar and a sort dialog, and returns a result to its caller depending on the preview
 * mode passed in. onCreate reads PREVIEW_MODE and builds a static Handler that most UI events go
 * through; init then starts getImageAsyncTask. On first run that task copies three bundled sample
 * panoramas into app storage and registers them with DataManager; it then loads every picture and
 * appends padding entries. When the task finishes it posts get_image_finish, and the handler
 * creates the pager adapter and waits, through a global-layout listener, for the pager to reach
 * full screen width before doAfterMainViewPagerReady sets up the tabs. mPreviewMode (0, 1, 4 or 5)
 * decides which toolbar buttons show, whether editing starts at once and what back does, while
 * mIsEdited and mIsCheckAll hold the edit and selection state that clicks, key presses and handler
 * messages all change.
 */
package com.zenvetia.worldcam.fileManage.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.CustomCameraActivity;
import com.zenvetia.worldcam.activity.MainPageActivity;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.fileManage.interfaces.main.LeftDrawerFragment;
import com.zenvetia.worldcam.fileManage.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.worldcam.fileManage.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.worldcam.fileManage.objects.PanoramaItems;
import com.zenvetia.worldcam.fileManage.objects.PictureTable;
import com.zenvetia.worldcam.fileManage.others.Define;
import com.zenvetia.worldcam.fileManage.others.PreferenceInfoManager;
import com.zenvetia.worldcam.fileManage.others.Utility;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends FragmentActivity so the pager adapter and the drawer fragment can use the support
 * FragmentManager.
 */
public class MaterialActivity extends FragmentActivity {

    public DrawerLayout mDrawer;
    public SlidingTabLayout mSlidingTabLayout;
    public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
    public FrameLayout mLeftFrame;
    /**
     * Static so the loading task can post to it without an instance reference; it is reassigned in
     * each onCreate, so messages reach the most recently created activity.
     */
    public static Handler mMaterialActivityHandler;
    /**
     * True when the run of pictures at the end of the list that share the last item's date has an
     * even length; set by the loader and read by sortPictures to know whether one or two padding
     * entries end the list.
     */
    public static boolean mIsEven;
    private static final String TAG = "MaterialActivity";

    private FrameLayout mDrawerFL, mBackFL, mSortFL, mEditFL, mCheckAllFL;

    private ImageView mCheckAllIV;
    private ViewPager mMainViewPager;
    private TextView mTitleTV;
    private LeftDrawerFragment mLeftDrawerFragment;
    /**
     * The tab strip is set up only when both flags are true; the data flag is set in init and the
     * view flag by the pager's layout listener.
     */
    private boolean mIsMainViewPagerDataReady, mIsMainViewPagerViewReady;
    /**
     * Sort dialog row last chosen: 0 by name, 1 newest first, 2 oldest first; it decides which
     * row's checkmark shows when the dialog opens.
     */
    private int mSortItemIndex = 0;
    /**
     * Page the user is on, kept current by the page-change listener and passed to every adapter
     * call.
     */
    private int mAdapterPageIndex = 0;
    /**
     * Stays 1 when the launching intent has no extras; onCreate sets it before any view setup
     * reads it.
     */
    private int mPreviewMode = 1;
    /**
     * True while the current page is in edit mode; changed by the edit button, back handling,
     * delete_finish and page changes.
     */
    private boolean mIsEdited = false;
    /**
     * Whether everything is selected; every setIconVisibleStatus call resets it to false.
     */
    private boolean mIsCheckAll = false;
    private PreferenceInfoManager mPreferenceInfoManager;
    private ProgressDialog mLoadingDialog = null;
    /**
     * Non-null only while a layout listener is registered on the pager, which stops
     * get_image_finish from adding a second one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
    /**
     * Real pictures followed by one or two padding entries; assigned on the loader's background
     * thread and null until then.
     */
    private ArrayList<PanoramaItems> mPanoramaItems;
    /**
     * Filled by DataManager.getAllPicture; the loader turns each row into a PanoramaItems.
     */
    private ArrayList<PictureTable> aPictureTable;
    private DataManager mDataManager;
    private Dialog mSortDialog;

    private Session mSession;
    /**
     * Set once ARCore has been asked to install, so the next requestInstall call does not prompt
     * the user again.
     */
    private boolean installRequested;

    private RelativeLayout.LayoutParams mSortMainParams;
    private LinearLayout.LayoutParams mSortTitleParams, mSortContentParams;

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Limits the first-tip check-all click to one per activity instance.
     */
    private boolean isFirstTip = true;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);

        Window window = this.getWindow();
        // let the window draw the status bar background itself
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.status));

        sharedPreferencesManager = new SharedPreferencesManager(this);

        // DataManager is obtained as a singleton; the loader also uses it from its background
        // thread.
        mDataManager = DataManager.getInstance(this);
        // Without extras the mode stays 1; if extras exist but lack the key, Bundle.getInt returns
        // 0 and mode 0 is used.
        if (getIntent().getExtras() != null) {
            mPreviewMode = getIntent().getExtras().getInt("PREVIEW_MODE");
        }

        // Created on the main thread, so it uses the main looper and may touch views directly; it
        // dispatches on msg.what resource ids.
        mMaterialActivityHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Sent by getImageAsyncTask.onPostExecute, which is posted to the main thread and
                // so runs only after onCreate has returned; the toolbar views found in
                // initActionbar are therefore already set.
                if (msg.what == R.id.get_image_finish) {
                    if (mGlobalLayoutListener == null) {
                        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                            public void onGlobalLayout() {
                                // Waits for a layout pass in which the pager spans the full
                                // display width; earlier passes, such as one where the width is
                                // still 0, are ignored and the listener stays registered.
                                if (mMainViewPager.getWidth() == getResources().getDisplayMetrics().widthPixels) {
                                    // removeOnGlobalLayoutListener exists only from API 16; older
                                    // releases use the deprecated removeGlobalOnLayoutListener
                                    // spelling.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        mMainViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                                    } else {
                                        mMainViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
                                    }
                                    // Clearing the field lets a later get_image_finish register a
                                    // new listener.
                                    mGlobalLayoutListener = null;
                                    mIsMainViewPagerViewReady = true;
                                    doAfterMainViewPagerReady();
                                }
                            }
                        };
                        mMainViewPager.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
                    }

                    // The adapter is created only here, after loading finishes; the toolbar, key
                    // and message handlers that call into it run on the assumption that this
                    // message has been handled.
                    mMainFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
                    mMainViewPager.setAdapter(mMainFragmentPagerAdapter);
                    mMainViewPager.setCurrentItem(mAdapterPageIndex);
                    mMainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Leaving a page while editing ends edit mode on the page being left,
                            // which mAdapterPageIndex still names at this point, before the index
                            // is moved to the new page.
                            if (mAdapterPageIndex != position && mIsEdited) {
                                mIsEdited = false;
                                mMainFragmentPagerAdapter.mainPressEdit(mAdapterPageIndex, mIsEdited);
                                setIconVisibleStatus(true);
                            }

                            mAdapterPageIndex = position;
                        }


                    });

                    // Modes 1 and 4 open straight into edit mode on the current page; modes 0 and
                    // 5 wait for the edit button.
                    switch (mPreviewMode) {
                        case 1:
                        case 4:
                            mIsEdited = true;
                            mMainFragmentPagerAdapter.mainPressEdit(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(false);
                            break;
                    }

                    // first time without the tip flag set: toggle check-all once
                    if (!sharedPreferencesManager.GetTip() && isFirstTip) {
                        // Cleared before the click so a repeated get_image_finish cannot run it a
                        // second time.
                        isFirstTip = false;
                        // performClick runs the check-all listener, which flips mIsCheckAll and
                        // tells the adapter to select all on page 0.
                        mCheckAllFL.performClick();
                    }

                } else if (msg.what == R.id.delete_finish) {
                    // After a delete, modes 0 and 5 leave edit mode and restore the title and
                    // toolbar, and mode 5 also unlocks the drawer and shows its button again;
                    // modes 1 and 4 stay in edit mode.
                    switch (mPreviewMode) {
                        case 0:
                            if (mIsEdited) {
                                mIsEdited = false;
                                mBackFL.setVisibility(View.VISIBLE);
                                mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                                mMainFragmentPagerAdapter.mainPressOnKeyDown(mAdapterPageIndex, mIsEdited);
                                setIconVisibleStatus(true);
                            }
                            break;
                        case 5:
                            if (mIsEdited) {
                                mIsEdited = false;
                                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                                mBackFL.setVisibility(View.GONE);
                                mDrawerFL.setVisibility(View.VISIBLE);
                                mDrawerFL.setEnabled(true);
                                mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                                mMainFragmentPagerAdapter.mainPressOnKeyDown(mAdapterPageIndex, mIsEdited);
                                setIconVisibleStatus(true);
                            }
                            break;
                    }

                } else if (msg.what == R.id.cancel_checkall) {
                    // Only modes 0, 4 and 5 track check-all here; setIconVisibleStatus hides the
                    // check-all button in mode 1, so mode 1 ignores these messages.
                    switch (mPreviewMode) {
                        case 0:
                        case 4:
                        case 5:
                            mIsCheckAll = false;
                            setCheckAllStatus();
                            break;
                    }

                } else if (msg.what == R.id.active_checkall) {
                    // Every listed mode does the same thing; the flag only switches the toolbar
                    // icon and does not touch the adapter's selection.
                    switch (mPreviewMode) {
                        case 0:
                            mIsCheckAll = true;
                            setCheckAllStatus();
                            break;
                        case 4:
                        case 5:
                            mIsCheckAll = true;
                            setCheckAllStatus();
                            break;
                    }

                } else if (msg.what == R.id.update_title) {
                    // arg1 carries the number of selected items, which is formatted into the
                    // Com_already_select string and replaces the title.
                    int num = msg.arg1;
                    String titleNum = String.format(getResources().getString(R.string.Com_already_select), num);
                    mTitleTV.setText(titleNum);
                } else if (msg.what == R.id.press_camera) {
                    // Request code 5003 is matched in onActivityResult, which reloads the pictures
                    // when the camera reports status 0.
                    Intent intent = new Intent();
                    intent.setClass(MaterialActivity.this, CustomCameraActivity.class);
                    MaterialActivity.this.startActivityForResult(intent, 5003);
                }
                super.handleMessage(msg);
            }
        };

        // initClick uses mDrawerFL and mDrawer, which init finds, so init must run first;
        // initActionbar finds the toolbar views that the handler uses later.
        init();
        initClick();
        initActionbar();
    }

    /**
     * Finds the drawer and pager views, attaches the left drawer fragment, starts the loading task
     * and applies the drawer lock for the current mode.
     */
    private void init() {
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        mDrawerFL = (FrameLayout) this.findViewById(R.id.frameLayout_drawer_Button);
        mDrawer = (DrawerLayout) this.findViewById(R.id.drawerLayout_CardHolder);
        mLeftFrame = (FrameLayout) this.findViewById(R.id.frameLayout_LeftDrawer);

        // Not cancelable, so the user cannot dismiss it; the loader's onPostExecute does that.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(MaterialActivity.this, R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }
        aPictureTable = new ArrayList<PictureTable>();
        mMainViewPager = (ViewPager) this.findViewById(R.id.viewPager_Main);

        // Overrides the layout's drawer width with the width_Drawer_Max dimension.
        mLeftFrame.getLayoutParams().width = (int) getResources().getDimension(R.dimen.width_Drawer_Max);
        mLeftDrawerFragment = new LeftDrawerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_LeftDrawer, mLeftDrawerFragment).commit();

        //get local panorama imageAsync
        new getImageAsyncTask().execute();
        Define.mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The view flag starts false and only the layout listener sets it; the data flag is true
        // from here on, so doAfterMainViewPagerReady in effect waits for layout alone.
        mIsMainViewPagerViewReady = false;
        mIsMainViewPagerDataReady = true;
        // Modes 0, 1 and 4 lock the start drawer open and then call closeDrawer; the
        // onDrawerClosed callback registered in initClick changes the lock modes each time the
        // drawer finishes closing. Mode 5 keeps the default lock.
        switch (mPreviewMode) {
            case 0:
            case 1:
            case 4:
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
                mDrawer.closeDrawer(mLeftFrame);
                break;
            default:
                break;
        }
    }

    /**
     * Wires the drawer button and the drawer's open and close callbacks.
     */
    private void initClick() {
        mDrawerFL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isShown reports whether the drawer frame is currently visible, so the button
                // acts as an open/close toggle.
                if (mLeftFrame.isShown()) {
                    mDrawer.closeDrawer(mLeftFrame);
                } else {
                    mDrawer.openDrawer(mLeftFrame);
                }
            }
        });

        mDrawer.setDrawerListener(new ActionBarDrawerToggle(this, mDrawer, R.string.description_Drawer_Open, R.string.description_Drawer_Close) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (mLeftDrawerFragment != null && !mLeftFrame.isShown()) {
                }
            }

            // Runs on every close: it unlocks the start drawer and locks the end drawer closed, so
            // after the first close the left drawer can be swiped open even in the modes that init
            // locked.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
            }
        });
    }

    /**
     * Asks ARCore whether this device supports AR and stores the answer in Define.mSupportAR,
     * which doAfterMainViewPagerReady reads to decide whether to hide the tabs.
     */
    private void maybeEnableArButton() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
        if (availability.isTransient()) {
            // re-query every 200 ms until the check has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeEnableArButton();
                }
            }, 200);
        }

        // A transient (still checking) answer is not a supported one, so the flag is false until a
        // later re-query reports support.
        if (availability.isSupported()) {
            Define.mSupportAR = true;
        } else {
            Define.mSupportAR = false;
        }
    }

    /**
     * Finds the toolbar views, sets which buttons show for the mode and installs the back, edit,
     * sort and check-all click handlers.
     */
    private void initActionbar() {
        mTitleTV = (TextView) this.findViewById(R.id.textView_Title);

        mBackFL = (FrameLayout) this.findViewById(R.id.frameLayout_BackButton);
        mSortFL = (FrameLayout) this.findViewById(R.id.frameLayout_SortButton);
        mEditFL = (FrameLayout) this.findViewById(R.id.frameLayout_EditButton);
        mCheckAllFL = (FrameLayout) this.findViewById(R.id.frameLayout_checkall);
        mCheckAllIV = (ImageView) this.findViewById(R.id.imageview_checkall);

        // The sort button starts hidden in every mode; only modes 0 and 5 change the edit button
        // here, so other modes keep the layout's visibility.
        mSortFL.setVisibility(View.GONE);
        switch (mPreviewMode) {
            case 0:
                mEditFL.setVisibility(View.VISIBLE);
                break;

            case 5:
                mEditFL.setVisibility(View.VISIBLE);
                mDrawerFL.setVisibility(View.VISIBLE);
                mBackFL.setVisibility(View.GONE);
                break;
        }

        mBackFL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 leaves edit mode or closes; mode 1 always returns MATERIAL_RESULT_STATUS
                // 1 and closes; mode 4 does the same only while editing and otherwise ignores the
                // tap; mode 5 only leaves edit mode.
                switch (mPreviewMode) {
                    case 0:
                        if (mIsEdited) {
                            mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                            mIsEdited = false;
                            // The back button calls mainPressPrevious, while the back key and
                            // delete_finish call mainPressOnKeyDown; each receives mIsEdited
                            // already set to false.
                            mMainFragmentPagerAdapter.mainPressPrevious(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(true);
                        } else {
                            finish();
                        }
                        break;

                    case 1:
                        Bundle returnBundle_1 = new Bundle();
                        Intent returnIntent_1 = new Intent();
                        returnBundle_1.putInt("MATERIAL_RESULT_STATUS", 1);
                        returnIntent_1.putExtras(returnBundle_1);
                        setResult(RESULT_OK, returnIntent_1);
                        finish();
                        break;

                    case 4:
                        if (mIsEdited) {
                            Bundle returnBundle_4 = new Bundle();
                            Intent returnIntent_4 = new Intent();
                            returnBundle_4.putInt("MATERIAL_RESULT_STATUS", 1);
                            returnIntent_4.putExtras(returnBundle_4);
                            setResult(RESULT_OK, returnIntent_4);
                            finish();
                        }
                        break;

                    case 5:
                        if (mIsEdited) {
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                            mBackFL.setVisibility(View.GONE);
                            mDrawerFL.setVisibility(View.VISIBLE);
                            mDrawerFL.setEnabled(true);
                            mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                            mIsEdited = false;
                            mMainFragmentPagerAdapter.mainPressPrevious(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(true);
                        }
                        break;
                }

            }

        });

        mEditFL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Padding entries are added only when at least one real picture exists, so a
                // non-empty list means there is something to edit; otherwise a short toast says
                // there are no files.
                if (mPanoramaItems != null && !mPanoramaItems.isEmpty()) {
                    switch (mPreviewMode) {
                        case 0:
                            mSortFL.setVisibility(View.GONE);
                            mTitleTV.setText("");
                            mIsEdited = true;
                            mMainFragmentPagerAdapter.mainPressEdit(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(false);
                            break;

                        case 5:
                            mSortFL.setVisibility(View.GONE);
                            // Editing in mode 5 locks the drawer closed and swaps the drawer
                            // button for the back button until edit mode ends.
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                            mBackFL.setVisibility(View.VISIBLE);
                            mDrawerFL.setVisibility(View.GONE);
                            mDrawerFL.setEnabled(false);
                            mTitleTV.setText("");
                            mIsEdited = true;
                            mMainFragmentPagerAdapter.mainPressEdit(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(false);
                            break;

                        case 1:
                        case 4:
                            mIsEdited = true;
                            mMainFragmentPagerAdapter.mainPressEdit(mAdapterPageIndex, mIsEdited);
                            setIconVisibleStatus(false);
                            break;
                    }
                } else {
                    Toast.makeText(MaterialActivity.this, "沒有檔案", Toast.LENGTH_SHORT).show();
                }
            }

        });

        mSortFL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFullscreenDialog();
            }

        });

        mCheckAllFL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsCheckAll = !mIsCheckAll;
                // mIsCheckAll flips on each tap, and the adapter is told page 0 whichever page is
                // current.
                mMainFragmentPagerAdapter.mainPressCheckAll(0, mIsCheckAll);
                setCheckAllStatus();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates an ARCore session if none exists, asking ARCore to install when needed, and then
     * resumes the session.
     */
    private void checkInstallARCore() {
        if (mSession == null) {
            Exception exception = null;
            String message = "Failed to create AR session";
            try {
                // userRequestedInstall is true only until the first INSTALL_REQUESTED result; that
                // result means an install flow was started, so the method returns and a later call
                // carries on.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        Define.mSupportAR = true;
                        break;
                }
                // Create the session.
                mSession = new Session(/* context= */ this);
                // Clearing message marks success; each catch below sets it again, so a failure
                // logs and returns without reaching resume.
                message = null;

            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                message = "Please install ARCore";
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
                exception = e;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            if (message != null) {
                Log.d(TAG, message);
                Log.d(TAG, "Exception creating session", exception);
                return;
            }
        }

        try {
            mSession.resume();
        } catch (CameraNotAvailableException cnae) {
            // The camera may be held by another app; drop the session so it is created again next time.
            Log.d(TAG, "Camera not available. Please restart the app.");
            mSession = null;
            return;
        }
    }

    /**
     * Shows the edit button (isEditVisible true) or the check-all button (false) for the mode,
     * always clearing mIsCheckAll and refreshing its icon. Edit is hidden with INVISIBLE so it
     * keeps its space. In mode 1, editing hides both buttons; a mode outside 0, 1, 4 and 5 changes
     * only the flag and the icon.
     */
    private void setIconVisibleStatus(boolean isEditVisible) {
        switch (mPreviewMode) {
            case 0:
                if (isEditVisible) {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.VISIBLE);
                    mCheckAllFL.setVisibility(View.GONE);
                } else {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.INVISIBLE);
                    mCheckAllFL.setVisibility(View.VISIBLE);
                }
                break;

            case 4:
            case 5:
                if (isEditVisible) {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.VISIBLE);
                    mCheckAllFL.setVisibility(View.GONE);
                } else {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.INVISIBLE);
                    mCheckAllFL.setVisibility(View.VISIBLE);
                }
                break;

            case 1:
                if (isEditVisible) {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.VISIBLE);
                    mCheckAllFL.setVisibility(View.GONE);
                } else {
                    mIsCheckAll = false;
                    mEditFL.setVisibility(View.INVISIBLE);
                    mCheckAllFL.setVisibility(View.INVISIBLE);
                }
                break;
        }
        setCheckAllStatus();
    }

    /**
     * Picks the reverse check-all drawable when everything is selected and the plain one
     * otherwise.
     */
    private void setCheckAllStatus() {
        if (mIsCheckAll)
            mCheckAllIV.setImageDrawable(getResources().getDrawable(R.drawable.selector_toolbar_reverse_ckeckall));
        else
            mCheckAllIV.setImageDrawable(getResources().getDrawable(R.drawable.selector_toolbar_ckeckall));
    }

    /**
     * Loads the picture list off the main thread; onPreExecute shows the loading dialog and
     * onPostExecute dismisses it.
     */
    class getImageAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // The flag is cleared before any copying, so the sample seeding runs at most once even
            // if a copy fails.
            if (mPreferenceInfoManager.getIsFirstRun()) {
                mPreferenceInfoManager.setIsFirstRun(false);

                // Images and thumbnails pair up by an offset of 3: fileNames[0] with [3], [1] with
                // [4] and [2] with [5], as used in the constructors below.
                String[] fileNames = {"Hotel1.jpg", "Hotel2.jpg", "Hotel3.jpg", "Hotel1_thumbnail.jpg", "Hotel2_thumbnail.jpg", "Hotel3_thumbnail.jpg"};
                for (int i = 0; i < fileNames.length; i++) {

                    File destFile = new File(getFilesDir() + File.separator + fileNames[i]);

                    try {
                        // Copies the asset in 1024-byte chunks until read returns -1; an
                        // IOException on one file is printed and the loop moves on to the next
                        // file.
                        InputStream inFile = getAssets().open(fileNames[i]);
                        FileOutputStream outFile = new FileOutputStream(destFile);

                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = inFile.read(buff)) != -1) {
                            outFile.write(buff, 0, len);
                        }
                        outFile.flush();
                        inFile.close();
                        outFile.close();

                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }

                // The three samples get creation times of now, now minus 1 and now minus 2, which
                // gives them distinct, ordered timestamps, and each date string is that time as
                // yyyy-MM-dd.
                String livingRoomBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyy-MM-dd");
                String aisleBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 1, "yyyy-MM-dd");
                String bathroomBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 2, "yyyy-MM-dd");

                PanoramaItems LivingRoom = new PanoramaItems(Utility.getUUID(), "Living room", getFilesDir() + File.separator + fileNames[0],
                        getFilesDir() + File.separator + fileNames[3], Utility.getCurrentUnixTime(), Utility.getCurrentUnixTime(), livingRoomBeforeDate);
                PanoramaItems Aisle = new PanoramaItems(Utility.getUUID(), "Aisle", getFilesDir() + File.separator + fileNames[1],
                        getFilesDir() + File.separator + fileNames[4], Utility.getCurrentUnixTime() - 1, Utility.getCurrentUnixTime() - 1, aisleBeforeDate);
                PanoramaItems Bathroom = new PanoramaItems(Utility.getUUID(), "Bathroom", getFilesDir() + File.separator + fileNames[2],
                        getFilesDir() + File.separator + fileNames[5], Utility.getCurrentUnixTime() - 2, Utility.getCurrentUnixTime() - 2, bathroomBeforeDate);

                mPanoramaItems = new ArrayList<>();
                mPanoramaItems.add(LivingRoom);
                mPanoramaItems.add(Aisle);
                mPanoramaItems.add(Bathroom);

                for (int i = 0; i < mPanoramaItems.size(); i++) {
                    PictureTable mPictureTable = new PictureTable(mPanoramaItems.get(i).getID(), mPanoramaItems.get(i).getImagePath(), mPanoramaItems.get(i).getThumbnailPath(),
                            mPanoramaItems.get(i).getName(), mPanoramaItems.get(i).getDate(), mPanoramaItems.get(i).getDateTime(), mPanoramaItems.get(i).getFixTime());
                    // Each sample is stored through DataManager before the list is reloaded, so
                    // the list built below comes from the database.
                    mDataManager.addPicture(mPictureTable);
                }
                // Reloads by the CreateTime column, so any pictures already stored appear too and
                // the order comes from the database query.
                mDataManager.getAllPicture(aPictureTable, "CreateTime");
                mPanoramaItems = new ArrayList<>();
                for (int i = 0; i < aPictureTable.size(); i++) {
                    PanoramaItems picture = new PanoramaItems(aPictureTable.get(i).mPictureID, aPictureTable.get(i).mPictureName, aPictureTable.get(i).mPicturePath,
                            aPictureTable.get(i).mThumbnailPicturePath, aPictureTable.get(i).mCreateTime, aPictureTable.get(i).mFixTime, aPictureTable.get(i).mDate);
                    mPanoramaItems.add(picture);
                }
            } else {
                // On later runs the date is recomputed from mCreateTime as yyyy-MM-dd instead of
                // taking the stored mDate.
                mDataManager.getAllPicture(aPictureTable, "CreateTime");
                mPanoramaItems = new ArrayList<>();
                for (int i = 0; i < aPictureTable.size(); i++) {
                    String date = Utility.convertUnixTimeToString(aPictureTable.get(i).mCreateTime, "yyyy-MM-dd");
                    PanoramaItems picture = new PanoramaItems(aPictureTable.get(i).mPictureID, aPictureTable.get(i).mPictureName, aPictureTable.get(i).mPicturePath,
                            aPictureTable.get(i).mThumbnailPicturePath, aPictureTable.get(i).mCreateTime, aPictureTable.get(i).mFixTime, date);
                    mPanoramaItems.add(picture);
                }
            }

            // nothing to pad when there are no pictures
            if (mPanoramaItems.isEmpty()) {
                return "ok";
            }

            // Counts the run of items at the end of the list that share the last item's date,
            // stopping at the first different date. For example, dates [D1, D2, D2, D2] give count
            // 3 (odd, mIsEven false), and [D1, D1] give 2 (even).
            String inspectDate = mPanoramaItems.get(mPanoramaItems.size() - 1).getDate();
            int count = 0;
            for (int i = mPanoramaItems.size() - 1; i >= 0; i--) {
                if (mPanoramaItems.get(i).getDate().equals(inspectDate)) {
                    count++;
                } else {
                    break;
                }
            }

            if (count % 2 == 0) {
                mIsEven = true;
            } else {
                mIsEven = false;
            }

            // The padding entry copies the last real item's id, paths, times and date and is
            // marked by the name IS_FAKE_EMPTY_GAP_ITEM. One is always appended, and an odd run
            // gets the same object a second time: a count of 3 ends with 3 + 2 = 5 entries for
            // that date, a count of 2 with 3.
            PanoramaItems temp_fakeItem = new PanoramaItems(mPanoramaItems.get(mPanoramaItems.size() - 1).getID(), "IS_FAKE_EMPTY_GAP_ITEM",
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getImagePath(), mPanoramaItems.get(mPanoramaItems.size() - 1).getThumbnailPath(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getDateTime(), mPanoramaItems.get(mPanoramaItems.size() - 1).getFixTime(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getDate());
            mPanoramaItems.add(temp_fakeItem);

            if (!mIsEven) {
                mPanoramaItems.add(temp_fakeItem);
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Both return paths of doInBackground give "ok", so this branch runs whenever the task
            // completes.
            if (result.equals("ok")) {

                //關閉progress dialog
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                // Goes through the static handler, which builds the pager on the main thread.
                mMaterialActivityHandler.sendEmptyMessage(R.id.get_image_finish);
            }
        }

    }

    /**
     * Builds a new three-row sort dialog on each call, marks the current order and wires each row
     * to sort mPanoramaItems, refresh the current page and close.
     */
    private void showFullscreenDialog() {

        // A dialog left from an earlier call is dismissed first; an exception there is only
        // logged.
        if (mSortDialog != null) {
            try {
                if (mSortDialog != null) {
                    mSortDialog.dismiss();
                }
            } catch (Exception e) {
                Log.d(TAG, "showEncyclopediaDialog() e: " + e);
            }
        }
        mSortDialog = new Dialog(this, R.style.LodingDialog);

        mSortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSortDialog.setContentView(R.layout.three_choose_dialog_layout);
        mSortDialog.show();
        mSortDialog.setCancelable(true);

        // Layout params are rebuilt from dimension resources on every call and applied to the
        // dialog, title and content containers.
        mSortMainParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.original_and_line_dialog_main_small_width), (int) getResources().getDimension(R.dimen.original_and_line_dialog_main_three_height));
        mSortMainParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        mSortMainParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mSortTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.original_and_line_dialog_title_small_height));
        mSortContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.original_and_line_dialog_content_three_height));

        LinearLayout linearLayout_outside = (LinearLayout) mSortDialog.findViewById(R.id.linearLayout_outside);
        LinearLayout linearLayout_dialog = (LinearLayout) mSortDialog.findViewById(R.id.linearLayout_dialog);
        LinearLayout linearlayout_title = (LinearLayout) mSortDialog.findViewById(R.id.linearlayout_title);
        LinearLayout linearLayout_content = (LinearLayout) mSortDialog.findViewById(R.id.linearLayout_content);

        linearLayout_dialog.setLayoutParams(mSortMainParams);
        linearlayout_title.setLayoutParams(mSortTitleParams);
        linearLayout_content.setLayoutParams(mSortContentParams);

        RelativeLayout sort_select_first = (RelativeLayout) mSortDialog.findViewById(R.id.linearLayout_first);
        RelativeLayout sort_select_second = (RelativeLayout) mSortDialog.findViewById(R.id.linearLayout_second);
        RelativeLayout sort_select_third = (RelativeLayout) mSortDialog.findViewById(R.id.linearLayout_third);

        TextView sort_first_name = (TextView) mSortDialog.findViewById(R.id.textview_first);
        TextView sort_second_name = (TextView) mSortDialog.findViewById(R.id.textview_second);
        TextView sort_third_name = (TextView) mSortDialog.findViewById(R.id.textview_third);

        CheckBox sort_checkbox_first = (CheckBox) mSortDialog.findViewById(R.id.item_checkbox_first);
        CheckBox sort_checkbox_second = (CheckBox) mSortDialog.findViewById(R.id.item_checkbox_second);
        CheckBox sort_checkbox_third = (CheckBox) mSortDialog.findViewById(R.id.item_checkbox_third);

        // All three checkmarks are hidden, then the one matching mSortItemIndex is shown; any
        // other index leaves none visible.
        sort_checkbox_first.setVisibility(View.INVISIBLE);
        sort_checkbox_second.setVisibility(View.INVISIBLE);
        sort_checkbox_third.setVisibility(View.INVISIBLE);
        switch (mSortItemIndex) {
            case 0:
                sort_checkbox_first.setVisibility(View.VISIBLE);
                break;
            case 1:
                sort_checkbox_second.setVisibility(View.VISIBLE);
                break;
            case 2:
                sort_checkbox_third.setVisibility(View.VISIBLE);
                break;
        }
        sort_first_name.setText(getResources().getString(R.string.material_activity_dialog_name));
        sort_second_name.setText(getResources().getString(R.string.material_activity_dialog_date_new));
        sort_third_name.setText(getResources().getString(R.string.material_activity_dialog_date_old));

        // Row one sorts by name, row two newest first with FileDateSortDesc, and row three oldest
        // first with FileDateSort.
        final Comparator<PanoramaItems> comparator = new FileNameSort();
        final Comparator<PanoramaItems> cTime = new FileDateSort();
        final Comparator<PanoramaItems> cTime_Desc = new FileDateSortDesc();

        //當點擊陰影處可以返回上警頁面
        linearLayout_outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nulling the field tells the next showFullscreenDialog call that there is no
                // dialog to close.
                mSortDialog.dismiss();
                mSortDialog = null;

            }
        });


        sort_select_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the current page is told to redraw.
                sortPictures(comparator);
                mSortItemIndex = 0;
                mMainFragmentPagerAdapter.setNotifyDataChange(mAdapterPageIndex);
                mSortDialog.dismiss();
                mSortDialog = null;
            }
        });

        sort_select_second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortPictures(cTime_Desc);
                mMainFragmentPagerAdapter.setNotifyDataChange(mAdapterPageIndex);
                mSortItemIndex = 1;
                mSortDialog.dismiss();
                mSortDialog = null;

            }
        });

        sort_select_third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sortPictures(cTime);
                mMainFragmentPagerAdapter.setNotifyDataChange(mAdapterPageIndex);
                mSortItemIndex = 2;
                mSortDialog.dismiss();
                mSortDialog = null;
            }
        });
    }

    /** Sorts the pictures; the one or two padding entries stay at the end, where the grid hides them. */
    private void sortPictures(Comparator<PanoramaItems> order) {
        if (!mPanoramaItems.isEmpty()) {
            // The sub-list view sorts the backing list in place. For example, 5 real pictures
            // sharing one date give count 5 (odd) and two padding entries, size 7, so subList(0,
            // 5) is sorted. An empty list has no padding, which is why the guard skips it.
            Collections.sort(mPanoramaItems.subList(0, mPanoramaItems.size() - (mIsEven ? 1 : 2)), order);
        }
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive and compares UTF-16 code
     * units, so "Z" sorts before "a".
     */
    public class FileNameSort implements Comparator<PanoramaItems> {

        public int compare(PanoramaItems arg0, PanoramaItems arg1) {

            if (arg0.getName().compareTo(arg1.getName()) < 0) {
                return -1;

            } else if (arg0.getName().compareTo(arg1.getName()) > 0) {
                return 1;
            } else {
                return 0;
            }

        }
    }

    /**
     * Orders by getDateTime ascending, oldest first; equal times return 0, and because
     * Collections.sort is stable they keep their previous relative order.
     */
    public class FileDateSort implements Comparator<PanoramaItems> {

        public int compare(PanoramaItems file1, PanoramaItems file2) {
            long tmp_file1 = "".equals(file1.getDateTime()) ? 0 : file1.getDateTime();
            long tmp_file2 = "".equals(file2.getDateTime()) ? 0 : file2.getDateTime();

            if (tmp_file1 > tmp_file2) {
                return 1;
            } else if (tmp_file1 < tmp_file2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * The same comparison as FileDateSort with the results swapped, giving newest first.
     */
    public class FileDateSortDesc implements Comparator<PanoramaItems> {

        public int compare(PanoramaItems file1, PanoramaItems file2) {

            long tmp_file1 = "".equals(file1.getDateTime()) ? 0 : file1.getDateTime();
            long tmp_file2 = "".equals(file2.getDateTime()) ? 0 : file2.getDateTime();

            if (tmp_file1 > tmp_file2) {
                return -1;
            } else if (tmp_file1 < tmp_file2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the live list itself, padding entries included, so callers see later sorts; it is
     * null until the loader has assigned it.
     */
    public ArrayList<PanoramaItems> getPath() {
        return mPanoramaItems;
    }
    /**
     * Replaces mPanoramaItems with sixteen test items named a to p, with timestamps from now down
     * to now minus 15, and stores each one through DataManager; no padding entries are added.
     */
    private void createFakePanoramaItem() {
        String aPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyy/MM/dd_HH:mm:ss");
        String bPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 1, "yyyy/MM/dd_HH:mm:ss");
        String cPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 2, "yyyy/MM/dd_HH:mm:ss");
        String dPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 3, "yyyy/MM/dd_HH:mm:ss");
        String ePanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 4, "yyyy/MM/dd_HH:mm:ss");
        String fPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 5, "yyyy/MM/dd_HH:mm:ss");
        String gPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 6, "yyyy/MM/dd_HH:mm:ss");
        String hPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 7, "yyyy/MM/dd_HH:mm:ss");
        String iPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 8, "yyyy/MM/dd_HH:mm:ss");
        String jPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 9, "yyyy/MM/dd_HH:mm:ss");
        String kPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 10, "yyyy/MM/dd_HH:mm:ss");
        String lPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 11, "yyyy/MM/dd_HH:mm:ss");
        String mPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 12, "yyyy/MM/dd_HH:mm:ss");
        String nPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 13, "yyyy/MM/dd_HH:mm:ss");
        String oPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 14, "yyyy/MM/dd_HH:mm:ss");
        String pPanoramaBeforeDate = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 15, "yyyy/MM/dd_HH:mm:ss");
        Utility.convertUnixTimeToString(Utility.getCurrentUnixTime() - 16, "yyyy/MM/dd_HH:mm:ss");
        PanoramaItems A = new PanoramaItems(Utility.getUUID(), "a", "/sdcard/worldcamIME/1.jpg",
                "/sdcard/worldcamIME/1t.jpg", Utility.getCurrentUnixTime(), Utility.getCurrentUnixTime(), aPanoramaBeforeDate);
        PanoramaItems B = new PanoramaItems(Utility.getUUID(), "b", "/sdcard/worldcamIME/2.jpg",
                "/sdcard/worldcamIME/2t.jpg", Utility.getCurrentUnixTime() - 1, Utility.getCurrentUnixTime() - 1, bPanoramaBeforeDate);
        PanoramaItems C = new PanoramaItems(Utility.getUUID(), "c", "/sdcard/worldcamIME/3.jpg",
                "/sdcard/worldcamIME/3t.jpg", Utility.getCurrentUnixTime() - 2, Utility.getCurrentUnixTime() - 2, cPanoramaBeforeDate);
        PanoramaItems D = new PanoramaItems(Utility.getUUID(), "d", "/sdcard/worldcamIME/4.jpg",
                "/sdcard/worldcamIME/4t.jpg", Utility.getCurrentUnixTime() - 3, Utility.getCurrentUnixTime() - 3, dPanoramaBeforeDate);
        PanoramaItems E = new PanoramaItems(Utility.getUUID(), "e", "/sdcard/worldcamIME/5.jpg",
                "/sdcard/worldcamIME/5t.jpg", Utility.getCurrentUnixTime() - 4, Utility.getCurrentUnixTime() - 4, ePanoramaBeforeDate);
        PanoramaItems F = new PanoramaItems(Utility.getUUID(), "f", "/sdcard/worldcamIME/6.jpg",
                "/sdcard/worldcamIME/6t.jpg", Utility.getCurrentUnixTime() - 5, Utility.getCurrentUnixTime() - 5, fPanoramaBeforeDate);
        PanoramaItems G = new PanoramaItems(Utility.getUUID(), "g", "/sdcard/worldcamIME/7.jpg",
                "/sdcard/worldcamIME/7t.jpg", Utility.getCurrentUnixTime() - 6, Utility.getCurrentUnixTime() - 6, gPanoramaBeforeDate);
        PanoramaItems H = new PanoramaItems(Utility.getUUID(), "h", "/sdcard/worldcamIME/8.jpg",
                "/sdcard/worldcamIME/8t.jpg", Utility.getCurrentUnixTime() - 7, Utility.getCurrentUnixTime() - 7, hPanoramaBeforeDate);
        PanoramaItems I = new PanoramaItems(Utility.getUUID(), "i", "/sdcard/worldcamIME/9.jpg",
                "/sdcard/worldcamIME/9t.jpg", Utility.getCurrentUnixTime() - 8, Utility.getCurrentUnixTime() - 8, iPanoramaBeforeDate);
        PanoramaItems J = new PanoramaItems(Utility.getUUID(), "j", "/sdcard/worldcamIME/10.jpg",
                "/sdcard/worldcamIME/10t.jpg", Utility.getCurrentUnixTime() - 9, Utility.getCurrentUnixTime() - 9, jPanoramaBeforeDate);
        PanoramaItems K = new PanoramaItems(Utility.getUUID(), "k", "/sdcard/worldcamIME/11.jpg",
                "/sdcard/worldcamIME/11t.jpg", Utility.getCurrentUnixTime() - 10, Utility.getCurrentUnixTime() - 10, kPanoramaBeforeDate);
        PanoramaItems L = new PanoramaItems(Utility.getUUID(), "l", "/sdcard/worldcamIME/12.jpg",
                "/sdcard/worldcamIME/12t.jpg", Utility.getCurrentUnixTime() - 11, Utility.getCurrentUnixTime() - 11, lPanoramaBeforeDate);
        PanoramaItems M = new PanoramaItems(Utility.getUUID(), "m", "/sdcard/worldcamIME/13.jpg",
                "/sdcard/worldcamIME/13t.jpg", Utility.getCurrentUnixTime() - 12, Utility.getCurrentUnixTime() - 12, mPanoramaBeforeDate);
        PanoramaItems N = new PanoramaItems(Utility.getUUID(), "n", "/sdcard/worldcamIME/14.jpg",
                "/sdcard/worldcamIME/14t.jpg", Utility.getCurrentUnixTime() - 13, Utility.getCurrentUnixTime() - 13, nPanoramaBeforeDate);
        PanoramaItems O = new PanoramaItems(Utility.getUUID(), "o", "/sdcard/worldcamIME/15.jpg",
                "/sdcard/worldcamIME/15t.jpg", Utility.getCurrentUnixTime() - 14, Utility.getCurrentUnixTime() - 14, oPanoramaBeforeDate);
        PanoramaItems P = new PanoramaItems(Utility.getUUID(), "p", "/sdcard/worldcamIME/16.jpg",
                "/sdcard/worldcamIME/16t.jpg", Utility.getCurrentUnixTime() - 15, Utility.getCurrentUnixTime() - 15, pPanoramaBeforeDate);

        mPanoramaItems = new ArrayList<>();
        mPanoramaItems.add(A);
        mPanoramaItems.add(B);
        mPanoramaItems.add(C);
        mPanoramaItems.add(D);
        mPanoramaItems.add(E);
        mPanoramaItems.add(F);
        mPanoramaItems.add(G);
        mPanoramaItems.add(H);
        mPanoramaItems.add(I);
        mPanoramaItems.add(J);
        mPanoramaItems.add(K);
        mPanoramaItems.add(L);
        mPanoramaItems.add(M);
        mPanoramaItems.add(N);
        mPanoramaItems.add(O);
        mPanoramaItems.add(P);

        for (int i = 0; i < mPanoramaItems.size(); i++) {
            PictureTable mPictureTable = new PictureTable(mPanoramaItems.get(i).getID(), mPanoramaItems.get(i).getImagePath(), mPanoramaItems.get(i).getThumbnailPath(),
                    mPanoramaItems.get(i).getName(), mPanoramaItems.get(i).getDate(), mPanoramaItems.get(i).getDateTime(), mPanoramaItems.get(i).getFixTime());
            mDataManager.addPicture(mPictureTable);
        }
    }

    /**
     * Returns the mode read from the launching intent in onCreate.
     */
    public int getPreviewMode() {
        return mPreviewMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("lynntest", "onActivityResult a");
        // Only RESULT_OK results are handled; any other result code is ignored.
        if (resultCode == RESULT_OK) {
            Log.v("lynntest", "onActivityResult bb");

            switch (requestCode) {
                case 5003:
                    Log.v("lynntest", "onActivityResult b");
                    if (data != null) {
                        Bundle mData = data.getExtras();
                        // A camera status of 0 makes the adapter reload through
                        // updateAllPicture(0).
                        int Result = mData.getInt("CAMERA_RESULT_STATUS");
                        if (Result == 0) {
                            Log.v("lynntest", "onActivityResult c");
                            mMainFragmentPagerAdapter.updateAllPicture(0);
                        }
                    }
                    break;
                // PAYPAL restarts MainPageActivity in a new task, clearing this one.
                case IntentDef.PAYPAL:
                    Intent intent = new Intent(this, MainPageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }

    /**
     * Handles the back key by mode, mirroring the back button: modes 0 and 5 first leave edit mode
     * and return false without finishing; mode 1 returns MATERIAL_RESULT_STATUS 1; mode 4 returns
     * it only while editing. Every other path reaches finish(), without a result if none was set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            switch (mPreviewMode) {
                case 0:
                    if (mIsEdited) {
                        mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                        mIsEdited = false;
                        mMainFragmentPagerAdapter.mainPressOnKeyDown(mAdapterPageIndex, mIsEdited);
                        setIconVisibleStatus(true);
                        return false;
                    }
                    break;

                case 1:
                    Bundle returnBundle_1 = new Bundle();
                    Intent returnIntent_1 = new Intent();
                    returnBundle_1.putInt("MATERIAL_RESULT_STATUS", 1);
                    returnIntent_1.putExtras(returnBundle_1);
                    setResult(RESULT_OK, returnIntent_1);
                    finish();
                    break;

                case 4:
                    if (mIsEdited) {
                        Bundle returnBundle_4 = new Bundle();
                        Intent returnIntent_4 = new Intent();
                        returnBundle_4.putInt("MATERIAL_RESULT_STATUS", 1);
                        returnIntent_4.putExtras(returnBundle_4);
                        setResult(RESULT_OK, returnIntent_4);
                        finish();
                    }
                    break;

                case 5:
                    if (mIsEdited) {
                        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                        mBackFL.setVisibility(View.GONE);
                        mDrawerFL.setVisibility(View.VISIBLE);
                        mDrawerFL.setEnabled(true);
                        mTitleTV.setText(getResources().getString(R.string.material_activity_title));
                        mIsEdited = false;
                        mMainFragmentPagerAdapter.mainPressOnKeyDown(mAdapterPageIndex, mIsEdited);
                        setIconVisibleStatus(true);
                        return false;
                    }
                    break;
            }
            finish();
            return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only when both readiness flags are true, then attaches the sliding tab strip to the
     * pager with a custom tab view and colors.
     */
    private void doAfterMainViewPagerReady() {
        if (mIsMainViewPagerViewReady && mIsMainViewPagerDataReady) {
            mSlidingTabLayout = (SlidingTabLayout) this.findViewById(R.id.slidingTab_Main);
            mSlidingTabLayout.setCustomTabView(R.layout.item_main_tab, R.id.imageView_Tab);
            mSlidingTabLayout.setViewPager(mMainViewPager);

            mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.transparent));
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.background_slidingtab_selectedindicator));
            mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.background_toolbar));
            mSlidingTabLayout.setOnPageChangeExtListener(new SlidingTabLayout.OnPageChangeExtListener() {

                @Override
                public void onPageScrolledExt(int newPostion) {

                }
            });
            // The tab strip is hidden when Define.mSupportAR is false or in mode 1, which leaves
            // the pager with no visible tabs.
            if (!(Define.mSupportAR) || mPreviewMode == 1) {
                mSlidingTabLayout.setVisibility(View.GONE);
            }
        }
    }
}
