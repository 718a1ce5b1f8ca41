package com.zenvetia.worldcam.retrofit.result;

/** Envelope only; data is unused. */
public class SetUserDataResult extends BaseResult<Object> {
}
