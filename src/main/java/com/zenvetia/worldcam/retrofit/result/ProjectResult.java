package com.zenvetia.worldcam.retrofit.result;

import java.util.List;

/** One page of the account's projects; totalRecords counts every match of the query. */
public class ProjectResult extends BaseResult<ProjectResult.DataBean> {

    public static class DataBean {
        private int totalRecords;
        private List<RecordsBean> records;

        public int getTotalRecords() { return totalRecords; }

        public List<RecordsBean> getRecords() { return records; }

        public static class RecordsBean {
            private String id;
            private String name;
            /** UTC, yyyy-MM-dd'T'HH:mm:ss. */
            private String createTime;
            /** Bytes, in decimal (a JSON number read as text, as the list shows it). */
            private String projectSize;
            /** "0" draft, "1" published. */
            private String status;
            /** Null while the project has no pano. */
            private DefaultPanoBean defaultPano;

            public String getId() { return id; }

            public String getName() { return name; }

            public String getCreateTime() { return createTime; }

            public String getProjectSize() { return projectSize; }

            public String getStatus() { return status; }

            public DefaultPanoBean getDefaultPano() { return defaultPano; }

            public static class DefaultPanoBean {
                private PreviewImageBean previewImage;

                public PreviewImageBean getPreviewImage() { return previewImage; }

                public static class PreviewImageBean {
                    private String path;

                    public String getPath() { return path; }
                }
            }
        }
    }
}
