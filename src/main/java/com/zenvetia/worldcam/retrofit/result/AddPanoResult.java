/*
 * Answer to adding a pano; data.id is the new pano's id.
 */
package com.zenvetia.worldcam.retrofit.result;

public class AddPanoResult extends BaseResult<AddPanoResult.DataBean> {

    public static class DataBean {
        private String id;

        public String getId() { return id; }
    }
}
