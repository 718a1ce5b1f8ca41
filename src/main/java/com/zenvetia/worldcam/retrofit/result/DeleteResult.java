package com.zenvetia.worldcam.retrofit.result;

/** Envelope only; data is unused. */
public class DeleteResult extends BaseResult<Object> {
}
