/*
 * Shows a panorama in a full-screen GLSurfaceView driven by MainRender and lets the user add,
 * rename, share or delete it, returning a PREVIEW_RESULT_STATUS code and the current name to the
 * caller. onCreate reads the PanoramicConfig and intent extras, shows a blocking loading dialog
 * and calls init. init builds the renderer and posts a runnable that sets bar visibility by mode
 * and only then wires the click handlers. When the thumbnail file is missing, the GL view starts
 * at a fixed 16:9 size without touch input, and the Handler switches it to full-size touch viewing
 * on an R.id.thumbnail_finish message. Every exit path goes through setResultFinish.
 */
package com.zenvetia.worldcam.fileManage.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.panoramicaar.MainRender;
import com.zenvetia.panoramicaar.PanoramicConfig;
import com.zenvetia.panoramicaar.Status;
import com.zenvetia.panoramicaar.TouchEvent;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.fileManage.database.DataManager;
import com.zenvetia.worldcam.fileManage.objects.PictureTable;
import com.zenvetia.worldcam.fileManage.others.Utility;
import com.zenvetia.worldcam.util.CommonUtility;
import com.zenvetia.xmp.library.JpegGenerator;

import java.io.File;
import java.util.ArrayList;

public class PreviewActivity extends Activity
{
    /* constant */
    private final int NAME_LENGTH_LIMIT = 50;

    /* object */
    private Handler mHandler;

    private MainRender mMainRender;
    private PanoramicConfig mPanoramicConfig;
    private GLSurfaceView mGLSurfaceView;
    private Status mStatus;
    private TouchEvent mTouchEvent;

    private FrameLayout.LayoutParams mGLSurfaceViewParams;

    /* value */
    /* layout */
    private int mWindowWidth;
    private int mWindowHeight;
    /**
     * Holds {width, height} from calculateWidthHeight; it is passed to MainRender and used as the
     * GL view's fixed size while a thumbnail is being made.
     */
    private int[] mWH;

    /**
     * Launch mode from the MODE extra; the shown code handles 0, 1, 2, 3 and 5, and mode 2 blocks
     * back navigation and drops the Cancel button from the rename dialog.
     */
    private int mMode;
    /**
     * These three come from PanoramicConfig and are copied into Status in init; the select mode
     * goes to setPreviewMode and the preview mode to setScreenMode.
     */
    private int mSelectMode;
    private int mPreviewMode;
    private int mMotionMode;
    private String mFilePath;

    private String mID;
    private String mDate;
    private String mName;
    private String mThumbnailSavePath;
    /**
     * True when no file exists at the thumbnail path at start-up; it decides whether touch and the
     * full-size layout are set up at once in init or deferred to the handler.
     */
    private boolean mIsNeedCreateThumbnail;
    /**
     * Set once a rename succeeds; setResultFinish then turns result 1 into 3.
     */
    private boolean mIsUpdateName;

    /* database */
    private DataManager mDataManager;

    /* layout */
    private TextView mTitleTV;
    private TextView mLoadingTV;

    private LinearLayout mActionbarLL;
    private LinearLayout mButtonbarLL;
    private LinearLayout mButtonbarForCameraLL;
    private LinearLayout mLoadingBgLL;

    private FrameLayout mAddFL;
    private FrameLayout mImportAddFL;
    private FrameLayout mPreviousFL;
    private FrameLayout mUpdateNameFL;
    private FrameLayout mShareFL;
    private FrameLayout mDeleteFL;

    private FrameLayout mAgainFL;
    private FrameLayout mNextFL;

    private AlertDialog.Builder mDeleteADBuilder = null;
    private AlertDialog.Builder mGiveUPADBuilder = null;
    private AlertDialog.Builder mUpdateNameADBuilder = null;

    /**
     * Created once and shared by onCreate and both async tasks; it is not cancelable, so it blocks
     * the screen until code dismisses it.
     */
    private ProgressDialog mLoadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.preview_activity);

        if(mLoadingDialog == null)
        {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }
        // Shown before any view setup; it is dismissed by the posted runnable when a thumbnail
        // already exists, otherwise by the handler when the thumbnail message arrives.
        mLoadingDialog.show();

        // init reads the select, preview and motion modes and the file path from this config, so
        // the launching intent has to supply the configBundle extra.
        mPanoramicConfig = (PanoramicConfig) getIntent().getSerializableExtra("configBundle");

        Bundle bundle = getIntent().getExtras();
        mID = bundle.getString("ID");
        mDate = bundle.getString("Date");
        mName = bundle.getString("Name");
        mMode = bundle.getInt("MODE");
        mThumbnailSavePath = bundle.getString("ThumbnailSavePath");

        mIsNeedCreateThumbnail = false;
        // A missing file at ThumbnailSavePath is the only trigger for thumbnail creation; an
        // existing file skips it.
        File thumbnailFile = new File(mThumbnailSavePath);
        if(!thumbnailFile.exists())
        {
            mIsNeedCreateThumbnail = true;
        }

        /* create object */
        // handle message
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Acts only on R.id.thumbnail_finish, the same id handed to MainRender together
                // with this handler; every message still reaches the base handler below.
                if (msg.what == R.id.thumbnail_finish)
                {
                    // When a thumbnail was needed, the view grows from its fixed 16:9 size to fill
                    // its parent and gets its TouchEvent only now, so touches before this point
                    // are not handled by TouchEvent.
                    if (mIsNeedCreateThumbnail)
                    {
                        mGLSurfaceViewParams = new FrameLayout.LayoutParams(
                                                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                FrameLayout.LayoutParams.MATCH_PARENT);
                        mGLSurfaceView.setLayoutParams(mGLSurfaceViewParams);
                        mGLSurfaceView.setClickable(true);
                        mTouchEvent = new TouchEvent(mStatus);
                        mMainRender.setTouchEvent(mTouchEvent);
                        mGLSurfaceView.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event)
                            {
                                return mTouchEvent.handleTouchEvent(event);
                            }
                        });

                        mLoadingBgLL.setVisibility(View.GONE);
                        mActionbarLL.setVisibility(View.VISIBLE);
                        mGLSurfaceView.setVisibility(View.VISIBLE);
                    }

                    mLoadingDialog.dismiss();
                }
                super.handleMessage(msg);
            }
        };

        init();
    }

    private void init()
    {
        // All database writes in this class, add, rename and delete, go through this DataManager
        // instance.
        mDataManager = DataManager.getInstance(this);

        mAddFL = (FrameLayout) findViewById(R.id.frameLayout_camera_add);
        mImportAddFL = (FrameLayout) findViewById(R.id.frameLayout_import_add);
        mTitleTV = (TextView) findViewById(R.id.textView_Title);
        mLoadingTV = (TextView) findViewById(R.id.textview_loading);

        mActionbarLL = (LinearLayout) findViewById(R.id.linearLayout_actionbar);
        mButtonbarLL = (LinearLayout) findViewById(R.id.linearLayout_bottom_bar);
        mButtonbarForCameraLL = (LinearLayout) findViewById(R.id.linearLayout_bottom_bar_for_camera);

        mPreviousFL = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        mUpdateNameFL = (FrameLayout) findViewById(R.id.frameLayout_update_name);
        mShareFL = (FrameLayout) findViewById(R.id.frameLayout_share);
        mDeleteFL = (FrameLayout) findViewById(R.id.frameLayout_delete);

        mAgainFL = (FrameLayout) findViewById(R.id.frameLayout_again);
        mNextFL = (FrameLayout) findViewById(R.id.frameLayout_next);

        mLoadingBgLL = (LinearLayout) findViewById(R.id.inearLayout_loading);

        // Example: a 1920 x 1080 landscape window gives mWH = {1920, 1080}; a 1080 x 1920 portrait
        // window gives {3413, 1920}.
        mWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
        mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();
        mWH = calculateWidthHeight(mWindowWidth, mWindowHeight);

        mSelectMode = mPanoramicConfig.getSelectMode();
        mPreviewMode = mPanoramicConfig.getPreviewMode();
        mMotionMode = mPanoramicConfig.getMotionMode();
        mFilePath = mPanoramicConfig.getFilePath();

        // The same Status object is given to MainRender and to TouchEvent, so both read the same
        // mode settings.
        mStatus = new Status(this);
        mStatus.setPreviewMode(mSelectMode);
        mStatus.setScreenMode(mPreviewMode);
        mStatus.setPreviewMotionMode(mMotionMode);

        mTitleTV.setText(mName);

        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.glsurface_view);
        // The renderer receives the handler and the message id that handleMessage above checks
        // for, plus the thumbnail flag and path.
        mMainRender = new MainRender(this, mWH, mIsNeedCreateThumbnail, mFilePath, mStatus, mThumbnailSavePath, mHandler, R.id.thumbnail_finish);

        if(mIsNeedCreateThumbnail){
            // Fixed 16:9 size kept until the thumbnail message switches the view to MATCH_PARENT.
            mGLSurfaceViewParams = new FrameLayout.LayoutParams(mWH[0], mWH[1]);
            mGLSurfaceView.setLayoutParams(mGLSurfaceViewParams);
        }

        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer is
        // called.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(mMainRender);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // With an existing thumbnail the view is interactive at once, the same setup the handler
        // performs later in the other case.
        if(!mIsNeedCreateThumbnail)
        {
            mGLSurfaceView.setClickable(true);
            mTouchEvent = new TouchEvent(mStatus);
            mMainRender.setTouchEvent(mTouchEvent);
            mGLSurfaceView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return mTouchEvent.handleTouchEvent(event);
                }
            });
        }

        // Posting to the content view runs this block on the UI thread after onCreate has
        // returned; the buttons have no click listeners until initClick runs at its end.
        getWindow().getDecorView().findViewById(android.R.id.content).post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!mIsNeedCreateThumbnail)
                {
                    mLoadingBgLL.setVisibility(View.GONE);
                    mActionbarLL.setVisibility(View.VISIBLE);
                    mGLSurfaceView.setVisibility(View.VISIBLE);
                }

                // Modes 1 and 3 get the same bars: the normal bottom bar with share and delete
                // hidden and the import-add button shown; 0 and 5 keep the full bottom bar; any
                // other value leaves the bars as the layout set them.
                switch(mMode)
                {
                    case 1:
                        mButtonbarLL.setVisibility(View.VISIBLE);
                        mButtonbarForCameraLL.setVisibility(View.GONE);
                        mShareFL.setVisibility(View.GONE);
                        mDeleteFL.setVisibility(View.GONE);
                        mImportAddFL.setVisibility(View.VISIBLE);
                        break;

                    // opened from the camera
                    case 2:
                        // The camera flow hides the back button and title and swaps in the camera
                        // bottom bar with the add button.
                        mPreviousFL.setVisibility(View.GONE);
                        mButtonbarForCameraLL.setVisibility(View.VISIBLE);
                        mButtonbarLL.setVisibility(View.GONE);
                        mAddFL.setVisibility(View.VISIBLE);
                        mTitleTV.setVisibility(View.INVISIBLE);
                        break;

                    case 0:
                    case 5:
                        mButtonbarLL.setVisibility(View.VISIBLE);
                        mButtonbarForCameraLL.setVisibility(View.GONE);
                        break;

                    case 3:
                        mButtonbarLL.setVisibility(View.VISIBLE);
                        mButtonbarForCameraLL.setVisibility(View.GONE);
                        mShareFL.setVisibility(View.GONE);
                        mDeleteFL.setVisibility(View.GONE);
                        mImportAddFL.setVisibility(View.VISIBLE);
                        break;
                }

                if(!mIsNeedCreateThumbnail)
                {
                    mLoadingDialog.dismiss();
                }

                initClick();
            }
        });
    }

    private void initClick()
    {
        // add button
        mAddFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Modes 1, 3 and 2 all store the same PictureTable, both timestamp arguments taken
                // from the current Unix time, then return result 0; in modes 0 and 5 the tap does
                // nothing.
                switch(mMode)
                {
                    case 1:
                    case 3:
                        PictureTable picTable = new PictureTable(
                                mID,
                                mFilePath,
                                mThumbnailSavePath,
                                mName,
                                mDate,
                                Utility.getCurrentUnixTime(),
                                Utility.getCurrentUnixTime());
                        mDataManager.addPicture(picTable);
                        setResultFinish(0);
                        break;

                    case 2:
                        PictureTable picTable1 = new PictureTable(
                                mID,
                                mFilePath,
                                mThumbnailSavePath,
                                mName,
                                mDate,
                                Utility.getCurrentUnixTime(),
                                Utility.getCurrentUnixTime());
                        mDataManager.addPicture(picTable1);
                        setResultFinish(0);
                        break;
                }
            }
        });

        // import add button
        mImportAddFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Behaves exactly like the add button: same record and result 0 for modes 1, 2 and
                // 3, nothing otherwise.
                switch(mMode)
                {
                    case 1:
                    case 3:
                        PictureTable picTable = new PictureTable(
                                mID,
                                mFilePath,
                                mThumbnailSavePath,
                                mName,
                                mDate,
                                Utility.getCurrentUnixTime(),
                                Utility.getCurrentUnixTime());
                        mDataManager.addPicture(picTable);
                        setResultFinish(0);
                        break;

                    case 2:
                        PictureTable picTable1 = new PictureTable(
                                mID,
                                mFilePath,
                                mThumbnailSavePath,
                                mName,
                                mDate,
                                Utility.getCurrentUnixTime(),
                                Utility.getCurrentUnixTime());
                        mDataManager.addPicture(picTable1);
                        setResultFinish(0);
                        break;
                }
            }
        });

        // previous button
        mPreviousFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In mode 2 this button is hidden and the tap does nothing; otherwise it leaves
                // with 1, which becomes 3 after a rename.
                if(mMode != 2)
                {
                    setResultFinish(1);
                }
            }
        });

        //Update name
        mUpdateNameFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateNameDialog();
            }
        });

        // share button
        mShareFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new task per tap, so the XMP check and URI creation run off the UI thread
                // behind the loading dialog.
                new CheckXMPAsyncTask().execute();
            }
        });

        // delete button
        mDeleteFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteDialog();
            }
        });

        //again button
        mAgainFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves without storing a record and reports 4.
                setResultFinish(4);
            }
        });

        //next button
        mNextFL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike add, this stores the record in every mode before reporting 5.
                PictureTable picTable = new PictureTable(
                        mID,
                        mFilePath,
                        mThumbnailSavePath,
                        mName,
                        mDate,
                        Utility.getCurrentUnixTime(),
                        Utility.getCurrentUnixTime());

                mDataManager.addPicture(picTable);
                setResultFinish(5);
            }
        });
    }

    /**
     * Returns a 16:9 {width, height} that matches the window's width in landscape and its height
     * in portrait; a square window counts as landscape. In portrait the width exceeds the window,
     * e.g. height 1920 gives (int)(1920 * 16 / 9) = 3413.
     */
    private int[] calculateWidthHeight(int windowWidth, int windowHeight)
    {
        int[] wh = new int[2];

        //landscape
        float ratio = (float) 9 / 16;

        if (windowWidth >= windowHeight)  //Landscape
        {
            wh[0] = windowWidth;
            wh[1] = (int) (windowWidth * ratio);
        }
        else //Portrait
        {
            ratio = (float) 16 / 9;
            wh[0] = (int) (windowHeight * ratio);
            wh[1] = windowHeight;
        }

        return wh;

    }

    private void updateNameDialog()
    {
        mUpdateNameADBuilder = new AlertDialog.Builder(this);
        // Mode 2 uses the add-picture prompt text and, further down, gets no Cancel button.
        if(mMode == 2)
        {
            mUpdateNameADBuilder.setMessage(getResources().getString(R.string.Com_add_picture_dialog_title));
        }
        else
        {
            mUpdateNameADBuilder.setMessage(getResources().getString(R.string.Com_update_name));
        }

        final EditText input = new EditText(this);

        // Caps the name at NAME_LENGTH_LIMIT (50) characters; single-line mode keeps Enter from
        // adding line breaks.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_LENGTH_LIMIT)});
        input.setSingleLine(true);

        // Prefills the current name with the cursor at its end; an empty name leaves the field
        // blank.
        if(mName.length() > 0)
        {
            input.setText(mName);
            input.setSelection(mName.length());
        }

        final ImageView clear = new ImageView(this);
        clear.setImageDrawable(getResources().getDrawable(R.drawable.file_manage_update_name_cancel_button));

        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputParams.leftMargin = (int) getResources().getDimension(R.dimen.preview_edittext_gap);
        inputParams.rightMargin = (int) getResources().getDimension(R.dimen.preview_edittext_gap);

        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearParams.addRule(RelativeLayout.CENTER_VERTICAL);
        clearParams.rightMargin = (int) getResources().getDimension(R.dimen.preview_edittext_gap);

        input.setLayoutParams(inputParams);
        clear.setLayoutParams(clearParams);

        // The RelativeLayout lets the clear icon sit over the right end of the field, vertically
        // centred, with the same side gap as the field.
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(inputParams);
        rl.addView(input);
        rl.addView(clear);

        mUpdateNameADBuilder.setView(rl);

        // The clear icon starts hidden for an empty name; the TextWatcher below toggles it as the
        // text changes.
        if(mName.equals("") || mName.isEmpty())
        {
            clear.setVisibility(View.INVISIBLE);
        }

        mUpdateNameADBuilder.setPositiveButton(getResources().getString(R.string.Com_update), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                // Only a non-blank trimmed name is accepted, e.g. "  Trip  " is stored as "Trip";
                // it updates the title, the database row for mID and mIsUpdateName, while blank
                // input keeps the old name and shows a toast.
                if (input != null && input.getText() != null && !input.getText().toString().trim().equals("") && !input.getText().toString().trim().isEmpty())
                {
                    mName = input.getText().toString().trim();
                    mTitleTV.setText(mName);
                    mDataManager.updateImageName(mID, mName);
                    mIsUpdateName = true;
                }
                else
                {
                    Toast.makeText(PreviewActivity.this, "更新失敗，不可為空白", Toast.LENGTH_SHORT).show();
                }

                // Clearing the builder tells onKeyDown that no rename dialog is open any more.
                mUpdateNameADBuilder = null;
            }
        });


        // Even without Cancel in mode 2 the dialog stays cancelable through back or an outside
        // tap, which the cancel listener below handles.
        if(mMode != 2)
        {
            mUpdateNameADBuilder.setNegativeButton(getResources().getString(R.string.Com_cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {

                    dialog.cancel();
                    mUpdateNameADBuilder = null;
                }
            });
        }

        // Closing the dialog by back or an outside tap also ends the rename.
        mUpdateNameADBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mUpdateNameADBuilder = null;
            }
        });

        // The clear icon and the TextWatcher are wired after show, on the same view objects
        // already placed inside the dialog.
        mUpdateNameADBuilder.show();

        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                input.setText("");
            }
        });

        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Keeps the clear icon visible exactly while the field holds text, including after
                // the icon has emptied it.
                if (!String.valueOf(s).isEmpty())
                {
                    clear.setVisibility(View.VISIBLE);
                }
                else
                {
                    clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    private void deleteDialog()
    {
        // Uses CommonUtility's shared dialog; confirming starts the delete task and then closes
        // the dialog, cancelling only closes it.
        CommonUtility.showAlertDialog(this, getString(R.string.Com_delete_panorama), getString(R.string.Com_delete), getString(R.string.Com_cancel), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new DeleteImageAsyncTask().execute();
                CommonUtility.dismiss();
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtility.dismiss();
            }
        });
    }

    private void giveUpDialog()
    {
        // Shown from back while a rename dialog is open; confirming leaves with 1, or 3 if a
        // rename already succeeded.
        CommonUtility.showAlertDialog(this, getString(R.string.Com_give_up_picture_dialog_title), getString(R.string.Com_give_up), getString(R.string.Com_cancel), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResultFinish(1);
                CommonUtility.dismiss();
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonUtility.dismiss();
            }
        });
    }

    /**
     * Single exit point: packs PictureName and PREVIEW_RESULT_STATUS into the result intent with
     * RESULT_OK and finishes. Codes set in this class: 0 after add, 1 back, 2 deleted, 3 back
     * after a rename, 4 again, 5 next.
     */
    private void setResultFinish(int result)
    {

        // going back after a rename reports status 3 instead of 1
        if(result == 1)
        {
            if(mIsUpdateName)
            {
                result = 3;
            }

        }

        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        bundle.putString("PictureName", mName);//store value to bundle
        bundle.putInt("PREVIEW_RESULT_STATUS", result);
        intent.putExtras(bundle);//store bundle to intent

        setResult(RESULT_OK, intent);
        finish();
    }

    protected void onPause()
    {
        super.onPause();

        // The GL view's render thread is paused with the activity and resumed below; the null
        // checks cover a call before init has assigned the view.
        if (mGLSurfaceView != null)
        {
            mGLSurfaceView.onPause();
        }
    }

    protected void onResume()
    {
        super.onResume();

        if (mGLSurfaceView != null)
        {
            mGLSurfaceView.onResume();
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Frees the renderer's resources; the renderer is created in init, which onCreate always
        // calls.
        mMainRender.releaseResource();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // In mode 2 back is swallowed: returning false without calling super skips the default
            // back handling, so the screen is left only through again, next or add.
            if(mMode == 2)
            {
                return false;
            }

            // A non-null rename builder is taken to mean a rename dialog is still open, so the
            // user is asked before leaving. The builder is cleared by its buttons and when the
            // dialog is cancelled.
            if(mDeleteADBuilder == null && mUpdateNameADBuilder == null)
            {
                // With no rename dialog open, back leaves at once with 1, or 3 after a successful
                // rename.
                setResultFinish(1);
            }
            else
            {
                giveUpDialog();
            }

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the database row for mID, then the image and thumbnail files if present, and leaves
     * with result 2.
     */
    class DeleteImageAsyncTask extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing())
            {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            // The row is removed first; missing files are skipped and delete's boolean result is
            // not read, so doInBackground returns "ok" in every case.
            mDataManager.deleteImage(mID);
            File filePath = new File(mFilePath);
            File thumbPath = new File(mThumbnailSavePath);

            if(filePath.exists())
            {
                filePath.delete();
            }

            if(thumbPath.exists())
            {
                thumbPath.delete();
            }

            return "ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(result.equals("ok"))
            {
                if(mLoadingDialog != null)
                {
                    mLoadingDialog.dismiss();
                }
                setResultFinish(2);
            }
        }
    }

    /**
     * Ensures the JPEG carries an XMP header, then shares it through a FileProvider URI in a
     * chooser.
     */
    class CheckXMPAsyncTask extends AsyncTask<Void, Integer, String>
    {
        /**
         * Filled in doInBackground and read in onPostExecute; each task instance adds exactly one
         * URI.
         */
        ArrayList<Uri> files = new ArrayList<Uri>();

        @Override
        protected void onPreExecute()
        {
            if (mLoadingDialog != null && !mLoadingDialog.isShowing())
            {
                mLoadingDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            File imgFile = new File(mFilePath);

            // Check the image has XMP header or not first, if not, do the insertXMPHeader() to the image.
            if(!JpegGenerator.hasXMPHeader(mFilePath))
            {
                // Source and destination are the same path, so the header is written into the
                // stored file itself and later shares of it skip this step.
                JpegGenerator.insertXMPHeader(mFilePath, mFilePath);
            }

            // The authority comes from the provider_google string resource and has to match a
            // FileProvider declared for the app, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(PreviewActivity.this, getString(R.string.provider_google), imgFile);
            files.add(uri);

            return "ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(result.equals("ok"))
            {
                if(mLoadingDialog != null)
                {
                    mLoadingDialog.dismiss();
                }

                // Sent as a multiple-item share holding the single URI, with MIME type image/jpg.
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/jpg");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.Com_share)));
            }

        }
    }
}
