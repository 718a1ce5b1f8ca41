/*
 * Request body for creating a project: name, description, tags, and a place given both as an
 * address and as longitude and latitude text. The constructor stores each argument unchanged,
 * keeping the caller's tag list itself rather than a copy.
 */
package com.zenvetia.worldcam.retrofit.model;

import java.util.List;

/** Body of POST api/{culture}/Project. isCommit publishes the project at once. */
public class NewProjectModel {
    public String name;
    public String description;
    public boolean isCommit;
    public List<String> tags;
    public String address;
    public String longitude;
    public String latitude;

    public NewProjectModel(String name, String description, boolean isCommit, List<String> tags,
                           String address, String longitude, String latitude) {
        this.name = name;
        this.description = description;
        this.isCommit = isCommit;
        this.tags = tags;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
