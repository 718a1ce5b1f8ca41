package com.zenvetia.worldcam.retrofit.result;

/** Envelope only; data is unused. */
public class ForgetPasswordResult extends BaseResult<Object> {
}
