/*
 * Shows a one-step tip overlay that circles the R.id.tip_add view, lets a tap on the tip open
 * MaterialActivity for a result, and turns that result into its own result before finishing.
 * onResume builds and plays the tip once per instance. onActivityResult handles request 5012,
 * updates Global.WebViewURL with Global.nowId when the material status is 0, and returns RESULT_OK
 * with an ADD_PROJECT flag to the caller.
 */
package com.zenvetia.worldcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;

public class TipAddProjectActivity extends Activity {

    /**
     * Cleared on the first onResume, so returning from MaterialActivity, which resumes this
     * activity again, does not queue a second tip.
     */
    private boolean isFirstTip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.status));

        setContentView(R.layout.activity_add_project_tip);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFirstTip) {
            isFirstTip = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler receives the tip's messages. Only R.id.click_tips starts
                    // MaterialActivity, using request code 5012, which is the code
                    // onActivityResult checks for.
                    TipsManager manager = new TipsManager(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == R.id.click_tips) {
                                Bundle bundle = new Bundle();
                                Intent intent = new Intent();
                                bundle.putInt("PREVIEW_MODE", 4);
                                intent.putExtras(bundle);
                                intent.setClass(TipAddProjectActivity.this, MaterialActivity.class);
                                startActivityForResult(intent, 5012);

                            }
                            super.handleMessage(msg);
                        }
                    });

                    // These are parallel arrays indexed together. The loop runs titles.length
                    // times, so each other array needs at least as many entries; here one window
                    // is added.
                    String[] titles = {""};

                    String[] descriptions = {getResources().getString(R.string.Tip_add_pano_step_four),};
                    FocusRegionType[] types = {FocusRegionType.CIRCLE};
                    int[] targets = {R.id.tip_add,};
                    for (int i = 0; i < titles.length; i++) {
                        TipsWindow window = new TipsWindow(TipAddProjectActivity.this);
                        window.setTitle(titles[i]);
                        window.setDescription(descriptions[i]);
                        window.setMainTarget(new ViewTarget(targets[i], TipAddProjectActivity.this));
                        window.setMainTargetVisible(true);
                        window.setButtonDismiss(true);
                        window.setDrawType(types[i]);
                        manager.add(window);
                    }
                    manager.play();
                }
            }, 50);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 5012 && data != null && data.getExtras() != null){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            if (data.getExtras().getInt("MATERIAL_RESULT_STATUS") == 0) {
                bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT,true);
                Uri url = Uri.parse(Global.WebViewURL);
                // With no looksceneid parameter, the id is appended after '&'. Otherwise
                // everything from the first 'looksceneid' onward is replaced, so later parameters
                // are dropped: '...?a=1&looksceneid=7&b=2' with nowId '9' becomes
                // '...?a=1&looksceneid=9'. A null nowId leaves the URL as is.
                if(url.getQueryParameter("looksceneid") == null && Global.nowId != null){
                    Global.WebViewURL = Global.WebViewURL + "&looksceneid=" + Global.nowId;
                }else if(Global.nowId != null){
                    String[] idStr = Global.WebViewURL.split("looksceneid");
                    Global.WebViewURL = idStr[0] + "looksceneid=" + Global.nowId;
                }
                // nowId is cleared after any status-0 result, whether or not the URL changed.
                Global.nowId = null;
            }else{
                bundle.putBoolean(IntentDef.NewProject.ADD_PROJECT,false);
            }
            Log.v("lynntst","tip return");
            intent.putExtras(bundle);
            // The result is RESULT_OK in both branches; the ADD_PROJECT boolean tells the caller
            // whether the material status was 0.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
