/*
 * Answer to an image upload; data.fileId is the value that PanoModel's ids take.
 */
package com.zenvetia.worldcam.retrofit.result;

public class AddImageResult extends BaseResult<AddImageResult.DataBean> {

    public static class DataBean {
        private String fileId;

        public String getFileId() { return fileId; }
    }
}
