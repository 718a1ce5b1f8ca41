package com.zenvetia.worldcam.retrofit.model;

/** Body of PUT api/{culture}/Project/{project_id}; a null field is left unchanged. */
public class UpdateProjectModel {
    public String name;
    public String description;

    public UpdateProjectModel(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
