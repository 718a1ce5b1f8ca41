package com.zenvetia.worldcam.retrofit.model;

/**
 * Body of POST api/{culture}/Jwt. grant_type "password" signs in with account and password (the
 * password as RestManager.encodePassword gives it); "refresh_token" swaps refresh_token (the
 * current access token) for a new one. client_id and is_mobile identify the caller.
 */
public class JwtModel {
    public String grant_type;
    public String refresh_token;
    public String account;
    public String password;
    public String client_id;
    public boolean is_mobile;

    public JwtModel(String grant_type, String refresh_token, String account, String password,
                    String client_id, boolean is_mobile) {
        this.grant_type = grant_type;
        this.refresh_token = refresh_token;
        this.account = account;
        this.password = password;
        this.client_id = client_id;
        this.is_mobile = is_mobile;
    }
}
