/*
 * Backs a sticky-header grid of panorama items: each row shows one item's thumbnail, name and
 * selection marker, and items sharing a date string share one header. Rows are inflated and
 * recycled through view holders. A row whose item has no cached bitmap shows a placeholder and
 * starts a background decode. When that decode succeeds, the bitmap is stored on the item and the
 * whole adapter is rebound, so the next bind takes the cached-bitmap path. The edit flag, the mode
 * and the static MaterialActivity.mIsEven flag decide which markers show and which trailing rows
 * are drawn blank.
 */
package com.zenvetia.worldcam.fileManage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.fileManage.objects.PanoramaItems;
import com.zenvetia.worldcam.fileManage.objects.PanoramaItemsRecordTask;
import com.zenvetia.worldcam.fileManage.widget.interfaces.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Although generic, every method that reads an item casts it to PanoramaItems, so a list of any
 * other type fails with ClassCastException on the first header lookup or row bind.
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {


    protected static final String TAG = "StickyGridHeadersSimpleArrayAdapter";

    /**
     * Caches the header's TextView (android.R.id.text1) on the recycled header view, so
     * findViewById runs only when the view is inflated.
     */
    protected class HeaderViewHolder {
        public TextView textView;
    }

    /**
     * Per-row holder stored as the row view's tag; it keeps the eight child views found once at
     * inflation and reused on every rebind of that recycled row.
     */
    protected class ViewTag{
        public ViewTag(ImageView aImageView, ImageView aBackgroundIV, ImageView aClcickIV, TextView aTextView,
                       FrameLayout aFrameLayout_gridview, TextView aTextview_counter, LinearLayout aLinearLayout_gridview, LinearLayout m_LinearLayout_bg){
            mPanoramaIV = aImageView;
            mBackgroundIV = aBackgroundIV;
            mClickIV = aClcickIV;
            mTitleTV = aTextView;
            mPanoramaFL = aFrameLayout_gridview;
            mCounterTV = aTextview_counter;
            mParentMain = aLinearLayout_gridview;
            mCircleBGLL = m_LinearLayout_bg;
        }

        ImageView mPanoramaIV;
        ImageView mBackgroundIV;
        ImageView mClickIV;
        TextView mTitleTV;
        FrameLayout mPanoramaFL;
        TextView mCounterTV;
        LinearLayout mParentMain;
        LinearLayout mCircleBGLL;
    }

    /**
     * Read by position in getView, getHeaderId and the ReadImageTask constructor, so positions
     * must stay valid for this list while tasks are pending.
     */
    private List<T> mItems;

    private LayoutInflater mInflater;
    private Context mContext;

    private int mHeaderResId;
    private int mItemResId;

    /**
     * Target box for both the placeholder and the file thumbnails; getScale compares it by long
     * and short side, so a portrait image is fitted the same as a landscape one.
     */
    private final int THUMBNAIL_WIDTH = 200;
    private final int THUMBNAIL_HEIGHT = 100;
    /**
     * Drawn in both image views until a thumbnail arrives; it stays null when built through the
     * array constructor.
     */
    private Bitmap mBackBP;

    /**
     * Modes 0, 1 and 5 mark selected items with a check icon; any other value shows the item's
     * counter inside a circle instead.
     */
    private int mMode = 0;
    private boolean mIsEdited = false;
    private int mWidth;
    /**
     * Holder of the row currently being bound; it is valid only during one getView call, and the
     * load task gets its views directly rather than reading this field later.
     */
    private ViewTag mViewTag;

    /**
     * One record is added per load started, pairing the position with its task; a row rebound
     * before its load finishes starts another task for the same item.
     */
    private ArrayList<PanoramaItemsRecordTask> mPanoramaItemsRecordTasks;

    public StickyGridHeadersSimpleArrayAdapter(Context context, List<T> items, int headerResId, int itemResId, int aMode, int aWidth) {
        init(context, items, headerResId, itemResId, aMode, aWidth);
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list, so the adapter sees later writes to the
     * array's slots but cannot grow or shrink it.
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, T[] items, int headerResId, int itemResId) {
        init(context, Arrays.asList(items), headerResId, itemResId);

    }

    /**
     * This path sets no placeholder or mode, so those keep their field defaults: null and 0. The
     * cells share the screen width.
     */
    private void init(Context context, List<T> items, int headerResId, int itemResId) {
        mPanoramaItemsRecordTasks = new ArrayList<PanoramaItemsRecordTask>();
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        mContext = context;
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Decodes the placeholder once, here, so getView never reads a resource on the UI thread per
     * row.
     */
    private void init(Context context, List<T> items, int headerResId, int itemResId, int aMode, int aWidth) {
        mPanoramaItemsRecordTasks = new ArrayList<PanoramaItemsRecordTask>();

        // placeholder bitmap shown while thumbnails load
        mBackBP = loadBitmapFromDrawable(context, R.drawable.img_material_source, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

        mContext = context;
        mWidth = aWidth;
        mMode = aMode;
        mItems = items;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // Removing dots and dashes from the date string gives the numeric header id, e.g. "1.2-3"
        // becomes 123; equal strings share a header, and any other non-digit character makes
        // parseLong throw NumberFormatException.
        PanoramaItems items = (PanoramaItems) getItem(position);
        long headerID = Long.parseLong(items.getDate().replace(".", "").replace("-", ""));
        return headerID;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;

        // A recycled header already carries its holder in its tag, so only fresh inflations look
        // up the TextView.
        if (convertView == null) { //set tag:
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        PanoramaItems items = (PanoramaItems) getItem(position);
        holder.textView.setText(items.getDate());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds the holder once per inflated row and reuses it from the tag afterwards;
        // everything below resets each child's state, because a recycled row keeps whatever an
        // earlier position left on it.
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
            mViewTag = new ViewTag(((ImageView) convertView.findViewById(R.id.imageView_panorama)),
                    (ImageView) convertView.findViewById(R.id.imageView_background),
                    (ImageView) convertView.findViewById(R.id.imageView_click),
                    (TextView) convertView.findViewById(R.id.textview_title),
                    (FrameLayout) convertView.findViewById(R.id.frameLayout_gridview),
                    (TextView) convertView.findViewById(R.id.textview_counter),
                    (LinearLayout) convertView.findViewById(R.id.linearLayout_gridview),
                    (LinearLayout) convertView.findViewById(R.id.linearlayout_circle_bg));

            convertView.setTag(mViewTag);
        } else {
            mViewTag = (ViewTag) convertView.getTag();
        }
        if (mItems != null) {
            final float aScale = 2.0F;
            final double mScale = 1.3;
            // Cells are half the width wide and that half divided by 1.3 tall, e.g. mWidth 1080
            // gives 540 wide and (int)(540 / 1.3) = 415 high.
            int mHeight = (int) ((float) mWidth / aScale / mScale);
            PanoramaItems item = (PanoramaItems) mItems.get(position);
            LinearLayout.LayoutParams params = null;

            // The final item gets the gridview_bottom_gap dimension as its height instead, so it
            // serves as bottom padding rather than a full cell.
            if (position == (mItems.size() - 1)) {
                params = new LinearLayout.LayoutParams(mWidth / 2, (int) (mContext.getResources().getDimension(R.dimen.gridview_bottom_gap)));

            } else {
                //use mWidth to set imageview width and height:
                params = new LinearLayout.LayoutParams(mWidth / 2, mHeight);
            }
            mViewTag.mParentMain.setLayoutParams(params);
            // Each child carries the bound position as its tag, overwriting the position left by
            // the row's earlier use.
            mViewTag.mPanoramaIV.setTag(position);
            mViewTag.mPanoramaFL.setTag(position);
            mViewTag.mBackgroundIV.setTag(position);
            mViewTag.mClickIV.setTag(position);
            mViewTag.mTitleTV.setTag(position);
            mViewTag.mParentMain.setTag(position);
            mViewTag.mCounterTV.setTag(position);
            mViewTag.mCircleBGLL.setTag(position);

            mViewTag.mTitleTV.setText(item.getName());
            // Cached-bitmap path: the thumbnail is already on the item, so it is shown at once and
            // no task is started.
            if (item.getBitmap() != null) {
                if (mIsEdited) {
                    if (item.getClicked()) {
                        // Within each branch every marker view gets an explicit visibility, so no
                        // marker from the row's previous item survives recycling.
                        if (mMode == 1 || mMode == 0 || mMode == 5) {
                            mViewTag.mClickIV.setImageResource(R.drawable.image_doc_checked);
                            mViewTag.mCounterTV.setVisibility(View.GONE);
                            mViewTag.mCircleBGLL.setVisibility(View.GONE);
                            mViewTag.mClickIV.setVisibility(View.VISIBLE);
                        } else {
                            mViewTag.mCircleBGLL.setVisibility(View.VISIBLE);
                            mViewTag.mCounterTV.setVisibility(View.VISIBLE);
                            mViewTag.mCounterTV.setText(String.valueOf(item.getCounter()));
                            mViewTag.mClickIV.setVisibility(View.GONE);
                        }

                    } else {
                        if (mMode == 1 || mMode == 0 || mMode == 5) {
                            mViewTag.mClickIV.setImageResource(R.drawable.image_doc_check);
                            mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                            mViewTag.mCircleBGLL.setVisibility(View.GONE);
                            mViewTag.mClickIV.setVisibility(View.VISIBLE);
                        } else {
                            mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                            mViewTag.mCircleBGLL.setVisibility(View.VISIBLE);
                            mViewTag.mClickIV.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mViewTag.mClickIV.setVisibility(View.INVISIBLE);    //preventing overlap from another type.
                    mViewTag.mCounterTV.setVisibility(View.INVISIBLE);    //preventing overlap from another type.
                    mViewTag.mCircleBGLL.setVisibility(View.INVISIBLE);    //preventing overlap from another type.
                }

                mViewTag.mPanoramaIV.setVisibility(View.VISIBLE);
                mViewTag.mBackgroundIV.setVisibility(View.VISIBLE);
                mViewTag.mPanoramaIV.setImageBitmap(item.getBitmap());

                // When mIsEven is set only the last item is blank filler; otherwise the last two
                // are. Their views are made invisible, not gone, so the cells still take up their
                // grid space.
                if (MaterialActivity.mIsEven) {
                    if (position == (mItems.size() - 1)) {
                        mViewTag.mPanoramaIV.setVisibility(View.INVISIBLE);
                        mViewTag.mBackgroundIV.setVisibility(View.INVISIBLE);
                        mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                        mViewTag.mCircleBGLL.setVisibility(View.INVISIBLE);
                        mViewTag.mClickIV.setVisibility(View.INVISIBLE);
                        mViewTag.mTitleTV.setVisibility(View.INVISIBLE);
                    } else {
                        mViewTag.mTitleTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (position == (mItems.size() - 1) || position == (mItems.size() - 2)) {
                        mViewTag.mPanoramaIV.setVisibility(View.INVISIBLE);
                        mViewTag.mBackgroundIV.setVisibility(View.INVISIBLE);
                        mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                        mViewTag.mCircleBGLL.setVisibility(View.INVISIBLE);
                        mViewTag.mClickIV.setVisibility(View.INVISIBLE);
                        mViewTag.mTitleTV.setVisibility(View.INVISIBLE);
                    } else {
                        mViewTag.mTitleTV.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // No-bitmap path: the markers follow the same edit and mode rules as above, then
                // the placeholder is shown and a load begins.
                if (mIsEdited) {
                    if (item.getClicked()) {
                        if (mMode == 1 || mMode == 0 || mMode == 5) {
                            mViewTag.mClickIV.setImageResource(R.drawable.image_doc_checked);
                            mViewTag.mCounterTV.setVisibility(View.GONE);
                            mViewTag.mCircleBGLL.setVisibility(View.GONE);
                            mViewTag.mClickIV.setVisibility(View.VISIBLE);
                        } else {
                            mViewTag.mCircleBGLL.setVisibility(View.VISIBLE);
                            mViewTag.mCounterTV.setVisibility(View.VISIBLE);
                            mViewTag.mCounterTV.setText(String.valueOf(item.getCounter()));
                            mViewTag.mClickIV.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        if (mMode == 1 || mMode == 0 || mMode == 5) {
                            mViewTag.mClickIV.setImageResource(R.drawable.image_doc_check);
                            mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                            mViewTag.mClickIV.setVisibility(View.VISIBLE);
                            mViewTag.mCircleBGLL.setVisibility(View.GONE);
                        } else {
                            mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                            mViewTag.mClickIV.setVisibility(View.INVISIBLE);
                            mViewTag.mCircleBGLL.setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    mViewTag.mClickIV.setVisibility(View.INVISIBLE);
                    mViewTag.mCounterTV.setVisibility(View.INVISIBLE);
                    mViewTag.mCircleBGLL.setVisibility(View.INVISIBLE);
                }

                //show bg image(default) and use thread for loading bmp object:
                mViewTag.mPanoramaIV.setImageBitmap(mBackBP);
                // The thumbnail view stays hidden behind the placeholder; after a load succeeds,
                // the rebind takes the cached-bitmap path, which makes it visible and applies the
                // trailing-filler hiding.
                mViewTag.mPanoramaIV.setVisibility(View.INVISIBLE);
                mViewTag.mBackgroundIV.setImageBitmap(mBackBP);
                mViewTag.mBackgroundIV.setVisibility(View.VISIBLE);
                // The task receives the row's current views and position, and reads the item right
                // away on the UI thread.
                ReadImageTask aReadImageTask = new ReadImageTask(mViewTag.mPanoramaIV, mViewTag.mBackgroundIV, position);
                // The thread pool lets several thumbnails load in parallel.
                aReadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Recorded so the task can later be found by its image view and cancelled.
                mPanoramaItemsRecordTasks.add(new PanoramaItemsRecordTask(position, aReadImageTask));
            }
        }
        return convertView;
    }

    /**
     * Only stores the flag; rows change only when the caller triggers a rebind, for example with
     * notifyDataSetChanged.
     */
    public void intoEditMode(boolean isEdited) {
        mIsEdited = isEdited;
    }

    /**
     * Decodes one item's thumbnail off the UI thread; the result comes back through onPostExecute
     * on the UI thread, where the item and views are updated.
     */
    private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {

        public ImageView mImage;
        public ImageView mBgImageView;
        private int mPosition;
        public PanoramaItems aPanoramaItems;

        public ReadImageTask(ImageView aImage, ImageView aBgImageView, int aPosition) {
            mImage = aImage;
            mBgImageView = aBgImageView;
            mPosition = aPosition;
            // Captured at construction, so the bitmap is stored on the item that was bound when
            // the task started, even if the row is later recycled.
            aPanoramaItems = (PanoramaItems) mItems.get(mPosition);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            // Runs on a pool thread and touches no views; a missing or unreadable file yields
            // null.
            Bitmap aBitmap = loadBitmapFromFile(aPanoramaItems.getThumbnailPath(), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            return aBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap aBitmap) {
            super.onPostExecute(aBitmap);
            aPanoramaItems.setBitmap(aBitmap);
            mImage.setImageBitmap(aBitmap);
            // Shows the placeholder in the background view behind the new thumbnail.
            if (mBackBP != null) {
                mBgImageView.setVisibility(View.VISIBLE);
                mBgImageView.setImageBitmap(mBackBP);
            }
            // The finished bitmap is cached on the item and every row is rebound, so a row
            // recycled to another position since the task started is redrawn from its own item.
            // A thumbnail that failed to load rebinds nothing, or the rebind would load it again.
            if (aBitmap != null) {
                notifyDataSetChanged();
            }
        }
    }

    private void removeUnUsedTask(ImageView aImageView) {
        if (mPanoramaItemsRecordTasks == null) {
            return;
        }
        ArrayList<PanoramaItemsRecordTask> aTasks = new ArrayList<PanoramaItemsRecordTask>();
        for (PanoramaItemsRecordTask task : mPanoramaItemsRecordTasks) {
            if (((ReadImageTask) task.mAsyncTask).mImage.equals(aImageView)) {
                aTasks.add(task);
                task.mAsyncTask.cancel(true);
            }
        }
        for (PanoramaItemsRecordTask aTask : aTasks) {
            mPanoramaItemsRecordTasks.remove(aTask);
        }
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, which pick a sample size, and the
     * second decodes the downsampled pixels.
     */
    private Bitmap loadBitmapFromDrawable(Context context, int resId, int reqWidth, int reqHeight) {
        Bitmap aBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        int scale = 1;

        // The initial value of 1 is always overwritten here.
        scale = getScale(options, reqWidth, reqHeight);

        // Rounds the raw ratio to a power of two no greater than it, so the decoded image is never
        // smaller than the target box.
        int mScale = get2Square(scale);

        options.inSampleSize = mScale;
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and keeps no alpha, halving memory against the default
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        aBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        return aBitmap;
    }

    private Bitmap loadBitmapFromFile(String aPath, int reqWidth, int reqHeight) {
        Bitmap aBitmap = null;
        File aFile = new File(aPath);
        if (aFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds the decode returns null and only fills outWidth and
            // outHeight; the real bitmap comes from the second decode.
            aBitmap = BitmapFactory.decodeFile(aPath, options);

            int scale = 1;

            scale = getScale(options, reqWidth, reqHeight);

            int mScale = get2Square(scale);

            options.inSampleSize = mScale;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            aBitmap = BitmapFactory.decodeFile(aPath, options);
            return aBitmap;
        } else {
            // A missing file yields null; the item keeps no bitmap and its row the placeholder.
            return null;
        }
    }

    /**
     * Compares long side to long side and short to short and takes the larger ratio, e.g. a
     * 1600x800 image against 200x100 gives 1600/200 = 8 and 800/100 = 8, so 8. If the bounds pass
     * fails, the sizes are -1 and the result is 0.
     */
    private int getScale(BitmapFactory.Options aOption, int reqWidth, int reqHeight) {
        float width = aOption.outWidth;
        float height = aOption.outHeight;
        float max = Math.max(width, height);
        float min = Math.min(width, height);

        float scaleW;
        float scaleL;

        scaleW = max / (float) Math.max(reqWidth, reqHeight);
        scaleL = min / (float) Math.min(reqWidth, reqHeight);
        float maxScale = Math.max(scaleW, scaleL);
        // Rounding up means any ratio above a whole number counts as the next one, e.g. 2.1
        // becomes 3.
        int sampleSize = (int) Math.ceil(maxScale);
        return sampleSize;
    }

    // returns the power of two just below the smallest power of two (at least 2) reaching aNumber
    private int get2Square(int aNumber) {
        // Negative input and 0 both give 1, so a failed bounds pass decodes at full size.
        if (aNumber < 0) {
            return 1;
        }
        int aPower = 2;
        int i = 1;
        // Trace for 8: the power goes 2, 4, 8 with i ending at 3, so it returns 4; input 5 also
        // returns 4, 3 returns 2, and 1 or 2 return 1.
        while (aPower < aNumber) {
            i++;
            aPower = (int) Math.pow(2, i);
        }
        return (int) Math.pow(2, i - 1);
    }
}
