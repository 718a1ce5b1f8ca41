package com.zenvetia.worldcam.fileManage.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid whose items are grouped under sticky date headers taken from the adapter's getHeaderId.
 * OnHeaderClickListener and OnHeaderLongClickListener are the library's nested interfaces.
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
