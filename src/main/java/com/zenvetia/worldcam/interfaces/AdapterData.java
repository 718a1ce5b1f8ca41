package com.zenvetia.worldcam.interfaces;

/**
 * One project row of MyAdapter. The fields are public because MainPageActivity updates a row in
 * place after returning from the web view.
 */
public class AdapterData {
    /** Viewer page of the project. */
    public String url;
    /** Editor page of the project. */
    public String editUrl;
    /** Preview image path (relative to Global.baseUrl or absolute); null when there is none. */
    public String imageUrl;
    public String fileName;
    public String dateTime;
    public String fileSize;
    public String state;
    public String id;

    public AdapterData(String url, String editUrl, String imageUrl, String fileName,
                       String dateTime, String fileSize, String state, String id) {
        this.url = url;
        this.editUrl = editUrl;
        this.imageUrl = imageUrl;
        this.fileName = fileName;
        this.dateTime = dateTime;
        this.fileSize = fileSize;
        this.state = state;
        this.id = id;
    }
}
