/*
 * Shows the saved panoramas in a two-column sticky-header grid and lets the user preview, select,
 * share, delete, import and upload them, with behavior chosen by the mode read from the hosting
 * MaterialActivity. Tapping a cell either opens PreviewActivity or, in edit mode, toggles its
 * selection and numbers it in tap order; mainPressConfirm turns those numbers into an upload
 * order. Uploads run as static AsyncTasks on the serial executor: NewProject may first create a
 * project, then UploadProject sends each image and preview and registers the pano, and
 * showNetworkError ends the activity on failure. Inner tasks reload, delete, share and import
 * files and then reshape the item list, which, when not empty, ends in one or two filler items
 * named IS_FAKE_EMPTY_GAP_ITEM that taps and check-all skip; MaterialActivity.mIsEven records
 * which count is in place.
 */
package com.zenvetia.worldcam.fileManage.interfaces.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.fileManage.activities.PreviewActivity;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.fileManage.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.worldcam.fileManage.objects.PanoramaItems;
import com.zenvetia.worldcam.fileManage.objects.PictureTable;
import com.zenvetia.worldcam.fileManage.others.Utility;
import com.zenvetia.worldcam.fileManage.widget.StickyGridHeadersGridView;
import com.zenvetia.worldcam.fileManage.widget.StickyGridHeadersSimpleArrayAdapter;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;
import com.zenvetia.worldcam.retrofit.model.PanoModel;
import com.zenvetia.worldcam.retrofit.model.UpdatePanoModel;
import com.zenvetia.worldcam.retrofit.result.AddImageResult;
import com.zenvetia.worldcam.retrofit.result.AddPanoResult;
import com.zenvetia.worldcam.retrofit.result.NewProjectResult;
import com.zenvetia.worldcam.util.CommonUtility;
import com.zenvetia.worldcam.util.NetworkUtil;
import com.zenvetia.xmp.library.JpegGenerator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers itself as the grid's header click and long-click listener; both handlers do nothing,
 * and the long-click one returns false so the event is not consumed.
 */
public class PanoramaFragment extends Fragment implements StickyGridHeadersGridView.OnHeaderClickListener, StickyGridHeadersGridView.OnHeaderLongClickListener {
    // ui component
    private View mRootView;
    /**
     * Set in onAttach and used as the context by the fragment and every inner task, so it must
     * stay valid while those tasks run.
     */
    private Activity mActivity;
    /**
     * Item list returned by MaterialActivity.getPath(); the adapter is built over this reference,
     * and the reload and delete tasks clear and refill or trim it in place so notifyDataSetChanged
     * shows the new content.
     */
    private ArrayList<PanoramaItems> mPanoramaItems;
    /**
     * Raw-typed adapter created in init with the list, the header and cell layouts, mMode and the
     * screen width; null until onCreateView has run.
     */
    private StickyGridHeadersSimpleArrayAdapter mStickyGridHeadersSimpleArrayAdapter;
    private GridView mPanoramaGV;
    /**
     * Public floating buttons: one asks MaterialActivity to open the camera, the other opens the
     * image picker; both are hidden in modes 1 and 4.
     */
    public FloatingActionButton mFabMakePanorama;
    public FloatingActionButton mFabFileImportPanorama;
    /**
     * Share and delete bar, shown while editing in modes 0 and 5; the next field is the upload bar
     * used in modes 1 and 4.
     */
    private LinearLayout mBottomToolFL;
    private LinearLayout mBottomToolUploadLL;
    private FrameLayout mShareFF;
    private DataManager mDataManager;
    private FrameLayout mCameraFL;
    private FrameLayout mDeleteFF;
    /**
     * File path resolved from a MediaStore picker result and handed to copyImageAsyncTask.
     */
    private String mImportPicturePath;

    /**
     * Request code for the image picker; onActivityResult matches on it, while previews use the
     * literal 5001.
     */
    private final int KEY_SELECT_FILE = 624;

    //Mode
    private int mMode = 0;
    /**
     * Number of selected items and also the highest order number handed out; reset to 0 on
     * uncheck-all and when edit mode ends in modes 0 and 5.
     */
    private int mSelectCounter = 0;
    /**
     * Pixel width of the default display, passed to the adapter.
     */
    private int mWindowWidth;

    /**
     * Set only through the mainPress edit methods; while false, taps in modes 0 and 5 open a
     * preview and taps in modes 1 and 4 do nothing.
     */
    private boolean mIsEdited = false;
    /**
     * Mirrors the activity's check-all state; set by mainPressCheckAll or when a tap leaves every
     * real item selected, and cleared by the next tap that follows it.
     */
    private boolean mIsCheckAll = false;
    /**
     * True from launching a preview for an imported file until its 5001 result, which uses it to
     * decide between reloading and reopening the picker.
     */
    private boolean mIsImportFile = false;

    /**
     * Limits showTip to one run per fragment instance, on top of the stored tip flag.
     */
    private boolean isFirstTip = true;

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Slide-up animation built in setAnimation and reused for the bars in setEditMode.
     */
    private Animation mBottomShowAction = null;
    /**
     * One non-cancelable loading dialog shared by every inner task: each shows it in onPreExecute
     * unless already showing and dismisses it in onPostExecute.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Static flag set to true whenever UploadProject gets a successful pano response; the exit
     * buttons in showNetworkError report status 0 when it is set and 1 otherwise. Only set to true
     * within this class.
     */
    private static boolean oneSucc;


    public static synchronized PanoramaFragment newInstance() {
        return new PanoramaFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
        // The host must be a MaterialActivity, or the cast throws ClassCastException. The list and
        // mode are read here because init needs both to build the adapter and choose the toolbars.
        MaterialActivity materialActivity = (MaterialActivity) activity;
        mPanoramaItems = materialActivity.getPath();
        mMode = materialActivity.getPreviewMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onResume();
        // init must run before initClick, since initClick attaches listeners to the views init
        // looks up.
        mRootView = inflater.inflate(R.layout.fragment_material_panorama_holder, container, false);
        init();
        initClick();

        return mRootView;
    }

    private void init() {
        sharedPreferencesManager = new SharedPreferencesManager(mActivity);
        Display disp = mActivity.getWindowManager().getDefaultDisplay();
        mWindowWidth = disp.getWidth();  // 螢幕寬

        // Created once per fragment; the null check keeps the same dialog if the view is created
        // again.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(mActivity, R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }

        //DBManager
        mDataManager = DataManager.getInstance(mActivity);

        mCameraFL = (FrameLayout) mRootView.findViewById(R.id.frameLayout_tool_camera);
        mShareFF = (FrameLayout) mRootView.findViewById(R.id.frameLayout_share);
        mDeleteFF = (FrameLayout) mRootView.findViewById(R.id.frameLayout_delete);
        mBottomToolFL = (LinearLayout) mRootView.findViewById(R.id.linearlayout_tool_bottom);
        mBottomToolUploadLL = (LinearLayout) mRootView.findViewById(R.id.linearlayout_tool_bottom2);
        mPanoramaGV = (GridView) mRootView.findViewById(R.id.gridview_panorama);
        mFabMakePanorama = (FloatingActionButton) mRootView.findViewById(R.id.FloatingActionButton_CameraMakePanorama);
        mPanoramaGV.setNumColumns(2);
        mFabMakePanorama.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabMakePanorama.setImageResource(R.drawable.file_selector_fab_makepanorama);

        mFabFileImportPanorama = (FloatingActionButton) mRootView.findViewById(R.id.FloatingActionButton_FileImportPanorama);
        mFabFileImportPanorama.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabFileImportPanorama.setImageResource(R.drawable.file_manage_selector_fab_material);

        // PanoramaGV
        mStickyGridHeadersSimpleArrayAdapter = new StickyGridHeadersSimpleArrayAdapter<PanoramaItems>(getActivity().getApplicationContext(), mPanoramaItems, R.layout.header, R.layout.fragment_main_gridview_adapter, mMode, mWindowWidth);
        mPanoramaGV.setAdapter(mStickyGridHeadersSimpleArrayAdapter);
        mPanoramaGV.setSelection(0);

        ((StickyGridHeadersGridView) mPanoramaGV).setOnHeaderClickListener(this);
        ((StickyGridHeadersGridView) mPanoramaGV).setOnHeaderLongClickListener(this);

        setAnimation();

        // Modes 1 and 4 are the upload-selection modes: both FABs and the share and delete bar are
        // hidden and the upload bar is shown; other modes keep the layout defaults.
        switch (mMode) {
            case 1:
                mFabFileImportPanorama.setVisibility(View.GONE);
                mFabMakePanorama.setVisibility(View.GONE);
                mBottomToolFL.setVisibility(View.GONE);
                mBottomToolUploadLL.setVisibility(View.VISIBLE);
                break;
            case 4:

                mFabFileImportPanorama.setVisibility(View.GONE);
                mFabMakePanorama.setVisibility(View.GONE);
                mBottomToolFL.setVisibility(View.GONE);
                mBottomToolUploadLL.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void showTip() {
        // Shown only while the stored tip flag is false and this fragment has not shown it yet;
        // isFirstTip is cleared at once so a second call during the 50 ms wait queues nothing.
        if (!sharedPreferencesManager.GetTip() && isFirstTip) {
            isFirstTip = false;
            final Handler handler = new Handler();
            // The tips are built 50 ms later on the calling thread's looper; callers reach this
            // from mainPressCheckAll on the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the tip window reports click_tips, the upload bar is clicked, which
                    // runs mainPressConfirm, and the tip is stored as seen; from then on mode 4
                    // uploads into the current project instead of creating a sample project first.
                    TipsManager tipsManager = new TipsManager(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case R.id.click_tips:
                                    mBottomToolUploadLL.performClick();
                                    sharedPreferencesManager.SetTip(true);
                                    break;
                            }
                            super.handleMessage(msg);
                        }
                    });
                    // Parallel arrays with one entry per tip window: index i picks the title,
                    // description and target view id, so all three must have the length of titles,
                    // which bounds the loop.
                    String[] titles = {
                            ""
                    };
                    String[] descriptions = {
                            "上傳已選取的3個全景圖"
                    };
                    int[] target = {
                            R.id.linearlayout_tool_bottom2
                    };
                    for (int i = 0; i < titles.length; i++) {
                        TipsWindow tipsWindow = new TipsWindow(mActivity);
                        tipsWindow.setTitle(titles[i]);
                        tipsWindow.setDescription(descriptions[i]);
                        tipsWindow.setMainTarget(new ViewTarget(target[i], mActivity));
                        tipsWindow.setMainTargetVisible(true);
                        tipsWindow.setButtonDismiss(true);
                        tipsWindow.setDrawType(FocusRegionType.CIRCLE);

                        tipsManager.add(tipsWindow);
                    }
                    tipsManager.play();
                }
            }, 50);
        }
    }

    private void initClick() {
        // Both branches call mainPressConfirm, so the stored tip flag does not change what a tap
        // on the upload bar does.
        mBottomToolUploadLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sharedPreferencesManager.GetTip()) {
                    mainPressConfirm();
                } else {
                    mainPressConfirm();
                }
            }
        });
        // Posts press_camera to MaterialActivity's static handler; the activity acts on it.
        mFabMakePanorama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go to camera
                MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.press_camera);
            }
        });

        mFabFileImportPanorama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentSelectFile();
            }
        });

        mShareFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs at least one selected item; with none a toast is shown and no task
                // starts. XMP checks and the share intent are done by CheckXMPAsyncTask.
                boolean select = false;
                for (int i = 0; i < mPanoramaItems.size(); i++) {
                    if (mPanoramaItems.get(i).getClicked()) {
                        select = true;
                        break;
                    }
                }
                if (!select) {
                    Toast.makeText(mActivity, getString(R.string.Com_please_select_file), Toast.LENGTH_SHORT).show();
                    return;
                }

                new CheckXMPAsyncTask().execute();
            }
        });

        mDeleteFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same selection check as share, but a confirmation dialog stands between the tap
                // and DeleteImageAsyncTask.
                boolean select = false;
                for (int i = 0; i < mPanoramaItems.size(); i++) {
                    if (mPanoramaItems.get(i).getClicked()) {
                        select = true;
                        break;
                    }
                }
                if (select) {
                    deleteDialog();
                } else {
                    Toast.makeText(mActivity, getString(R.string.Com_please_select_file), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mPanoramaGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Modes 0 and 5 share one branch, mode 1 is single-select and mode 4 is numbered
                // multi-select without preview; any other mode ignores taps.
                switch (mMode) {
                    case 0:
                    case 5: {
                        if (mIsEdited) {
                            // Filler cells carry this name and are never selectable or
                            // previewable.
                            if (!mPanoramaItems.get(i).getName().equals("IS_FAKE_EMPTY_GAP_ITEM")) {
                                // Selecting gives the next order number; deselecting frees a
                                // number and shifts later ones down. With A=1, B=2, C=3,
                                // deselecting B sets B to 0, C to 2 and mSelectCounter to 2, so
                                // numbers stay gapless.
                                if (!mPanoramaItems.get(i).getClicked()) {

                                    mSelectCounter++;
                                    mPanoramaItems.get(i).setCounter(mSelectCounter);
                                } else {

                                    mSelectCounter--;
                                    int num = mPanoramaItems.get(i).getCounter();
                                    mPanoramaItems.get(i).setCounter(0);
                                    for (int k = 0; k < mPanoramaItems.size(); k++) {
                                        if (mPanoramaItems.get(k).getCounter() > num)
                                            mPanoramaItems.get(k).setCounter(mPanoramaItems.get(k).getCounter() - 1);
                                    }
                                }
                                mPanoramaItems.get(i).setClicked(!mPanoramaItems.get(i).getClicked());

                                // When check-all is off, a tap that leaves every real item
                                // selected turns it on and tells the activity; when it is on, any
                                // tap turns it off, since a tap can only deselect then.
                                if (!mIsCheckAll) {
                                    boolean flag = true;
                                    int length = mPanoramaItems.size();
                                    // The scan excludes trailing fillers: one when mIsEven, two
                                    // otherwise. A list of three real items plus two fillers has
                                    // size 5 and scans indexes 0 to 2.
                                    if (MaterialActivity.mIsEven) length--;
                                    else length = length - 2;
                                    for (int ind = 0; ind < length; ind++) {
                                        if (!mPanoramaItems.get(ind).getClicked()) {
                                            flag = false;
                                            break;
                                        }
                                    }
                                    if (flag) {
                                        mIsCheckAll = flag;
                                        MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.active_checkall);
                                    }
                                } else {
                                    mIsCheckAll = false;
                                    MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.cancel_checkall);
                                }
                                // The grid redraws the new numbers and the activity title gets
                                // mSelectCounter.
                                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                                updateMaterialActivityTitle();
                            }
                        } else {
                            if (!mPanoramaItems.get(i).getName().equals("IS_FAKE_EMPTY_GAP_ITEM")) {
                                // Preview opens only for an item with a non-empty image path;
                                // otherwise an error toast is shown.
                                if (!mPanoramaItems.get(i).getImagePath().equals("") && !mPanoramaItems.get(i).getImagePath().isEmpty()) {
                                    if (mMode == 0 || mMode == 5) {


                                        //Launch SDK UI(!!!!!需要帶入SDKConfig及回傳的Intent)
                                        PanoramicConfig panoramicConfig = new PanoramicConfig(mPanoramaItems.get(i).getImagePath());
                                        // All three PanoramicConfig modes are 0 for viewing an
                                        // existing item.
                                        panoramicConfig.setSelectMode(0);
                                        panoramicConfig.setPreviewMode(0);
                                        panoramicConfig.setMotionMode(0);

                                        // The bundle identifies the saved item for PreviewActivity
                                        // with MODE 0, while imports send MODE 3; the result
                                        // returns to onActivityResult under request code 5001.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ID", mPanoramaItems.get(i).getID());
                                        bundle.putString("Date", mPanoramaItems.get(i).getDate());
                                        bundle.putString("Name", mPanoramaItems.get(i).getName());
                                        bundle.putString("ThumbnailSavePath", mPanoramaItems.get(i).getThumbnailPath());
                                        bundle.putInt("MODE", 0);

                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        intent.putExtra("configBundle", panoramicConfig);
                                        intent.setClass(mActivity, PreviewActivity.class);
                                        startActivityForResult(intent, 5001);
                                    }
                                } else {
                                    Toast.makeText(mActivity, getResources().getString(R.string.Com_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    break;
                    case 1: {
                        if (mIsEdited) {
                            if (!mPanoramaItems.get(i).getName().equals("IS_FAKE_EMPTY_GAP_ITEM")) {
                                // only one item can be selected in this mode
                                for (int k = 0; k < mPanoramaItems.size(); k++) {
                                    mPanoramaItems.get(k).setCounter(0);
                                    mPanoramaItems.get(k).setClicked(false);
                                }
                                // After the reset every item is unclicked, so the toggle always
                                // sets this item to clicked; tapping the selected item again keeps
                                // it selected with counter 1. mSelectCounter and the title are not
                                // touched in this mode.
                                mPanoramaItems.get(i).setCounter(1);
                                mPanoramaItems.get(i).setClicked(!mPanoramaItems.get(i).getClicked());
                                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    case 4: {
                        if (mIsEdited) {
                            if (!mPanoramaItems.get(i).getName().equals("IS_FAKE_EMPTY_GAP_ITEM")) {
                                // Same numbering and check-all logic as the mode 0 and 5 edit
                                // branch.
                                if (!mPanoramaItems.get(i).getClicked()) {

                                    mSelectCounter++;
                                    mPanoramaItems.get(i).setCounter(mSelectCounter);
                                } else {

                                    mSelectCounter--;
                                    int num = mPanoramaItems.get(i).getCounter();
                                    mPanoramaItems.get(i).setCounter(0);
                                    for (int k = 0; k < mPanoramaItems.size(); k++) {
                                        if (mPanoramaItems.get(k).getCounter() > num)
                                            mPanoramaItems.get(k).setCounter(mPanoramaItems.get(k).getCounter() - 1);
                                    }
                                }
                                mPanoramaItems.get(i).setClicked(!mPanoramaItems.get(i).getClicked());

                                if (!mIsCheckAll) {
                                    boolean flag = true;
                                    int length = mPanoramaItems.size();
                                    if (MaterialActivity.mIsEven) length--;
                                    else length = length - 2;
                                    for (int ind = 0; ind < length; ind++) {
                                        if (!mPanoramaItems.get(ind).getClicked()) {
                                            flag = false;
                                            break;
                                        }
                                    }
                                    if (flag) {
                                        mIsCheckAll = flag;
                                        MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.active_checkall);
                                    }
                                } else {
                                    mIsCheckAll = false;
                                    MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.cancel_checkall);
                                }
                                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                                updateMaterialActivityTitle();
                            }
                        }
                    }
                    break;
                }
            }
        });

    }

    private void intentSelectFile() {
        // Picks one image from external MediaStore images; the result comes back with
        // KEY_SELECT_FILE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, KEY_SELECT_FILE);
    }

    private void deleteDialog() {
        // Delete starts DeleteImageAsyncTask and then closes the dialog through
        // CommonUtility.dismiss; cancel only closes it.
        CommonUtility.showAlertDialog(mActivity, mActivity.getString(R.string.Com_delete_panorama), mActivity.getString(R.string.Com_delete),
                mActivity.getString(R.string.Com_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DeleteImageAsyncTask().execute();
                        CommonUtility.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtility.dismiss();
                    }
                });
    }

    private void setAnimation() {
        // Moves from one full own height below to the final position, so a view slides up into
        // place over 500 ms.
        mBottomShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mBottomShowAction.setDuration(500);
    }

    public void notifyData() {
        // The adapter exists only after onCreateView, so the activity may call this earlier
        // without effect.
        if (mStickyGridHeadersSimpleArrayAdapter != null) {
            mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
        }
    }

    public void mainPressConfirm() {
        // Mode 1 uploads the first clicked item, the only one that can be clicked there, with
        // isUpdte true, so it updates the scene named by updatesceneid in Global.WebViewURL.
        // Without a network connection nothing happens and no message is shown.
        if (mMode == 1) {

            int position = -1;
            for (int i = 0; i < mPanoramaItems.size(); i++) {
                if (mPanoramaItems.get(i).getClicked()) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {

                if (NetworkUtil.isConnected(mActivity)) {
                    String[] name = new String[1];
                    String[] tempPath = new String[1];
                    String[] ThumbnailPath = new String[1];
                    name[0] = mPanoramaItems.get(position).getName();
                    tempPath[0] = mPanoramaItems.get(position).getImagePath();
                    ThumbnailPath[0] = mPanoramaItems.get(position).getThumbnailPath();
                    Log.v("UploadDebug", name[0] + " " + tempPath[0] + " " + ThumbnailPath[0]);

                    UploadProject uploadProject = new UploadProject(mActivity, true, 0);
                    uploadProject.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, tempPath, ThumbnailPath, name);
                }
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.Com_please_select_file), Toast.LENGTH_SHORT).show();
            }
        } else if (mMode == 4) {
            // Mode 4 collects the selected items and sorts them by counter, so uploads follow tap
            // order: items tapped as 2, 3 and 1 are sent as 1, 2, 3.
            if (mSelectCounter != 0) {

                ArrayList<PanoramaItems> panoramaselected = new ArrayList<>();
                for (int j = 0; j < mPanoramaItems.size(); j++) {
                    if (mPanoramaItems.get(j).getClicked()) {
                        panoramaselected.add(mPanoramaItems.get(j));
                    }
                }
                Collections.sort(panoramaselected, new FileCountSort());

                String[] name = new String[panoramaselected.size()];
                String[] tempPath = new String[panoramaselected.size()];
                String[] ThumbnailPath = new String[panoramaselected.size()];
                for (int i = 0; i < panoramaselected.size(); i++) {
                    name[i] = panoramaselected.get(i).getName();
                    tempPath[i] = panoramaselected.get(i).getImagePath();
                    ThumbnailPath[i] = panoramaselected.get(i).getThumbnailPath();
                }
                // With the tip not yet stored, a new project is created first and the upload goes
                // into it; otherwise the upload goes to the projectid already in
                // Global.WebViewURL. Either way nothing starts without a network connection.
                boolean hadTip = new SharedPreferencesManager(mActivity).GetTip();
                if (!hadTip) {
                    if (NetworkUtil.isConnected(mActivity)) {
                        final NewProject newProject = new NewProject(mActivity, tempPath, ThumbnailPath, name);
                        // The six strings are NewProject's params: the title "sample", null, the
                        // commit flag as text, then three nulls, matching NewProjectModel's
                        // argument order in doInBackground.
                        newProject.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "sample", null, "false", null, null, null);
                    }

                } else {
                    if (NetworkUtil.isConnected(mActivity)) {
                        UploadProject uploadProject = new UploadProject(mActivity, false, 0);
                        uploadProject.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, tempPath, ThumbnailPath, name);
                    }
                }
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.Com_please_select_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void mainPressCheckAll(boolean isCheckAll) {
        // The flag is stored even when not editing, but the items change only in edit mode.
        mIsCheckAll = isCheckAll;
        if (mIsEdited == true) {
            if (mIsCheckAll) {
                int length = mPanoramaItems.size();
                if (MaterialActivity.mIsEven) length--;
                else length = length - 2;
                // Only unnumbered items get new numbers, in list order, so earlier taps keep
                // theirs: with B=1 and A, C unnumbered, check-all gives A=2, B=1, C=3.
                for (int i = 0; i < length; i++) {
                    if (mPanoramaItems.get(i).getCounter() == 0) {
                        mSelectCounter++;
                        mPanoramaItems.get(i).setCounter(mSelectCounter);
                    }
                    mPanoramaItems.get(i).setClicked(true);
                }
            } else {

                // Uncheck-all clears every real item's number and selection and resets the counter
                // to 0.
                mSelectCounter = 0;
                int length = mPanoramaItems.size();
                if (MaterialActivity.mIsEven) length--;
                else length = length - 2;
                for (int i = 0; i < length; i++) {
                    mPanoramaItems.get(i).setCounter(mSelectCounter);
                    mPanoramaItems.get(i).setClicked(false);
                }
            }
            mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
            updateMaterialActivityTitle();

            // The first check-all in edit mode opens the upload tip while the stored flag is still
            // false.
            if (sharedPreferencesManager.GetTip() == false && isFirstTip) {
                showTip();
            }
        }
    }

    private void updateMaterialActivityTitle() {
        // Sends update_title with the selected count in arg1 for the activity to show.
        Message msg = new Message();
        msg.what = R.id.update_title;
        msg.arg1 = mSelectCounter;
        MaterialActivity.mMaterialActivityHandler.sendMessage(msg);
    }

    /**
     * This and the next two entry points do the same thing: store the edit flag and apply
     * setEditMode.
     */
    public void mainPressOnKeyDown(boolean isEdited) {
        mIsEdited = isEdited;
        setEditMode();
    }

    public void mainPressPrevious(boolean isEdited) {
        mIsEdited = isEdited;
        setEditMode();
    }

    public void mainPressEdit(boolean isEdited) {
        mIsEdited = isEdited;
        setEditMode();
    }

    /**
     * Reloads the grid from the database in the background.
     */
    public void updateAllPicture() {
        new getImageAsyncTask().execute();
    }

    private void setEditMode() {
        switch (mMode) {
            // Mode 1 shows the upload bar and hides the camera area whatever mIsEdited is; only
            // the adapter receives the flag.
            case 1: {
                mCameraFL.setVisibility(View.INVISIBLE);

                mBottomToolFL.startAnimation(mBottomShowAction);
                mBottomToolFL.setVisibility(View.GONE);

                mBottomToolUploadLL.startAnimation(mBottomShowAction);
                mBottomToolUploadLL.setVisibility(View.VISIBLE);

                mStickyGridHeadersSimpleArrayAdapter.intoEditMode(mIsEdited);
                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
            }
            break;
            case 5:
            // Editing in modes 0 and 5 swaps the camera area for the share and delete bar; leaving
            // edit swaps them back.
            case 0: {
                if (mIsEdited) {
                    mCameraFL.setVisibility(View.INVISIBLE);

                    mBottomToolFL.startAnimation(mBottomShowAction);
                    mBottomToolFL.setVisibility(View.VISIBLE);
                } else {
                    mBottomToolFL.setVisibility(View.INVISIBLE);

                    mCameraFL.startAnimation(mBottomShowAction);
                    mCameraFL.setVisibility(View.VISIBLE);
                }
                // Leaving edit mode clears every selection and number, fillers included.
                if (!mIsEdited) {
                    mSelectCounter = 0;

                    for (int i = 0; i < mPanoramaItems.size(); i++) {

                        mPanoramaItems.get(i).setCounter(mSelectCounter);
                        mPanoramaItems.get(i).setClicked(false);
                    }
                }
                mStickyGridHeadersSimpleArrayAdapter.intoEditMode(mIsEdited);
                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
            }
            break;
            // Other modes, such as 4, only pass the edit flag to the adapter.
            default:
                mStickyGridHeadersSimpleArrayAdapter.intoEditMode(mIsEdited);
                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onHeaderClick(AdapterView<?> adapterView, View view, long id) {
    }

    @Override
    public boolean onHeaderLongClick(AdapterView<?> adapterView, View view, long id) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static so it keeps no fragment reference; the activity is reached through a WeakReference.
     * doInBackground returns 0 when the loop finishes, 2 when an image upload is rejected and -1
     * on an IOException, and onPostExecute turns these into a finish or an error dialog.
     */
    private static class UploadProject extends AsyncTask<String[], Integer, Integer> {
        /**
         * Last image-upload response, kept so onPostExecute can read its HTTP code when status is
         * 2.
         */
        private Response<AddImageResult> resultResponse;
        private String[] panoImageArray;
        private String[] previewImageArray;
        private String[] nameArray;
        /**
         * Last pano registration response; onPostExecute judges the whole run by this one.
         */
        private Response<AddPanoResult> panoResultResponse;
        private final WeakReference<Activity> weakActivity;
        private ProgressDialog progressDialog;
        private SharedPreferencesManager sharedPreferencesManager;
        /**
         * Chooses UpdatePano over Pano and is also passed to showNetworkError, so update uploads
         * offer the subscribe button on failure.
         */
        private boolean isUpdte;//TRUE: updatepano , false pano
        /**
         * Index of the first item to upload; callers pass 0, and it is incremented after each
         * successful registration.
         */
        private int now;

        UploadProject(Activity context, boolean IsUpdte, int now) {
            weakActivity = new WeakReference<>(context);
            this.isUpdte = IsUpdte;
            this.now = now;
        }


        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the upload; a horizontal dialog whose message and
            // progress onProgressUpdate replaces.
            progressDialog = new ProgressDialog(weakActivity.get());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("上傳中");
            progressDialog.show();
            sharedPreferencesManager = new SharedPreferencesManager(weakActivity.get());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String[]... params) {
            // params holds three arrays of equal length aligned by index: full images, previews
            // and display names.
            panoImageArray = params[0];
            previewImageArray = params[1];
            nameArray = params[2];

            // Each item reports progress 0, 33 after the image, 66 after the preview and 100 after
            // registration.
            for (int i = now; i < params[0].length; i++) {
                publishProgress(i, params[0].length, 0);
                File mFile = new File(params[0][i]);
                // Each file is sent as a multipart "image" part plus a plain-text part with its
                // file name, with the language code and stored token.
                RequestBody mRequestFile = RequestBody.create(MediaType.parse("image/jpeg"), mFile);
                MultipartBody.Part mMultipartBody = MultipartBody.Part.createFormData("image", mFile.getName(), mRequestFile);
                RequestBody imageName = RequestBody.create(MediaType.parse("text/plain"), mFile.getName());
                Call<AddImageResult> call = RestfulClient.GetImage().image(weakActivity.get().getString(R.string.lang_code), sharedPreferencesManager.GetToken(), mMultipartBody, imageName);
                try {
                    resultResponse = call.execute();
                } catch (IOException e) {
                    return -1;
                }
                // A non-2xx image upload stops the whole loop with status 2; items already
                // registered stay registered.
                if (!resultResponse.isSuccessful()) return 2;
                publishProgress(i, params[0].length, 1 * 33);

                // The server's file id for the full image, later paired with the preview's id in
                // the pano call.
                String imageFileID = resultResponse.body().getData().getFileId();

                mFile = new File(params[1][i]);
                mRequestFile = RequestBody.create(MediaType.parse("image/jpeg"), mFile);
                mMultipartBody = MultipartBody.Part.createFormData("image", mFile.getName(), mRequestFile);
                imageName = RequestBody.create(MediaType.parse("text/plain"), mFile.getName());
                call = RestfulClient.GetImage().image(weakActivity.get().getString(R.string.lang_code), sharedPreferencesManager.GetToken(), mMultipartBody, imageName);
                try {
                    resultResponse = call.execute();
                } catch (IOException e) {
                    return -1;
                }
                if (!resultResponse.isSuccessful()) return 2;
                publishProgress(i, params[0].length, 2 * 33);

                String previewImageFileID = resultResponse.body().getData().getFileId();
                // projectid and updatesceneid are read from Global.WebViewURL at call time;
                // NewProject sets that URL before starting this task, and the other callers rely
                // on it being set already.
                if (isUpdte) {//TRUE: updatepano
                    Call<AddPanoResult> call2 = RestfulClient.GetProject().UpdatePano(weakActivity.get().getString(R.string.lang_code), Uri.parse(Global.WebViewURL).getQueryParameter("projectid"), Uri.parse(Global.WebViewURL).getQueryParameter("updatesceneid"), sharedPreferencesManager.GetToken(), new UpdatePanoModel(imageFileID, previewImageFileID));
                    try {
                        panoResultResponse = call2.execute();
                    } catch (IOException e) {
                        return -1;
                    }
                } else { //false：pano
                    // A new pano gets the display name at the same index as its files.
                    Call<AddPanoResult> call2 = RestfulClient.GetProject().Pano(weakActivity.get().getString(R.string.lang_code), Uri.parse(Global.WebViewURL).getQueryParameter("projectid"), sharedPreferencesManager.GetToken(), new PanoModel(params[2][i], imageFileID, previewImageFileID));
                    try {
                        panoResultResponse = call2.execute();
                    } catch (IOException e) {
                        return -1;
                    }
                }

                // A rejected registration does not stop the loop; a successful one records the
                // server id in Global.nowId and sets oneSucc.
                if (panoResultResponse.isSuccessful()) {
                    now++;
                    Global.nowId = panoResultResponse.body().getData().getId();
                    oneSucc = true;
                }
                publishProgress(i, params[0].length, 100);
            }
            // Final progress shows all items done, such as 3/3 at 100 for three items.
            publishProgress(params[0].length, params[0].length, 100);
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //values[0]: nowindex , values[1]: max , values[2] : percent
            progressDialog.setMessage("上傳中(" + values[0] + "/" + values[1] + ")");
            // values[0] is zero-based, so with three items the dialog reads 0/3 during the first
            // item and 3/3 only after the final publish; values[2] is the current item's percent.
            progressDialog.setProgress(values[2]);
        }


        @Override
        protected void onPostExecute(Integer status) {
            Activity activity = weakActivity.get();
            // UI work is skipped if the activity has been collected or is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Checked in order: a rejected image upload, then a network exception, then the last
            // pano response, then that response's error code.
            if (status == 2) {
                showNetworkError(activity, NetworkUtil.checkNetworkError(activity, resultResponse.code(), false), isUpdte);
            } else if (status == -1) {
                showNetworkError(activity, activity.getResources().getString(R.string.Com_time_exceed), isUpdte);
            } else if (!panoResultResponse.isSuccessful()) {
                // The loop goes on past a rejected pano, so the last one can be a failing response
                // without a body.
                showNetworkError(activity, NetworkUtil.checkNetworkError(activity, panoResultResponse.code(), false), isUpdte);
            } else {
                // Only an error code of exactly "0" counts as success. On success the activity
                // finishes with MATERIAL_RESULT_STATUS 0.
                if (panoResultResponse.body().getError_code().equals("0")) {
                    Global.nowId = panoResultResponse.body().getData().getId();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();
                    bundle.putInt("MATERIAL_RESULT_STATUS", 0);
                    intent.putExtras(bundle);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                } else {
                    // A 2xx response with an error code other than "0" shows the server's message
                    // and a dialog with a fixed failure text.
                    Toast.makeText(activity, panoResultResponse.body().getMessage(), Toast.LENGTH_LONG).show();
                    showNetworkError(activity, "全景圖新增失敗", isUpdte);
                }
            }
        }
    }

    /**
     * The context must be an Activity, because both exit handlers cast it to finish it. With
     * isBuyOrOpen true the dialog offers subscribe and exit, otherwise exit only.
     */
    private static void showNetworkError(Context context, String message, boolean isBuyOrOpen) {
        if (isBuyOrOpen) {
            CommonUtility.showAlertDialog(context, message, context.getString(R.string.Com_subscribe),
                    context.getString(R.string.Com_exit), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtility.dismiss();
                            // Subscribe sets the Global payment and exit flags and builds the
                            // pricing URL from the language code and the stored token minus its
                            // first seven characters; the web view is started from the activity,
                            // so its PAYPAL result goes to the activity.
                            Global.Payment = true;
                            SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(context);
                            Global.WebViewURL = Global.baseUrl + context.getResources().getString(R.string.lang_code) + "/MobilePricing?jwt_token=" + sharedPreferencesManager.GetToken().substring(7);
                            Global.ShowExit = true;
                            Intent intent = new Intent(context, SampleWebViewActivity.class);
                            ((Activity) context).startActivityForResult(intent, IntentDef.PAYPAL);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtility.dismiss();
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent();
                            // Exit reports status 0 if any pano succeeded so far, else 1, and
                            // finishes with RESULT_OK either way.
                            int resultStatus;
                            if (oneSucc == true) {
                                resultStatus = 0;
                            } else {
                                resultStatus = 1;
                            }
                            bundle.putInt("MATERIAL_RESULT_STATUS", resultStatus);
                            intent.putExtras(bundle);
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    });
        } else {
            CommonUtility.showAlertDialog(context, message, context.getString(R.string.Com_exit),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtility.dismiss();
                            Bundle bundle = new Bundle();
                            Intent intent = new Intent();
                            // Same exit result as the two-button dialog.
                            int resultStatus;
                            if (oneSucc == true) {
                                resultStatus = 0;
                            } else {
                                resultStatus = 1;
                            }
                            bundle.putInt("MATERIAL_RESULT_STATUS", resultStatus);
                            intent.putExtras(bundle);
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    });
        }
    }

    /**
     * Creates a project on the server and, on success, points Global.WebViewURL at it and chains
     * an UploadProject with the three arrays given to the constructor. Static, with the activity
     * held weakly.
     */
    private static class NewProject extends AsyncTask<String, Void, Integer> {
        private Response<NewProjectResult> resultResponse;
        private final WeakReference<Activity> weakActivity;
        private SharedPreferencesManager sharedPreferencesManager;
        private String[] tempPath;
        private String[] ThumbnailPath;
        private String[] name;

        NewProject(Activity context, String[] tempPath, String[] ThumbnailPath, String[] name) {
            weakActivity = new WeakReference<>(context);
            this.tempPath = tempPath;
            this.ThumbnailPath = ThumbnailPath;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            sharedPreferencesManager = new SharedPreferencesManager(weakActivity.get());
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            boolean isCommit = false;
            // Only the exact text "true" commits; mainPressConfirm passes "false".
            isCommit = params[2].equals("true");
            Call<NewProjectResult> call = RestfulClient.GetProject().NewProject(weakActivity.get().getString(R.string.lang_code), sharedPreferencesManager.GetToken(), new NewProjectModel(params[0], params[1], isCommit, null, params[3], params[4], params[5]));
            try {
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }
            // Any completed call returns 1; onPostExecute then checks the HTTP status and the
            // error code.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer status) {
            Activity activity = weakActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (status == -1) {
                // A network exception shows the timeout message with only the exit button.
                showNetworkError(activity, activity.getResources().getString(R.string.Com_time_exceed), false);
            } else if (resultResponse.isSuccessful()) {
                if (resultResponse.body().getError_code().equals("0")) {
                    // On error code "0" the coordinates are reset to -1.0 and the editor URL is
                    // built with the new project id; this must happen before UploadProject starts,
                    // since that task reads projectid from the URL.
                    Global.Latitude = -1.0;
                    Global.Longitude = -1.0;
                    Global.WebViewURL = Global.baseUrl + "editor/panoeditormobile.html?projectid=" + resultResponse.body().getData().getId() + "&jwt_token=" + sharedPreferencesManager.GetToken().substring(7) + "&lang=" + weakActivity.get().getString(R.string.lang_code);
                    Global.ShowExit = false;
                    // isUpdte false, so each item is added as a new pano.
                    UploadProject uploadProject = new UploadProject(activity, false, 0);
                    uploadProject.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, tempPath, ThumbnailPath, name);
                } else {
                    // A user status of "3" adds the subscribe button to the error dialog.
                    if (sharedPreferencesManager.GetUserStatus().equals("3")) {
                        showNetworkError(activity, resultResponse.body().getMessage(), true);
                    } else {

                        showNetworkError(activity, resultResponse.body().getMessage(), false);
                    }
                }
            } else {
                // A non-2xx response shows the message NetworkUtil derives from the HTTP code.
                showNetworkError(activity, NetworkUtil.checkNetworkError(activity, resultResponse.code(), false), false);
            }
        }
    }

    /**
     * Rebuilds the list from the database ordered by CreateTime, formats each creation time as a
     * yyyy-MM-dd date string, then appends the markers. The list is built in the background and
     * copied into the grid's list in onPostExecute, where the adapter is notified.
     */
    class getImageAsyncTask extends AsyncTask<Void, Integer, String> {
        // Hides the fragment's list on purpose: doInBackground fills this one, off the grid.
        private ArrayList<PanoramaItems> mPanoramaItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Shares the fragment's loading dialog, dismissed in onPostExecute.
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            int i = 0;
            ArrayList<PictureTable> pictureTables = new ArrayList<>();
            // Fills pictureTables from the database ordered by the CreateTime column.
            mDataManager.getAllPicture(pictureTables, "CreateTime");
            mPanoramaItems.clear();
            for (i = 0; i < pictureTables.size(); i++) {
                // The date string is what headers and the trailing-group count below compare.
                String dateTime = Utility.convertUnixTimeToString(pictureTables.get(i).mCreateTime, "yyyy-MM-dd");
                PanoramaItems panoramaItems = new PanoramaItems(pictureTables.get(i).mPictureID, pictureTables.get(i).mPictureName,
                        pictureTables.get(i).mPicturePath, pictureTables.get(i).mThumbnailPicturePath, pictureTables.get(i).mCreateTime, pictureTables.get(i).mFixTime, dateTime);
                mPanoramaItems.add(panoramaItems);
            }
            // nothing to pad when there are no pictures
            if (mPanoramaItems.isEmpty()) {
                return "ok";
            }
            // Counts the items at the end sharing the last item's date. With dates d1, d2, d2 the
            // count is 2, so mIsEven is true and one filler is added; with d1, d1, d2 the count is
            // 1, so two are added.
            String date = mPanoramaItems.get(mPanoramaItems.size() - 1).getDate();
            int counter = 0;
            for (int j = mPanoramaItems.size() - 1; j >= 0; j--) {
                if (mPanoramaItems.get(j).getDate().equals(date)) {
                    counter++;
                } else break;
            }
            if (counter % 2 == 0) {
                MaterialActivity.mIsEven = true;
            } else {
                MaterialActivity.mIsEven = false;
            }

            // The filler copies the last real item's id, paths, times and date, changing only its
            // name; in the odd case the same object is added twice.
            PanoramaItems mFakeemptyItems = new PanoramaItems(mPanoramaItems.get(mPanoramaItems.size() - 1).getID(),
                    "IS_FAKE_EMPTY_GAP_ITEM", mPanoramaItems.get(mPanoramaItems.size() - 1).getImagePath(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getThumbnailPath(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getDateTime(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getFixTime(),
                    mPanoramaItems.get(mPanoramaItems.size() - 1).getDate());
            mPanoramaItems.add(mFakeemptyItems);
            if (!MaterialActivity.mIsEven) {
                mPanoramaItems.add(mFakeemptyItems);
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment's list is replaced only here, on the main thread, so the adapter never
            // sees a half-built list.
            if (result.equals("ok")) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                PanoramaFragment.this.mPanoramaItems.clear();
                PanoramaFragment.this.mPanoramaItems.addAll(mPanoramaItems);
                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    class DeleteImageAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Removes each selected item's record and files; the list itself is changed only in
            // onPostExecute.
            for (int i = mPanoramaItems.size() - 1; i >= 0; i--) {
                if (mPanoramaItems.get(i).getClicked()) {
                    // Each selected item is removed from the database first, then its full image
                    // and thumbnail files; onPostExecute takes it off the grid's list.
                    mDataManager.deleteImage(mPanoramaItems.get(i).getID());
                    // delete it from memory card
                    File fPhoto = new File(mPanoramaItems.get(i).getImagePath());
                    File fThumbnail = new File(mPanoramaItems.get(i).getThumbnailPath());

                    if (fPhoto.exists()) {
                        fPhoto.delete();
                    }

                    if (fThumbnail.exists()) {
                        fThumbnail.delete();
                    }
                }
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                // Removing from the end keeps the indexes of items not yet visited valid.
                for (int i = mPanoramaItems.size() - 1; i >= 0; i--) {
                    if (mPanoramaItems.get(i).getClicked()) {
                        mPanoramaItems.remove(i);
                    }
                }

                // Fillers are never selected, so they survive the loop above; the count to drop
                // follows mIsEven from the last padding. Example: A(d1), B(d2), C(d2) plus one
                // filler; deleting C leaves A, B, filler, and dropping one filler leaves A, B.
                if (MaterialActivity.mIsEven)
                    mPanoramaItems.remove(mPanoramaItems.size() - 1);
                else {
                    mPanoramaItems.remove(mPanoramaItems.size() - 1);
                    mPanoramaItems.remove(mPanoramaItems.size() - 1);

                }
                // nothing to pad when the last picture was deleted
                if (mPanoramaItems.isEmpty()) {
                    mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                    MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.delete_finish);
                    return;
                }

                // Re-pads exactly as getImageAsyncTask does: in the example, B alone ends the
                // list, the count is 1, mIsEven becomes false and two fillers are added.
                String date = mPanoramaItems.get(mPanoramaItems.size() - 1).getDate();
                int counter = 0;
                for (int j = mPanoramaItems.size() - 1; j >= 0; j--) {
                    if (mPanoramaItems.get(j).getDate().equals(date)) {
                        counter++;
                    } else break;
                }
                if (counter % 2 == 0) {
                    MaterialActivity.mIsEven = true;
                } else {
                    MaterialActivity.mIsEven = false;
                }

                PanoramaItems mFakeemptyItems = new PanoramaItems(mPanoramaItems.get(mPanoramaItems.size() - 1).getID(),
                        "IS_FAKE_EMPTY_GAP_ITEM", mPanoramaItems.get(mPanoramaItems.size() - 1).getImagePath(),
                        mPanoramaItems.get(mPanoramaItems.size() - 1).getThumbnailPath(),
                        mPanoramaItems.get(mPanoramaItems.size() - 1).getDateTime(),
                        mPanoramaItems.get(mPanoramaItems.size() - 1).getFixTime(),
                        mPanoramaItems.get(mPanoramaItems.size() - 1).getDate());
                mPanoramaItems.add(mFakeemptyItems);
                if (!MaterialActivity.mIsEven) {
                    mPanoramaItems.add(mFakeemptyItems);
                }

                mStickyGridHeadersSimpleArrayAdapter.notifyDataSetChanged();
                // The activity is told deletion finished on both the empty and the re-padded path.
                MaterialActivity.mMaterialActivityHandler.sendEmptyMessage(R.id.delete_finish);
            }
        }
    }

    class CheckXMPAsyncTask extends AsyncTask<Void, Integer, String> {
        /**
         * Content URIs collected in doInBackground and sent in onPostExecute.
         */
        ArrayList<Uri> files = new ArrayList<Uri>();

        @Override
        protected void onPreExecute() {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            for (int i = 0; i < mPanoramaItems.size(); i++) {
                if (mPanoramaItems.get(i).getClicked()) {
                    Uri uri;
                    File newFile = new File(mPanoramaItems.get(i).getImagePath());

                    // A missing XMP header is written into the file itself, since source and
                    // target are the same path, so the shared file carries it.
                    if (!JpegGenerator.hasXMPHeader(mPanoramaItems.get(i).getImagePath()))
                        JpegGenerator.insertXMPHeader(mPanoramaItems.get(i).getImagePath(), mPanoramaItems.get(i).getImagePath());

                    // Builds a content URI through FileProvider with the authority in
                    // R.string.provider_google; the file must lie in a path that provider is
                    // configured for.
                    uri = FileProvider.getUriForFile(mActivity, getString(R.string.provider_google), newFile);

                    files.add(uri);
                }
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                // Sends all collected URIs in one multiple-item share through a chooser.
                Intent intentShareFile = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intentShareFile.setType("image/jpg");
                intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                startActivity(Intent.createChooser(intentShareFile, getResources().getString(R.string.Com_share)));
            }
        }
    }

    /**
     * Returns the file path for a picked image: content URIs are looked up in the DATA column, any
     * other scheme falls back to the URI's path part.
     */
    private String getImagePath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};

        if ("content".equals(uri.getScheme())) {
            // managedQuery leaves the cursor's lifecycle to the activity, so it is not closed
            // here; a null cursor makes the method return null.
            Cursor cursor = mActivity.managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                //回傳檔案路徑
                return cursor.getString(column_index);
            }
            //沒有回傳 null
            return null;
        }
        return uri.getPath();
    }

    /**
     * Reads only the image bounds and accepts images wider than tall whose integer width-to-height
     * quotient is 2: 8000x4000 passes, 5999x3000 gives 1 and fails, 6100x3000 gives 2 and passes.
     * If decoding fails both bounds are -1, so the first test rejects it.
     */
    private boolean checkIsPanoramicPic(String Path) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // Decode the bitmap with inSampleSize set
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(Path, options);

        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        if (imageHeight >= imageWidth || Math.abs(imageWidth / imageHeight) != 2) {
            return false;
        }
        return true;
    }

    /**
     * Decodes the whole image through the content resolver; the result is null if the data cannot
     * be decoded, and the descriptor is closed after decoding.
     */
    private Bitmap getBitmapFromUri(Uri uri, Context mContext) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, including cancelled picks and previews, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Log.v("ResultDebug", "eeee" + requestCode);
            switch (requestCode) {
                case KEY_SELECT_FILE:
                    if (null != data) {
                        if (null != data.getData()) {

                            Uri uri = data.getData();
                            String filePath = uri.getPath();
                            Log.d("ImportDebug", "uriPath: " + filePath);

                            // URIs whose path lacks media/external/images are decoded straight
                            // from the content resolver and saved under a new timestamp name;
                            // MediaStore image URIs are resolved to a file path and copied under
                            // the original file name.
                            if (!filePath.contains("media/external/images")) {
                                Log.d("ImportDebug", "a");
                                try {
                                    Bitmap bitmap = getBitmapFromUri(uri, mActivity);
                                    if (bitmap == null) {
                                        Log.d("ImportDebug", "b");
                                    } else {
                                        Log.d("ImportDebug", "c");

                                        copyImageAsyncTask copyImageToInternalMemory = new copyImageAsyncTask(bitmap, "");
                                        copyImageToInternalMemory.execute();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("ImportDebug", "eeee");

                                String[] projection = {MediaStore.Images.Media.DATA};
                                Cursor cursor = mActivity.getContentResolver().query(data.getData(), projection, null, null, null);
                                cursor.moveToFirst();
                                cursor.getString(0).toUpperCase();
                                cursor.close();

                                // Resolved file path of the picked image, passed to the copy task.
                                mImportPicturePath = getImagePath(data.getData());

                                copyImageAsyncTask copyImageToInternalMemory = new copyImageAsyncTask(null, mImportPicturePath);
                                copyImageToInternalMemory.execute();
                            }
                        }
                    }
                    break;
                // Result of PreviewActivity for both saved and imported items: status 2 or 3
                // reloads the grid, 0 reloads only after an import, and 1 after an import reopens
                // the picker.
                case 5001:
                    if (data != null) {

                        Bundle bundle = data.getExtras();
                        int resultStatus = bundle.getInt("PREVIEW_RESULT_STATUS");
                        if (resultStatus == 3 || resultStatus == 2) {
                            new getImageAsyncTask().execute();
                        } else if (resultStatus == 0) {
                            if (mIsImportFile) {
                                mIsImportFile = false;
                                new getImageAsyncTask().execute();
                            }
                        } else if (resultStatus == 1) {
                            if (mIsImportFile) {
                                mIsImportFile = false;
                                intentSelectFile();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Writes an imported image into the app's files directory and, if its proportions pass
     * checkIsPanoramicPic, opens it in PreviewActivity as an import. Exactly one source is used: a
     * decoded bitmap, or otherwise a file path.
     */
    class copyImageAsyncTask extends AsyncTask<Void, Integer, String> {
        private Bitmap mBitmap;
        private String mLocalPath;
        /**
         * These fields are set when the task is constructed: name is the current time as
         * yyyyMMddHHmmss followed by _Pano, and the image and thumbnail paths are built from it;
         * the path branch replaces all three.
         */
        String createTime = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyyMMddHHmmss");
        String name = createTime + "_Pano";
        String path = mActivity.getFilesDir() + File.separator + name + ".jpg";
        String thumbnail_path = mActivity.getFilesDir() + File.separator + name + "_thumbnail.jpg";

        public copyImageAsyncTask(Bitmap bitmap, String LocalPath) {
            mBitmap = bitmap;
            mLocalPath = LocalPath;
        }

        @Override
        protected void onPreExecute() {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (mBitmap == null) {
                // With no bitmap and an empty path nothing is written, so onPostExecute normally
                // reports no file.
                if (!mLocalPath.equals("")) {
                    String[] file_split = mLocalPath.split("/");
                    if (file_split != null) {
                        // The name is the last path segment with ".jpg" removed, so /a/b/pano1.jpg
                        // gives pano1 and path ends in pano1.jpg.
                        name = file_split[file_split.length - 1].replace(".jpg", "");
                    }

                    path = mActivity.getFilesDir() + File.separator + name + ".jpg";
                    thumbnail_path = mActivity.getFilesDir() + File.separator + name + "_thumbnail.jpg";
                    Log.d("ImportDebug", "name: " + name);
                    Log.d("ImportDebug", "path: " + path);
                    Log.d("ImportDebug", "thumbnail_path: " + thumbnail_path);

                    Bitmap bitmap = Utility.loadBitmap(mLocalPath, 1);
                    // An image that cannot be decoded writes no file, so "No file." is shown.
                    if (bitmap == null) {
                        return "ok";
                    }
                    try {
                        File f = new File(path);
                        OutputStream output = new FileOutputStream(f);
                        // Re-encoded as JPEG at quality 100, so an existing file of the same name
                        // in the files directory is overwritten.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.close();
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    File f = new File(path);
                    OutputStream output = new FileOutputStream(f);
                    // The decoded picker bitmap is written under the timestamp name and recycled
                    // after writing.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    output.close();
                    mBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                // A written file is checked for panorama proportions; a missing file shows a toast
                // and a wrong shape shows the format error.
                if (new File(path).exists()) {
                    if (checkIsPanoramicPic(path)) {

                        //Launch SDK UI(!!!!!需要帶入SDKConfig及回傳的Intent)
                        if (mMode == 0 || mMode == 5) {
                            // Set before launching so the 5001 result is handled as an import.
                            mIsImportFile = true;

                            PanoramicConfig panoramicConfig = new PanoramicConfig(path);
                            panoramicConfig.setSelectMode(0);
                            panoramicConfig.setPreviewMode(0);
                            panoramicConfig.setMotionMode(0);

                            String date = Utility.convertUnixTimeToString(Utility.getCurrentUnixTime(), "yyyy-MM-dd");
                            Bundle bundle = new Bundle();
                            // An import gets a fresh UUID, today's date, the chosen name and the
                            // thumbnail path, with MODE 3 instead of the 0 used for saved items.
                            bundle.putString("ID", Utility.getUUID());
                            bundle.putString("Date", date);
                            bundle.putString("Name", name);
                            bundle.putString("ThumbnailSavePath", thumbnail_path);
                            bundle.putInt("MODE", 3);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.putExtra("configBundle", panoramicConfig);
                            intent.setClass(mActivity, PreviewActivity.class);
                            startActivityForResult(intent, 5001);
                        }
                    } else {
                        Toast.makeText(mActivity, getResources().getString(R.string.Com_error_format), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, "No file.", Toast.LENGTH_SHORT).show();
                }
                // The loading dialog is dismissed on every outcome, including modes other than 0
                // and 5 where a valid panorama opens nothing.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Orders items by ascending selection counter, equal counters comparing as 0; counters 3, 1, 2
     * sort to 1, 2, 3, which is the upload order mainPressConfirm uses.
     */
    public class FileCountSort implements Comparator<PanoramaItems> {
        @Override
        public int compare(PanoramaItems o1, PanoramaItems o2) {
            long num1 = "".equals(o1.getCounter()) ? 0 : o1.getCounter();
            long num2 = "".equals(o2.getCounter()) ? 0 : o2.getCounter();
            // 比較大小，大的放在後面
            if (num1 > num2) {
                return 1;
            } else if (num1 < num2) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
