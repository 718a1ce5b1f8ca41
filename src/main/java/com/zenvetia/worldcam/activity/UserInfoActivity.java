/*
 * Shows the signed-in account's nickname, status, storage use, expiry and subscription, fetched
 * from the server, and lets the user save a new nickname, redeem a 16-character code or open the
 * pricing web page. onCreate binds the views into static fields, which the two nested AsyncTasks
 * read and write directly, so those fields must be set before any task runs. GetUserData fetches
 * the account and fills the views and SharedPreferences. SetUserData sends either the nickname or
 * a code and, after a successful code, queues GetUserData again to refresh. Both tasks run on
 * AsyncTask.SERIAL_EXECUTOR, so queued requests run one after another.
 */
package com.zenvetia.worldcam.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.SetUserDataModel;
import com.zenvetia.worldcam.retrofit.result.SetUserDataResult;
import com.zenvetia.worldcam.retrofit.result.UserDataResult;
import com.zenvetia.worldcam.util.NetworkUtil;
import com.zenvetia.worldcam.util.TimeConverterUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

public class UserInfoActivity extends AppCompatActivity {

    /**
     * These are static so the static nested tasks can reach them; each onCreate reassigns them to
     * the newest instance's views.
     */
    private static EditText name;
    private static EditText code;
    private static TextView status;
    private static TextView usedSpace;
    private static TextView expireTime;
    private static TextView sub;
    private static Button subscribe;
    private static Button start;
    /**
     * Shared with GetUserData and SetUserData.onPostExecute; SetUserData.doInBackground builds its
     * own instance instead.
     */
    private static SharedPreferencesManager sharedPreferencesManager;

    /**
     * Made visible by each task's onPreExecute and hidden in onPostExecute only while the activity
     * is alive and not finishing.
     */
    private static ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.status));
        setContentView(R.layout.activity_user_info);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);

        name = (EditText) findViewById(R.id.et_title);
        status = (TextView) findViewById(R.id.tv_status);
        code = (EditText) findViewById(R.id.tv_code);
        usedSpace = (TextView) findViewById(R.id.tv_used_space);
        expireTime = (TextView) findViewById(R.id.tv_expire_time);
        sub = (TextView) findViewById(R.id.tv_sub);

        start = (Button) findViewById(R.id.bt_start);
        subscribe = (Button) findViewById(R.id.bt_subscribe);

        sharedPreferencesManager = new SharedPreferencesManager(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When offline, no fetch is started: the progress bar is hidden and the fields keep their
        // layout text.
        if(NetworkUtil.isConnected(UserInfoActivity.this)) {
            new GetUserData(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a changed nickname is sent, and the empty-string argument puts SetUserData
                // in nickname mode. When offline or unchanged, the tap does nothing.
                if(!name.getText().toString().equals(sharedPreferencesManager.GetNickname())){
                    if(NetworkUtil.isConnected(UserInfoActivity.this)) {
                        new SetUserData(UserInfoActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
                    }
                }
            }
        });


        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Exactly 16 characters sends the code as the task argument, fewer shows a
                    // length toast, and more than 16 neither sends nor warns.
                    if (code.getText().toString().length() == 16 ) {
                        if (NetworkUtil.isConnected(UserInfoActivity.this)) {
                            new SetUserData(UserInfoActivity.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, code.getText().toString());
                        }
                    }else if(code.getText().toString().length() < 16 ){
                        Toast.makeText(UserInfoActivity.this, R.string.Com_code_length_not_engouth, Toast.LENGTH_LONG).show();
                    }


            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtil.isConnected(UserInfoActivity.this)) {
                    Global.Payment = true;
                    // The pricing URL is the base URL, the lang_code string and /MobilePricing,
                    // with jwt_token set to the stored token minus its first seven characters. The
                    // Global fields are set before SampleWebViewActivity starts; when offline,
                    // nothing happens.
                    Global.WebViewURL = Global.baseUrl + getResources().getString(R.string.lang_code) + "/MobilePricing" + "?jwt_token=" + sharedPreferencesManager.GetToken().substring(7);
                    Global.ShowExit = true;
                    Intent intent = new Intent(UserInfoActivity.this, SampleWebViewActivity.class);
                    startActivity(intent);
                }
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the key, so super.onKeyDown never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the account. doInBackground returns -1 when the call throws IOException and 0
     * otherwise, keeping the Response in a field for onPostExecute on the main thread.
     */
    private static class GetUserData extends AsyncTask<String, Void, Integer> {

        private Response<UserDataResult> resultResponse;
        /**
         * Held weakly so a pending request does not keep the activity alive; onPostExecute skips
         * all UI work if the activity is gone or finishing.
         */
        private final WeakReference<UserInfoActivity> weakActivity;

        GetUserData(UserInfoActivity activity){ weakActivity = new WeakReference<>(activity); }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // A synchronous call using the lang_code string, the stored user id and the stored
            // token.
            Call<UserDataResult> call =
                    RestfulClient.GetUser().GetUserData(weakActivity.get().getString(R.string.lang_code),sharedPreferencesManager.GetId(),sharedPreferencesManager.GetToken());
            try {
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }
            return 0;
        }

        protected void onPostExecute(Integer result) {
            final UserInfoActivity activity = weakActivity.get();
            if(activity != null && ! activity.isFinishing()) {
                progressBar.setVisibility(View.INVISIBLE);
                // A result of -1 means the call threw, so resultResponse is unset and the method
                // must return here before reading it.
                switch (result) {
                    case -1:
                        Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
                        return;
                    default:
                        break;
                }

                // A 2xx response still counts as failed unless the body's error code is "0"; other
                // codes show the server's message in a toast.
                if (resultResponse.isSuccessful()) {

                    boolean flag;

                    // check result
                    switch (resultResponse.body().getError_code()) {
                        case "0":
                            flag = true;
                            break;
                        default:
                            flag = false;
                    }

                    // action
                    if (flag) {
                        // Caches status, nickname and role in SharedPreferences before the views
                        // are updated, and clears any code typed earlier.
                        sharedPreferencesManager.SetUserStatus(resultResponse.body().getData().getAcctStatus());
                        sharedPreferencesManager.SetNickname(resultResponse.body().getData().getNickname());
                        sharedPreferencesManager.SetRoleType(resultResponse.body().getData().getRoleType());

                        code.setText("");
                        name.setText(resultResponse.body().getData().getNickname());
                        // Account status codes 0 to 3 each pick a string; any other value leaves
                        // the status text as it was.
                        switch (resultResponse.body().getData().getAcctStatus()) {
                            case "0":
                                status.setText(activity.getResources().getString(R.string.Com_unconfirm));
                                break;
                            case "1":
                                status.setText(activity.getResources().getString(R.string.Com_active));
                                break;
                            case "2":
                                status.setText(activity.getResources().getString(R.string.Com_suspend));
                                break;
                            case "3":
                                status.setText(activity.getResources().getString(R.string.Com_expired));
                                break;
                        }

                        // Roles 0 and 1 show the code field and the start and subscribe buttons.
                        // Roles 2 and 9 hide them, and view6 and textView9 become GONE so they
                        // take no space. Any other role leaves visibility unchanged.
                        switch (resultResponse.body().getData().getRoleType()) {
                            case "0":
                            case "1":
                                start.setVisibility(View.VISIBLE);
                                code.setVisibility(View.VISIBLE);
                                subscribe.setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.view6).setVisibility(View.VISIBLE);
                                activity.findViewById(R.id.textView9).setVisibility(View.VISIBLE);
                                break;
                            case "2":
                            case "9":
                                start.setVisibility(View.INVISIBLE);
                                code.setVisibility(View.INVISIBLE);
                                subscribe.setVisibility(View.INVISIBLE);
                                activity.findViewById(R.id.view6).setVisibility(View.GONE);
                                activity.findViewById(R.id.textView9).setVisibility(View.GONE);
                                break;
                        }

                        // Sizes are in bytes. Above 1073741824 (1024^3) the total is shown in G,
                        // otherwise in M. For example, used 524288000 and size 2147483648 give
                        // 500.00M/2.00G (24.41%), while a size of exactly 1073741824 shows
                        // 1024.00M.
                        int used = resultResponse.body().getData().getUsedSize();
                        long size = resultResponse.body().getData().getPackageSize();
                        if (size > 1073741824) {
                            usedSpace.setText(String.format("%.2fM/%.2fG (%.2f",
                                    (used / 1024.0 / 1024.0), ((float) size / 1024.0 / 1024.0 / 1024.0), (used / (float) size * 100.0)) + "%)");
                        } else {
                            usedSpace.setText(String.format("%.2fM/%.2fM (%.2f",
                                    (used / 1024.0 / 1024.0), ((float) size / 1024.0 / 1024.0), (used / (float) size * 100.0)) + "%)");
                        }

                        String time = TimeConverterUtil.utc2Local(resultResponse.body().getData().getExpiredTime(),
                                TimeConverterUtil.UTCPattern, TimeConverterUtil.localPattern);
                        expireTime.setText(time);

                        // This runs after the role switch, so an active period hides the subscribe
                        // button even for roles 0 and 1. Moving it above the switch would let the
                        // role branch show the button again.
                        boolean subscribed = resultResponse.body().getData().isIsPeriodActive();
                        if (subscribed) {
                            sub.setText(activity.getResources().getString(R.string.Com_subscribed));
                            subscribe.setVisibility(View.INVISIBLE);
                        }else{
                            sub.setText(activity.getResources().getString(R.string.Com_unsubscribe));
                        }

                    } else {
                        // action for fail
                        Toast.makeText(activity, resultResponse.body().getMessage(), Toast.LENGTH_LONG).show();

                    }
                } else {
                /*
                    Handle response error here via response.code or message
                 */
                    NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);

                }
            }
        }
    }

    /**
     * Sends one change. An empty argument sends the current nickname with a null code; any other
     * argument is sent as the code with a null nickname. The argument is kept in the code field to
     * choose the success toast.
     */
    private static class SetUserData extends AsyncTask<String, Void, Integer> {

        private Response<SetUserDataResult> resultResponse;
        /**
         * Within this task, this String shadows the outer static code EditText.
         */
        private String code;
        private final WeakReference<UserInfoActivity> weakActivity;

        SetUserData(UserInfoActivity activity){ weakActivity = new WeakReference<>(activity); }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            SharedPreferencesManager sharedPreferencesManager;
            // A local SharedPreferencesManager built from the activity supplies the id and token
            // here, not the static one.
            sharedPreferencesManager = new SharedPreferencesManager(weakActivity.get());
            // Both callers pass one non-null argument; equals on a null strings[0] would throw.
            code = strings[0];
            Call<SetUserDataResult> call =
                    strings[0].equals("")?RestfulClient.GetUser().SetUserData(weakActivity.get().getString(R.string.lang_code),sharedPreferencesManager.GetId(), sharedPreferencesManager.GetToken(),new SetUserDataModel(null, name.getText().toString())):
                            RestfulClient.GetUser().SetUserData(weakActivity.get().getString(R.string.lang_code),sharedPreferencesManager.GetId(), sharedPreferencesManager.GetToken(),new SetUserDataModel(strings[0], null));

            try {
                resultResponse = call.execute();
            } catch (IOException e) {
                return -1;
            }
            return 0;
        }

        protected void onPostExecute(Integer result) {
            final UserInfoActivity activity = weakActivity.get();
            if(activity != null && ! activity.isFinishing()) {
                progressBar.setVisibility(View.INVISIBLE);
                switch (result) {
                    case -1:
                        Toast.makeText(activity, R.string.Com_time_exceed, Toast.LENGTH_SHORT).show();
                        return;
                    default:
                        break;
                }

                // This uses the same success rule as GetUserData: a 2xx response whose body error
                // code is "0".
                if (resultResponse.isSuccessful()) {

                    boolean flag;

                    // check result
                    switch (resultResponse.body().getError_code()) {
                        case "0":
                            flag = true;
                            break;
                        default:
                            flag = false;
                    }

                    // action
                    if (flag) {
                        // The nickname is stored from the current text on any success, including a
                        // code redemption.
                        sharedPreferencesManager.SetNickname(name.getText().toString());
                        if(!code.equals("")){
                            Toast.makeText(activity, R.string.Com_start_successful, Toast.LENGTH_LONG).show();
                            // After a redeemed code, the account is fetched again so the status,
                            // role and subscription views refresh. The serial executor runs this
                            // fetch after the current task.
                            new GetUserData(activity).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                        }else{
                            Toast.makeText(activity, R.string.Com_save_successful, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // action for fail
                        Toast.makeText(activity, resultResponse.body().getMessage(), Toast.LENGTH_LONG).show();

                    }
                } else {
                /*
                    Handle response error here via response.code or message
                 */
                    NetworkUtil.checkNetworkError(activity, resultResponse.code(), true);

                }
            }
        }
    }

}
