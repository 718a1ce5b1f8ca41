package com.zenvetia.worldcam.fileManage.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round floating action button inflated from layouts; setColorNormal and the icon come from the
 * library button.
 */
public class FloatingActionButton extends com.getbase.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
