package com.zenvetia.worldcam.retrofit.model;

/** Body of PUT api/{culture}/User/{id}: an activation code or a new nickname (the other null). */
public class SetUserDataModel {
    public String code;
    public String nickname;

    public SetUserDataModel(String code, String nickname) {
        this.code = code;
        this.nickname = nickname;
    }
}
