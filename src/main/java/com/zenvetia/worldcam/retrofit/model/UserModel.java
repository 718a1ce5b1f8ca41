package com.zenvetia.worldcam.retrofit.model;

/** Body of POST api/{culture}/User (sign-up); password as RestManager.encodePassword gives it. */
public class UserModel {
    public String account;
    public String password;
    public String nickname;

    public UserModel(String account, String password, String nickname) {
        this.account = account;
        this.password = password;
        this.nickname = nickname;
    }
}
