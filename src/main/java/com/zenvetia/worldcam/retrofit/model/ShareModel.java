package com.zenvetia.worldcam.retrofit.model;

/** Body of POST api/{culture}/Share: the project to share; expiredTime null means no end. */
public class ShareModel {
    public String projectId;
    public boolean isPublic;
    public String expiredTime;

    public ShareModel(String projectId, boolean isPublic, String expiredTime) {
        this.projectId = projectId;
        this.isPublic = isPublic;
        this.expiredTime = expiredTime;
    }
}
