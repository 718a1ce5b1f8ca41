package com.zenvetia.worldcam.fileManage.widget.interfaces;

/**
 * An adapter that gives each item a header id (items with the same id share one header) and the
 * header view; StickyGridHeadersGridView wraps it to lay out the headers.
 */
public interface StickyGridHeadersSimpleAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {
}
