package com.zenvetia.worldcam.retrofit.model;

/** Body of POST api/{culture}/Project/{project_id}/pano: ids are AddImageResult file ids. */
public class PanoModel {
    public String name;
    public String imageFileId;
    public String previewImageFileId;

    public PanoModel(String name, String imageFileId, String previewImageFileId) {
        this.name = name;
        this.imageFileId = imageFileId;
        this.previewImageFileId = previewImageFileId;
    }
}
