/*
 * Supplies the main screen's pager with a panorama page at position 0 and, only when
 * Define.mSupportAR is true, a plan page at position 1. It keeps the live fragment of each page in
 * public fields and forwards the host's actions to the page at a given position. The edit,
 * back-key and previous actions reach both pages, while confirm, check-all, picture refresh and
 * data notify reach only position 0. Tab icon, colour and text ids sit in parallel arrays indexed
 * by position; SlidingTabLayout reads the text ids when it builds its tabs.
 */
package com.zenvetia.worldcam.fileManage.interfaces.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.fileManage.others.Define;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The three arrays must keep the same order and length. getCount returns the text array's
     * length, so a new page needs an entry in each array, or its getter throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] mTabIconIDs = {R.drawable.selector_slidingtab_panorama,R.drawable.selector_slidingtab_plan,};
    private int[] mTabTextColorIDs = {R.color.white, R.color.title_normal};
    private int[] mTabTextIDs = {R.string.material_panorama_fragment_title,R.string.material_floor_plan_fragment_title};
    private int mPreviewMode = 0;
    public PanoramaFragment mPanoramaFragment;
    public PlanFragment mPlanFragment;

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    /**
     * The returned fragment is also stored, and the forwarding methods below call it. Each
     * position must have been created by the pager before its method is used. After
     * notifyDataSetChanged the fields point to the newly created instances. A fragment the pager
     * restores from saved state skips getItem; instantiateItem stores that one.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                mPanoramaFragment = PanoramaFragment.newInstance();
                return mPanoramaFragment;

            case 1:
                mPlanFragment = PlanFragment.newInstance();
                return mPlanFragment;

            default:
                // The pager only asks for positions below getCount(), which is at most 2, so it
                // never reaches this branch.
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Whether super reuses a restored fragment or calls getItem, the casts below assume
        // position 0 holds a PanoramaFragment and position 1 a PlanFragment, as getItem creates
        // them.
        Object fragment = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                mPanoramaFragment = (PanoramaFragment) fragment;
                break;

            case 1:
                mPlanFragment = (PlanFragment) fragment;
                break;
        }
        return fragment;
    }

    /**
     * This and the next three forwarders act only for position 0; any other position is ignored.
     */
    public void setNotifyDataChange(int position) {
        switch (position) {
            case 0:
                mPanoramaFragment.notifyData();
                break;
        }
    }

    public void mainPressConfirm(int position) {
        switch (position) {
            case 0:
                mPanoramaFragment.mainPressConfirm();
                break;
        }
    }

    public void mainPressCheckAll(int position,boolean checkAll) {
        switch (position) {
            case 0:
                // checkAll is passed through unchanged, so true and false select and clear
                // everything in the panorama page.
                mPanoramaFragment.mainPressCheckAll(checkAll);
                break;
        }
    }

    public void updateAllPicture(int position) {
        switch (position) {
            case 0:
                mPanoramaFragment.updateAllPicture();
                break;
        }
    }

    /**
     * Both pages receive the same isEdited flag; positions above 1 do nothing.
     */
    public void mainPressOnKeyDown(int position, boolean isEdited) {
        switch (position) {
            case 0:
                mPanoramaFragment.mainPressOnKeyDown(isEdited);
                break;

            case 1:
                mPlanFragment.mainPressOnKeyDown(isEdited);
                break;
        }
    }

    public void mainPressPrevious(int position, boolean isEdited) {
        switch (position) {
            case 0:
                mPanoramaFragment.mainPressPrevious(isEdited);
                break;

            case 1:
                mPlanFragment.mainPressPrevious(isEdited);
                break;
        }
    }

    public void mainPressEdit(int position, boolean isEdited) {
        switch (position) {
            case 0:
                mPanoramaFragment.mainPressEdit(isEdited);
                break;

            case 1:
                mPlanFragment.mainPressEdit(isEdited);
                break;
        }
    }

    public void setPreviewMode(int previewMode) {
        mPreviewMode = previewMode;
    }

    // POSITION_NONE makes the pager recreate its fragments on notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // With mSupportAR false the count is 1, so only the panorama page and its tab exist; with
        // it true the count is 2.
        if (Define.mSupportAR) {
            return mTabTextIDs.length;
        }
        return 1;
    }

    /**
     * These getters have no bounds check, so the position must be 0 or 1.
     */
    public int getTabIconID(int position) {
        return mTabIconIDs[position];
    }

    public int getTabTextColorID(int position) {
        return mTabTextColorIDs[position];
    }

    public int getTabTextID(int position) {
        return mTabTextIDs[position];
    }
}
