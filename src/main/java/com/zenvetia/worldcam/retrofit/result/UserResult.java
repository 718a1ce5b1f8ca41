package com.zenvetia.worldcam.retrofit.result;

/** Answer to sign-up; data is the new user's id. */
public class UserResult extends BaseResult<String> {
}
