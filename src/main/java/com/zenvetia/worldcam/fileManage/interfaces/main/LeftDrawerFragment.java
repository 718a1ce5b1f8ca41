/*
 * Builds the left navigation drawer of a MaterialActivity host by inflating its layout, finding a
 * login button and five rows, and attaching a click handler to each. Every handler first closes
 * the host's drawer through its public mDrawer and mLeftFrame fields, so the fragment only works
 * when attached to a MaterialActivity. The login button ends the host. Two rows put a page address
 * into the static Global fields before opening the web view activity, and do so only when
 * NetworkUtil reports a connection. Two rows open the PDF viewer and about screens, and the
 * feedback row collects logs on a background thread and then offers them by mail.
 */
package com.zenvetia.worldcam.fileManage.interfaces.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.AboutActivity;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.PdfViewer;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.util.DateTimeUtil;
import com.zenvetia.worldcam.util.LogCollector;
import com.zenvetia.worldcam.util.LogUtil;
import com.zenvetia.worldcam.util.NetworkUtil;

import java.io.File;

public class LeftDrawerFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, so every handler built there can use it
     * both as a Context and, cast to MaterialActivity, to reach the drawer.
     */
    private Activity mActivity;
    private Button mLoginBT;
    private LinearLayout mExampleLL;
    private LinearLayout mInstructionsLL;
    private LinearLayout mOfficialLL;
    private LinearLayout mFeedbackLL;
    private LinearLayout mAboutLL;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot lets the container supply layout params while the
        // fragment manager adds the view itself.
        View v = inflater.inflate(R.layout.fragment_cardholder_leftdrawer, container, false);
        // init must run before initClick because initClick dereferences the fields that init
        // fills; an id missing from the layout leaves a field null and makes setOnClickListener
        // throw.
        init(v);
        initClick();
        return v;
    }

    private void init(View v) {
        mLoginBT = (Button) v.findViewById(R.id.button_login);
        mExampleLL = (LinearLayout) v.findViewById(R.id.linearLayout_example);
        mInstructionsLL = (LinearLayout) v.findViewById(R.id.linearLayout_instructions);
        mOfficialLL = (LinearLayout) v.findViewById(R.id.linearLayout_official);
        mFeedbackLL = (LinearLayout) v.findViewById(R.id.linearLayout_feedback);
        mAboutLL = (LinearLayout) v.findViewById(R.id.linearLayout_about);
    }

    private void initClick() {
        mLoginBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);
                // Closes the drawer first and then ends the host activity itself, not just this
                // fragment.
                mActivity.finish();
            }
        });

        mExampleLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);

                // When offline the drawer still closes but nothing opens, and no message is shown
                // here.
                if (NetworkUtil.isConnected(mActivity)) {
                    // The address ends in the lang_code string resource, so the page follows the
                    // locale's resources. It travels through static Global fields rather than
                    // intent extras, so both must be set before startActivity.
                    Global.WebViewURL = "https://www.vendor.example/" + mActivity.getString(R.string.lang_code) + "/example";
                    Global.ShowExit = true;

                    Intent intent = new Intent(mActivity, SampleWebViewActivity.class);
                    startActivity(intent);
                }
            }
        });

        mInstructionsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);
                Intent intent = new Intent(mActivity, PdfViewer.class);
                startActivity(intent);
            }
        });

        mOfficialLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);

                if (NetworkUtil.isConnected(mActivity)) {
                    // Same flow as the example row, but it opens the language root path.
                    Global.WebViewURL = "https://www.vendor.example/" + mActivity.getString(R.string.lang_code) + "/";
                    Global.ShowExit = true;

                    Intent intent = new Intent(mActivity, SampleWebViewActivity.class);
                    startActivity(intent);
                }
            }
        });

        mFeedbackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);

                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
                // AsyncTasks instead of waiting on the default serial executor.
                new AsyncTask<Void, Void, Boolean>() {
                    // One collector instance serves both collect() on the worker thread and
                    // sendLogFile() afterwards on the UI thread.
                    private LogCollector mLogCollector = new LogCollector(mActivity);

                    @Override
                    protected void onPreExecute() {}

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the UI thread; its Boolean goes to onPostExecute, which ignores
                        // it.
                        return mLogCollector.collect();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Runs on the UI thread, so resources and startActivity are usable here
                        // while the fragment is still attached. The mail is attempted whatever
                        // collect() returned.
                        if (!isAdded()) {
                            // Without this check, getResources(), getString() and startActivity
                            // would throw if the fragment was detached while the logs were being
                            // collected.
                            return;
                        }
                        String dateInfo = DateTimeUtil.getNowDateInfo();
                        // The subject is the prompt, the build version and the current date,
                        // joined by single spaces.
                        String title = getResources().getString(R.string.Tip_app_feedback_email_prompt) + " " + DateTimeUtil.getBuildVersion(mActivity) + " " + dateInfo;
                        String mailText = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                        // The body starts as the same prompt and is replaced by whatever
                        // LogUtil.getFeedbackInfo returns for it.
                        mailText = LogUtil.getFeedbackInfo(mActivity, mailText);
                        String prefaceText = "Preface\nPreface line 2";
                        // Receives the recipient, subject, body, a fixed two-line preface and the
                        // path of my_app.log in the app-specific external files directory; its
                        // result alone decides whether the chooser below is shown.
                        boolean ok = mLogCollector.sendLogFile("support@feedback.example", title, mailText, prefaceText,
                                mActivity.getExternalFilesDir(null).getPath() + File.separator + "my_app.log");
                        if (!ok) {
                            // An ACTION_SEND that keeps the attachment, with an ACTION_SENDTO
                            // mailto selector that limits the chooser to mail apps. It is only
                            // reached when sendLogFile returned false.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@feedback.example", null)));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});

                            // Attaches the same log file that sendLogFile was given, as the app's
                            // FileProvider content URI.
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, getString(R.string.provider_google), new File(mActivity.getExternalFilesDir(null).getPath() + File.separator + "my_app.log")));
                            // Without this grant the app that receives the intent could not open
                            // the content URI it is given.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);

                            // The chooser title is a fixed string, not a resource, so it is not
                            // translated.
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mAboutLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MaterialActivity)mActivity).mDrawer.closeDrawer(((MaterialActivity)mActivity).mLeftFrame);
                // Like the instructions row, this opens without a network check.
                Intent intent = new Intent(mActivity, AboutActivity.class);
                startActivity(intent);
            }
        });
    }
}
