/*
 * Answer to a JwtModel request, for both sign-in and refresh. data holds the access token, its
 * lifetime, the user's id, and a profile with account status and nickname. Every field is private
 * with only a getter, so code here can only read the values.
 */
package com.zenvetia.worldcam.retrofit.result;

public class JwtResult extends BaseResult<JwtResult.DataBean> {

    public static class DataBean {
        private String access_token;
        /** Seconds. */
        private int expires_in;
        private String userId;
        private UserProfileBean userProfile;

        public String getAccess_token() { return access_token; }

        public int getExpires_in() { return expires_in; }

        public String getUserId() { return userId; }

        public UserProfileBean getUserProfile() { return userProfile; }

        public static class UserProfileBean {
            /** "0" unconfirmed, "1" active, "2" suspended, "3" expired. */
            private String acctStatus;
            private String nickname;

            public String getAcctStatus() { return acctStatus; }

            public String getNickname() { return nickname; }
        }
    }
}
