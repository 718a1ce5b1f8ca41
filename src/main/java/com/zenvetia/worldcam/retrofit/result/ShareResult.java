package com.zenvetia.worldcam.retrofit.result;

/** data is the share token; the viewer link is baseUrl + "pviewer?token=" + token. */
public class ShareResult extends BaseResult<String> {
}
