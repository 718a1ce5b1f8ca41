package com.zenvetia.worldcam.retrofit.result;

/**
 * The service's answer envelope, shared by every result: error_code "0" means success, any other
 * code comes with a message saying why. data holds the answer itself.
 */
public class BaseResult<T> {
    private String error_code;
    private String message;
    private T data;

    public String getError_code() { return error_code; }

    public String getMessage() { return message; }

    public T getData() { return data; }
}
