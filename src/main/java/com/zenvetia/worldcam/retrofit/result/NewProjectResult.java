/*
 * Answer to creating a project; data.id is the new project's id.
 */
package com.zenvetia.worldcam.retrofit.result;

public class NewProjectResult extends BaseResult<NewProjectResult.DataBean> {

    public static class DataBean {
        private String id;

        public String getId() { return id; }
    }
}
