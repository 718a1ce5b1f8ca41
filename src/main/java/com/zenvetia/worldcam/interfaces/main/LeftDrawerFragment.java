/*
 * Builds the side drawer's menu and wires each row to an action: editing the account, logging out,
 * opening the sample or home web pages, the PDF manual, the about screen, or sending a problem
 * report. Every intent, preference write and drawer lookup goes through the host activity captured
 * in onAttach. Web pages reach SampleWebViewActivity through static Global fields set just before
 * launch, and rows that need the network close the host's drawer instead when offline. The report
 * row collects logs on a background thread, then on the UI thread tries the collector's own send
 * and falls back to a mail chooser with the log attached.
 */
package com.zenvetia.worldcam.interfaces.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.AboutActivity;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.MainActivity;
import com.zenvetia.worldcam.activity.PdfViewer;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.activity.UserInfoActivity;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.util.DateTimeUtil;
import com.zenvetia.worldcam.util.LogCollector;
import com.zenvetia.worldcam.util.LogUtil;
import com.zenvetia.worldcam.util.NetworkUtil;

import java.io.File;

/**
 * The host activity's layout must contain drawerLayout_CardHolder, since every offline branch
 * looks it up there and calls closeDrawers on it.
 */
public class LeftDrawerFragment extends Fragment {
    /**
     * Host activity, set in onAttach before onCreateView runs; all listeners build their intents
     * and find views through it.
     */
    private Activity mActivity;
    /**
     * Display name read from the arguments in onCreateView and shown in the account row.
     */
    private String mNickName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; its "nickname" entry is the name
        // shown, and a missing key yields null.
        mNickName = getArguments().getString("nickname");
		View viewDrawSideOverView = inflater.inflate(R.layout.fragment_holder_leftdrawer, container, false);

        // 使用者帳號名稱
        LinearLayout lLayoutAccount = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_AccountName);
        // Online, this opens UserInfoActivity for a result; offline, the tap only closes the
        // drawer.
        lLayoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    Intent startIntent = new Intent(mActivity, UserInfoActivity.class);
                    // Request code Update_Name. This fragment's onActivityResult only calls super, so
                    // the result is not read here.
                    startActivityForResult(startIntent, IntentDef.Update_Name);
                }
                else {
                    DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawerLayout_CardHolder);
                    drawerLayout.closeDrawers();
                }
            }
        });
		TextView tvAccountName = (TextView) viewDrawSideOverView.findViewById(R.id.leftDrawer_textView_AccountName);
		tvAccountName.setText(mNickName);

        // 登出
		FrameLayout flayLogout = (FrameLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_button_Logout);
		flayLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Logout overwrites the stored token, starts MainActivity and finishes the host,
                // so pressing back does not return to this screen.
                SharedPreferencesManager manager = new SharedPreferencesManager(mActivity);
                manager.SetToken("");
                Intent intent = new Intent(mActivity, MainActivity.class);
                startActivity(intent);
                mActivity.finish();
			}
		});
		
		// 客戶端範例
        LinearLayout lLayoutSample = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_Sample);
        lLayoutSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    // The URL is the site root, then the lang_code string resource, then the
                    // example path, so the page follows the app's locale; WebViewURL and ShowExit
                    // must both be set before startActivity.
                    Global.WebViewURL = "https://www.product.example/" + mActivity.getString(R.string.lang_code) + "/example";

                    Global.ShowExit = true;
                    Intent intent = new Intent(mActivity, SampleWebViewActivity.class);
                    startActivity(intent);
                } else {
                    DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawerLayout_CardHolder);
                    drawerLayout.closeDrawers();
                }
            }
        });

        // 顯示使用手冊
        LinearLayout lLayoutManual = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_Manual);
        lLayoutManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual opens with no network check, unlike the web rows.
                Intent intent = new Intent(mActivity, PdfViewer.class);
                startActivity(intent);
            }
        });

        // 官方網站
        LinearLayout lLayoutHomepage = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_Homepage);
        lLayoutHomepage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected(mActivity)) {
                    // Same launch as the sample row, but pointing at the localized site root; the
                    // two rows differ only in the path after the language code.
                    Global.WebViewURL = "https://www.product.example/" + mActivity.getString(R.string.lang_code) + "/";

                    Global.ShowExit = true;
                    Intent intent = new Intent(mActivity, SampleWebViewActivity.class);
                    startActivity(intent);
                } else {
                    DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawerLayout_CardHolder);
                    drawerLayout.closeDrawers();
                }
            }
        });

        // 回報問題
        LinearLayout lLayoutReport = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_Report);
        lLayoutReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses THREAD_POOL_EXECUTOR rather than the default serial executor, so collection
                // is not queued behind other AsyncTasks; each tap starts a new task with its own
                // LogCollector.
                new AsyncTask<Void, Void, Boolean>() {
                    // Built with the task object on the UI thread and shared by collect() in the
                    // background and sendLogFile() afterwards.
                    private LogCollector mLogCollector = new LogCollector(mActivity);
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        // Runs off the UI thread; its Boolean reaches onPostExecute as success.
                        return mLogCollector.collect();
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Runs on the UI thread after collect(), whatever it returned, so a send
                        // is tried either way, unless the screen has gone meanwhile.
                        if (!isAdded()) {
                            // getResources() and getString() below throw IllegalStateException on
                            // a detached fragment, so the report stops here once the drawer has
                            // gone.
                            return;
                        }
                        String date = DateTimeUtil.getNowDateInfo();
                        // The subject joins the prompt, the build version and the current date
                        // with spaces; with prompt P, version V and date D it reads "P V D", and
                        // the body reuses the same prompt.
                        String subject = getResources().getString(R.string.Tip_app_feedback_email_prompt) + " " + DateTimeUtil.getBuildVersion(mActivity) + " " + date;
                        String bodyprompt = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                        String body = LogUtil.getFeedbackInfo(mActivity, bodyprompt);
                        String address = "feedback@vendor.example";
                        String prefaceContent="Preface\nPreface line 2";
                        // The attachment is my_app.log in the app's external files directory; the
                        // fallback below rebuilds the same path for its content URI.
                        String attachments = mActivity.getExternalFilesDir(null).getPath() + File.separator + "my_app.log";

                        boolean result = mLogCollector.sendLogFile(address, subject, body, prefaceContent, attachments);

                        // if sending the logs failed, fall back to the system email app to send the file.
                        if(!result) {
                            // An ACTION_SEND that keeps the attachment, with an ACTION_SENDTO
                            // mailto selector that limits the choice to apps that handle mail
                            // addresses. The file goes out as the app's FileProvider content URI.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto",address, null)));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                            // FileProvider turns the file into a content URI under the authority
                            // named by provider_google; getUriForFile throws
                            // IllegalArgumentException if the file is outside the paths that
                            // provider shares.
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, getString(R.string.provider_google), new File(mActivity.getExternalFilesDir(null).getPath() + File.separator + "my_app.log")));
                            // Lets the chosen mail app read the content URI without any storage
                            // permission of its own.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                            // The chooser lists apps that match the mailto selector; subject and
                            // body are the same as for the direct send.
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

		// 關於
        LinearLayout lLayoutAbout = (LinearLayout) viewDrawSideOverView.findViewById(R.id.leftDrawer_linearLayout_About);
        lLayoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // About opens with no network check.
                Intent startIntent = new Intent(mActivity, AboutActivity.class);
                startActivity(startIntent);
            }
        });

        return viewDrawSideOverView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// No request code is handled here, including Update_Name from the account row.
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
