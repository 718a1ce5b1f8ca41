/*
 * Carries the file ids of a pano's new full image and new preview; the constructor stores both as
 * given.
 */
package com.zenvetia.worldcam.retrofit.model;

/** Body of PUT api/{culture}/Project/{project_id}/pano/{pano_id}: the replacement images. */
public class UpdatePanoModel {
    public String imageFileId;
    public String previewImageFileId;

    public UpdatePanoModel(String imageFileId, String previewImageFileId) {
        this.imageFileId = imageFileId;
        this.previewImageFileId = previewImageFileId;
    }
}
