/*
 * Hosts a full-screen WebView that loads Global.WebViewURL and lets the page drive the app through
 * a JavaScript bridge named Mobile, whose numeric action codes exit, rotate, open the material
 * picker, share, or set the file chooser mode. File inputs on the page are served by a custom
 * WebChromeClient that opens a camera-or-gallery chooser, and onActivityResult passes the picked
 * URIs back through the pending callback. The back button, the back key and the bridge's exit
 * codes set a RESULT_OK intent that echoes the incoming refresh flag, and they write shared state
 * from the current URL's query into static Global fields such as ProjectIdNow, Latitude, Longitude
 * and Address. A material pick that returns status 0 reloads the page with a looksceneid
 * parameter, and sharing runs a Retrofit call on an AsyncTask before showing the system share
 * sheet.
 */
package com.zenvetia.worldcam.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.interfaces.AndroidBug5497Workaround;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.ShareModel;
import com.zenvetia.worldcam.retrofit.result.ShareResult;
import com.zenvetia.worldcam.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class SampleWebViewActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * Static so the static Share task can read the token without an activity reference; each
     * onCreate replaces it.
     */
    private static SharedPreferencesManager sharedPreferencesManager;
    /**
     * Chooser mode set by the bridge: any action code that action does not handle is stored here,
     * and 10 makes the file chooser pick audio instead of images. Being static, it outlives this
     * activity and carries over into the next instance.
     */
    private static int now = -1;
    /**
     * Matched in onActivityResult to route chooser results; the material picker uses the separate
     * code 5012.
     */
    private final static int FILE_CHOOSER_REQUEST_CODE = 1;
    WebView webview;
    /**
     * "file:"-prefixed path of the latest camera target file, returned to the page when the camera
     * result carries no data.
     */
    private String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending WebView file chooser callback; it is answered with URIs or null and then cleared, so
     * the page is not left waiting and the next chooser can open.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback mUploadCallback;
    /**
     * Read from the launching intent and copied unchanged into each result bundle that carries the
     * refresh key.
     */
    private boolean mRefresh = false;
    private boolean multiple_files = false;
    /**
     * Set after a material pick reloads the page; from then on the back key leaves the activity
     * instead of stepping back through WebView history.
     */
    private boolean load = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.status));

        sharedPreferencesManager = new SharedPreferencesManager(this);
        // Without extras, mRefresh keeps its default false.
        if (getIntent() != null && getIntent().getExtras() != null)
            mRefresh = getIntent().getExtras()
                    .getBoolean(IntentDef.WebView.REFRESH);

        // Must run before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sample_web_view);

        webview = (WebView) findViewById(R.id.webview);


        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webview.setWebViewClient(new Callback());
        // This second call replaces the Callback set just above, so mWebViewClient is the client
        // in effect.
        webview.setWebViewClient(mWebViewClient);

        // Page scripts call Mobile.action(n); the call arrives on a WebView background thread, not
        // the UI thread.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "Mobile");
        //客制化WebChromeClient 以支援抓取相片等外部檔案

        WebChromeClient mWebChromeClient = new WebChromeClient() {

            // For Lollipop 5.0+ Devices
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // A chooser still open from an earlier request is answered with null before the
                // new callback is stored.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    // If the temp file could not be created, the camera entry is dropped and only
                    // the picker is offered.
                    if (photoFile != null) {
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent;
                // Action code 10 from the bridge switches the picker to the audio collection;
                // every other stored value uses images.
                if (now == 10) {
                    contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                } else {
                    contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                if (multiple_files) {
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                // The camera intent is shown as an extra entry beside the picker; the array is
                // empty when no camera file was made.
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[] {
                            takePictureIntent
                    };
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                if (now == 10) {
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "music Chooser");
                } else {
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                }
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                if (multiple_files) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                }
                // Returning true tells WebView the app owns this request and will answer
                // filePathCallback from onActivityResult.
                startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        };


        webview.setWebChromeClient(mWebChromeClient);


        webview.loadUrl(Global.WebViewURL);


        if (Global.ShowExit) {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Payment mode ends on the first press: the flag is cleared, and a URL on a
                    // return page restarts MainPageActivity as a fresh task, while any other page
                    // just finishes with an empty RESULT_OK.
                    if (Global.Payment) {
                        Log.v("lynntest", "paypal");
                        Global.Payment = false;
                        if (webview.getUrl().contains("return-agreement") || webview.getUrl().contains("return-payment")) {
                            Intent intent = new Intent(SampleWebViewActivity.this, MainPageActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // In location mode the page reports its pick in the current URL's query;
                        // for example "?lat=1.5&lng=2.25" sets Latitude 1.5 and Longitude 2.25.
                        if (Global.GetLocation) {

                            Uri uri = Uri.parse(webview.getUrl());
                            // A page without a picked point keeps the coordinates as they were.
                            if (uri.getQueryParameter("lat") != null && uri.getQueryParameter("lng") != null) {
                                Global.Latitude = Double.valueOf(uri.getQueryParameter("lat"));
                                Global.Longitude = Double.valueOf(uri.getQueryParameter("lng"));
                            }
                            if (uri.getQueryParameter("address") != null) {
                                Global.Address = String.valueOf(uri.getQueryParameter("address"));
                            }
                        }
                        // GetLocation is cleared on exit so the next page opened here does not
                        // start in location mode.
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        Global.GetLocation = false;
                        finish();
                    }
                }
            });
            // In location mode the back button is relabelled as OK, and a visible cancel button is
            // added.
            if (Global.GetLocation) {
                ((Button) findViewById(R.id.back)).setText(getResources().getString(R.string.Com_ok));
                findViewById(R.id.bt_cancel).setVisibility(View.VISIBLE);
                findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel resets both coordinates to -1 and finishes without setResult, so
                        // the caller sees RESULT_CANCELED.
                        Global.Longitude = -1;
                        Global.Latitude = -1;
                        Global.GetLocation = false;
                        finish();
                    }
                });
            }
        } else {
            findViewById(R.id.back).setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Log.v("lynntest", "" + requestCode + resultCode);
        // Chooser results are handled first; the 5012 material result is checked separately below
        // on the same call.
        if (resultCode == RESULT_OK) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (null == mFilePathCallback) {
                    return;
                }

                Uri[] results = null;

                // Check that the response is a good one
                if (null == intent || null == intent.getData()) {
                    // No data means the camera was used; the result is the "file:" path stored
                    // when the chooser opened.
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (multiple_files) {
                            if (null != intent.getClipData()) {
                                // Multiple selections come back as ClipData; each item's URI fills
                                // one slot of the results array.
                                final int numSelectedFiles = intent.getClipData().getItemCount();
                                results = new Uri[numSelectedFiles];
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    results[i] = intent.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                    }
                }
                // Results may still be null here, which the page treats as no file chosen;
                // clearing the field lets the next chooser run.
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;

            }
        } else if (requestCode == FILE_CHOOSER_REQUEST_CODE && mFilePathCallback != null) {
            // Chooser was cancelled
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }

        // 5012 is the request code used by bridge actions 4 and 6 when opening MaterialActivity.
        if (resultCode == RESULT_OK && requestCode == 5012) {
            if (intent != null && intent.getExtras() != null) {
                int status = intent.getExtras().getInt("MATERIAL_RESULT_STATUS");
                if (status == 0) {
                    if (NetworkUtil.isConnected(SampleWebViewActivity.this)) {
                        // Adds or replaces looksceneid in the saved URL. For example, "…?a=1" with
                        // nowId 7 becomes "…?a=1&looksceneid=7", and "…?looksceneid=3&x=2" becomes
                        // "…?looksceneid=7", because everything from the old key onward is cut off
                        // by the split.
                        if (Uri.parse(Global.WebViewURL).getQueryParameter("looksceneid") == null && Global.nowId != null) {
                            Global.WebViewURL = Global.WebViewURL + "&looksceneid=" + Global.nowId;
                        } else if (Global.nowId != null) {
                            Global.WebViewURL = Global.WebViewURL.split("looksceneid")[0] + "looksceneid=" + Global.nowId;
                        }
                        // nowId is consumed by a single reload, and load switches the back key to
                        // exiting the activity.
                        Global.nowId = null;
                        webview.loadUrl(Global.WebViewURL);
                        load = true;
                    } else {


                        // Offline, the activity exits instead of reloading and passes back the
                        // refresh flag.
                        Intent resultIntent = new Intent();
                        Bundle b = new Bundle();
                        b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                        resultIntent.putExtras(b);
                        Global.GetLocation = false;
                        // onActivityResult already runs on the UI thread, so this Runnable runs at
                        // once, before setResult and finish.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.parse(webview.getUrl());
                                if (uri.getQueryParameter("projectid") != null) {
                                    Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
                                } else {
                                    Global.ProjectIdNow = null;
                                }

                            }
                        });
                        setResult(RESULT_OK, resultIntent);

                        finish();
                    }
                }
            }
        }


    }

    /**
     * Creates an empty file in the public Pictures directory, named "img_" plus a yyyyMMdd_HHmmss
     * stamp and an underscore, followed by a generated suffix and ".jpg"; the camera app writes
     * into it through EXTRA_OUTPUT.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Back key order: WebView history comes first, then payment mode, then location mode, then a
     * plain exit. Earlier branches win, so a page with history never reaches the payment or
     * location handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            // After a material reload, back exits with the current projectid instead of returning
            // to the URL as it was before the reload.
            if (load) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                intent.putExtras(b);
                Global.GetLocation = false;

                // Key events arrive on the UI thread, so this Runnable runs immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(webview.getUrl());
                        if (uri.getQueryParameter("projectid") != null) {
                            Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
                        } else {
                            Global.ProjectIdNow = null;
                        }

                    }
                });
                setResult(RESULT_OK, intent);
                finish();

            } else {
                webview.goBack();

            }
            Log.v("lynntest", "go back");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && Global.Payment) {
            Log.v("lynntest", "paypal");
            Global.Payment = false;
            if (webview.getUrl().contains("return-agreement") || webview.getUrl().contains("return-payment")) {
                Intent intent = new Intent(SampleWebViewActivity.this, MainPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && Global.GetLocation) {
            Global.Longitude = -1;
            Global.Latitude = -1;
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
            intent.putExtras(b);
            Global.GetLocation = false;
            setResult(RESULT_OK, intent);
            finish();

        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
            intent.putExtras(b);
            Global.GetLocation = false;
            Uri uri = Uri.parse(webview.getUrl());
            if (uri.getQueryParameter("projectid") != null) {
                Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
            } else {
                Global.ProjectIdNow = null;
            }
            setResult(RESULT_OK, intent);
            finish();
        }

        // Only the history branch returns true; the other branches call finish and then still pass
        // the key to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button navigates to the parent activity declared for this one.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // A Callback, so a page that fails to load still shows its toast.
    WebViewClient mWebViewClient = new Callback() {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Runs after every matching page load, including reloads of the viewer page.
            if (url.contains("https://test.panoapp.example/editor/PanoViewer.html")) {
                AndroidBug5497Workaround.assistActivity(SampleWebViewActivity.this);
            }
            Log.v("lynntest", "change " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null URL is left to WebView's default handling.
            if (url == null) return false;
            Log.v("lynntest", url);

            try {
                // These app schemes are sent to another app through ACTION_VIEW instead of being
                // loaded in the page.
                if (url.startsWith("weixin://") //微信
                        || url.startsWith("line://") //LINE
                        || url.startsWith("sinaweibo://")) { //微博
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                return false;
            }

            // Every other URL is loaded in this same WebView, so links never open an external
            // browser.
            view.loadUrl(url);
            return true; //这个事件就交给webview 自己处理.
        }
    };


    /**
     * Exposed to page scripts as "Mobile"; its methods run off the UI thread, so WebView reads are
     * posted with runOnUiThread.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void action(int actionCode) {
            Log.v("lynntes", actionCode + "");
            //0:Exit 1:rotate horizontal 2:rotate vertical 3:home page 4,6:material picker 11,12:exit 13:share other:chooser mode
            if (actionCode == 0) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                intent.putExtras(b);
                Global.GetLocation = false;
                // The URL read is posted to the UI thread, so it can run after setResult and
                // finish below have been called.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(webview.getUrl());
                        if (uri.getQueryParameter("projectid") != null) {
                            Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
                        } else {
                            Global.ProjectIdNow = null;
                        }

                    }
                });
                setResult(RESULT_OK, intent);
                finish();
            } else if (actionCode == 1) {
                // Rotation requests lock the orientation for as long as this activity lives.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (actionCode == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (actionCode == 3) {
                // Opens MainActivity and finishes, without setting a result for the caller.
                Intent intent = new Intent(SampleWebViewActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (actionCode == 4) {
                // Modes 4 and 1 are passed to MaterialActivity as PREVIEW_MODE; both return
                // through request code 5012.
                Bundle b = new Bundle();
                b.putInt("PREVIEW_MODE", 4);
                Intent intent = new Intent();
                intent.putExtras(b);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current URL is saved so the 5012 result can rebuild it with
                        // looksceneid; the save is posted to the UI thread, so it happens after
                        // this call returns.
                        Global.WebViewURL = webview.getUrl();
                    }
                });
                intent.setClass(SampleWebViewActivity.this, MaterialActivity.class);
                startActivityForResult(intent, 5012);

            } else if (actionCode == 5) {
                // no action
            } else if (actionCode == 6) {
                Bundle b = new Bundle();
                b.putInt("PREVIEW_MODE", 1);
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setClass(SampleWebViewActivity.this, MaterialActivity.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.WebViewURL = webview.getUrl();
                    }
                });
                startActivityForResult(intent, 5012);
            } else if (actionCode == 11) {

                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                intent.putExtras(b);
                Global.GetLocation = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(webview.getUrl());
                        if (uri.getQueryParameter("projectid") != null) {
                            Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
                        } else {
                            Global.ProjectIdNow = null;
                        }

                    }
                });
                setResult(RESULT_OK, intent);
                finish();
            } else if (actionCode == 12) {

                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean(IntentDef.WebView.REFRESH, mRefresh);
                // Same exit as code 11, with an added "delete" flag set to true in the result
                // bundle.
                b.putBoolean("delete", true);
                intent.putExtras(b);
                Global.GetLocation = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(webview.getUrl());
                        if (uri.getQueryParameter("projectid") != null) {
                            Global.ProjectIdNow = String.valueOf(uri.getQueryParameter("projectid"));
                        } else {
                            Global.ProjectIdNow = null;
                        }

                    }
                });
                setResult(RESULT_OK, intent);
                finish();
            } else if (actionCode == 13) {
                // Offline, the share request is dropped without any message.
                if (NetworkUtil.isConnected(SampleWebViewActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(webview.getUrl());
                            if (uri.getQueryParameter("projectid") != null) {

                                // Sharing needs a projectid in the current URL; without one
                                // nothing happens. The serial executor runs share requests one at
                                // a time.
                                new Share(SampleWebViewActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, String.valueOf(uri.getQueryParameter("projectid")));
                            }

                        }
                    });
                }


            } else {
                // Any unhandled code, such as 10, is kept as the chooser mode for the next file
                // request.
                now = actionCode;
            }

        }
    }


    /**
     * Shows a toast for each load error reported through the older onReceivedError signature.
     */
    public class Callback extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Static with a WeakReference, so the running request does not keep a finished activity in
     * memory.
     */
    private static class Share extends AsyncTask<String, Void, Integer> {
        private final WeakReference<Activity> weakActivity;

        Share(Activity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        private Response<ShareResult> resultResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... projectIds) {

            // Builds the share request from the language code resource, the stored token and the
            // project id, the first argument passed to execute.
            Call<ShareResult> call = RestfulClient.GetShare().GetShare(
                    weakActivity.get().getString(R.string.lang_code),
                    sharedPreferencesManager.GetToken(), new ShareModel(projectIds[0], true, null));

            try {
                // execute() blocks this background thread until the response arrives; a network
                // IOException becomes -1.
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }
            // 1 only means a response arrived; the HTTP status is checked in onPostExecute.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            final Activity activity = weakActivity.get();
            // If the activity was collected or is finishing, the result is dropped and no toast or
            // chooser is shown.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result == -1) {
                Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
            } else if (resultResponse.isSuccessful()) {
                // Error code "0" marks success; any other code shows the server's message as a
                // toast.
                if (resultResponse.body().getError_code().equals("0")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                    // The shared text is a viewer link made from Global.baseUrl, "pviewer?token=",
                    // and the token that the server returned in data.
                    intent.putExtra(Intent.EXTRA_TEXT, Global.baseUrl + "pviewer?token=" + resultResponse.body().getData());
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.Com_share)));
                } else {
                    Toast.makeText(activity, resultResponse.body().getMessage(), Toast.LENGTH_SHORT).show();
                }

            } else {
                // Non-2xx responses pass their HTTP code to NetworkUtil.checkNetworkError.
                NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);
            }
        }
    }
}
