/*
 * A ViewPager with the two constructors used for creation in code and inflation from XML, adding
 * no behaviour of its own.
 */
package com.zenvetia.worldcam.fileManage.interfaces.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MainViewPager extends ViewPager {

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
