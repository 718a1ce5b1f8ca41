/*
 * Shows the project screen's three floating action buttons and launches the screens behind them:
 * the material browser in preview mode 0, the custom camera for panoramas and, when online,
 * new-project creation. Before creating a project the stored user status is checked; status "3"
 * shows a CommonUtility message with the token instead of opening NewProjectActivity. That
 * activity's result returns through onActivityResult, which, if the result asks for it and the
 * network is up, opens SampleWebViewActivity with a refresh flag through the host activity. The
 * SharedPreferencesManager built in onAttach is what the create button reads.
 */
package com.zenvetia.worldcam.interfaces.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.CustomCameraActivity;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.NewProjectActivity;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.util.CommonUtility;
import com.zenvetia.worldcam.util.NetworkUtil;

public class ProjectFragment extends Fragment {
    private Activity mActivity;

    /**
     * The fab and progress bar fields are public and assigned in onCreateView, so they stay null
     * until the view exists.
     */
    public FloatingActionButton mFabCreateProject;      // fab: create project
    public FloatingActionButton mFabMaterial;           // fab: material
    public FloatingActionButton mFabMakePanorama;       // fab: make panorama
    public ProgressBar mProgressBar;                    // ProgressBar

    /**
     * Built in onAttach from the host, so it exists before any click handler set up in
     * onCreateView can run.
     */
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        sharedPreferencesManager = new SharedPreferencesManager(mActivity);
    }

    /**
     * Each call returns a new fragment with no arguments; synchronized only serializes the calls.
     */
    public static synchronized ProjectFragment newInstance() {
        ProjectFragment fragmentProject = new ProjectFragment();
        return fragmentProject;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment after a
     * configuration change or process restart.
     */
    public ProjectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onResume();

        View viewCardHolder = inflater.inflate(R.layout.fragment_project_holder, container, false);

        // 素材
        mFabMaterial = (FloatingActionButton) viewCardHolder.findViewById(R.id.FloatingActionButton_Material);
        mFabMaterial.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabMaterial.setImageResource(R.drawable.selector_fab_material);
        mFabMaterial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle mBundle = new Bundle();
                // MaterialActivity receives PREVIEW_MODE 0 in its extras.
                mBundle.putInt("PREVIEW_MODE", 0);
                Intent mIntent = new Intent();
                mIntent.putExtras(mBundle);
                mIntent.setClass(ProjectFragment.this.getActivity(), MaterialActivity.class);
                ProjectFragment.this.startActivity(mIntent);
            }
        });

        // 製作全景圖
        mFabMakePanorama = (FloatingActionButton) viewCardHolder.findViewById(R.id.FloatingActionButton_MakePanorama);
        mFabMakePanorama.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabMakePanorama.setImageResource(R.drawable.selector_fab_makepanorama);
        mFabMakePanorama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProjectFragment.this.getActivity(), CustomCameraActivity.class);
                ProjectFragment.this.startActivity(intent);
            }
        });

        // 創建專案
        mFabCreateProject = (FloatingActionButton) viewCardHolder.findViewById(R.id.FloatingActionButton_CreateProject);
        mFabCreateProject.setColorNormal(getResources().getColor(R.color.background_toolbar));
        mFabCreateProject.setImageResource(R.drawable.selector_fab_create_project);
        mFabCreateProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // creating a project needs a network connection
                if (NetworkUtil.isConnected(mActivity)) {
                    // Reached only when online; offline, the tap does nothing, with no drawer
                    // closed and no message shown. A status string equal to "3" routes to
                    // CommonUtility.show with the stored token instead of the new-project screen.
                    String userStatus = sharedPreferencesManager.GetUserStatus();
                    if(userStatus.equals("3")) {
                        CommonUtility.show(mActivity, sharedPreferencesManager.GetToken());
                    }
                    else {
                        // create a project
                        Global.Latitude = -1;
                        // Latitude, longitude and address in Global are reset to -1, -1 and null
                        // before each launch, so values left from an earlier run do not carry into
                        // NewProjectActivity.
                        Global.Longitude = -1;
                        Global.Address = null;
                        Intent startIntent = new Intent(mActivity, NewProjectActivity.class);
                        // Request code NEW_PROJECT matches the creating-a-project branch in
                        // onActivityResult.
                        startActivityForResult(startIntent, IntentDef.NEW_PROJECT);
                    }
                }
            }
        });

        // ProgressBar
        mProgressBar = (ProgressBar) viewCardHolder.findViewById(R.id.progressBar2);

        return viewCardHolder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Bundle mBundle;
        // Requests are told apart only by requestCode; resultCode is never checked, so a cancelled
        // result carrying a non-null intent is handled like a successful one.
        super.onActivityResult(requestCode, resultCode, intent);

        // view project
        if(requestCode == 5001)
        {
            if(intent != null) {
                mBundle = intent.getExtras();
                mBundle.getInt("PREVIEW_RESULT_STATUS");
            }
        }
        // creating a project
        else if (requestCode == IntentDef.NEW_PROJECT) {
            // The returned intent must carry extras; ADD_PROJECT reads as false when the key is
            // absent, and then no web view opens.
            if (intent != null) {
                mBundle = intent.getExtras();
                boolean isNotify = mBundle.getBoolean(IntentDef.NewProject.ADD_PROJECT);

                if(isNotify) {
                    // Offline, the refresh is skipped without any message.
                    if(NetworkUtil.isConnected(mActivity)) {
                        Intent startIntent = new Intent(mActivity, SampleWebViewActivity.class);
                        Bundle bundle = new Bundle();
                        // REFRESH true is the only data passed to SampleWebViewActivity here;
                        // unlike the drawer's web rows, nothing is written to Global.
                        bundle.putBoolean(IntentDef.WebView.REFRESH, true);
                        startIntent.putExtras(bundle);
                        // This is started through the host activity, so result Update_PROJECT goes to
                        // the activity's onActivityResult and not to this method.
                        mActivity.startActivityForResult(startIntent, IntentDef.Update_PROJECT);
                    }
                }
            }
        }
    }
}
