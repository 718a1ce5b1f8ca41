package com.zenvetia.worldcam.fileManage.objects;

/**
 * One row of the picture table. Times are Unix seconds; mDate is "yyyy-MM-dd".
 */
public class PictureTable {
    public String mPictureID;
    public String mPicturePath;
    public String mThumbnailPicturePath;
    public String mPictureName;
    public String mDate;
    public long mCreateTime;
    public long mFixTime;

    public PictureTable(String id, String picturePath, String thumbnailPath, String name, String date, long createTime, long fixTime) {
        mPictureID = id;
        mPicturePath = picturePath;
        mThumbnailPicturePath = thumbnailPath;
        mPictureName = name;
        mDate = date;
        mCreateTime = createTime;
        mFixTime = fixTime;
    }
}
