package com.zenvetia.worldcam.fileManage.interfaces.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.worldcam.R;

/**
 * Floor plan tab of MaterialActivity. It follows the activity's edit mode like PanoramaFragment.
 */
public class PlanFragment extends Fragment {
    private boolean mIsEdited = false;

    public static synchronized PlanFragment newInstance() {
        return new PlanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_material_plan_holder, container, false);
    }

    public void mainPressOnKeyDown(boolean isEdited) {
        mIsEdited = isEdited;
    }

    public void mainPressPrevious(boolean isEdited) {
        mIsEdited = isEdited;
    }

    public void mainPressEdit(boolean isEdited) {
        mIsEdited = isEdited;
    }
}
