/*
 * Account details in the shared envelope: status and nickname, role type, bytes used and the
 * plan's package size, the plan's expiry time, and whether its period is active. Nothing here sets
 * the fields; each getter returns its field as read, and isIsPeriodActive returns isPeriodActive.
 */
package com.zenvetia.worldcam.retrofit.result;

public class UserDataResult extends BaseResult<UserDataResult.DataBean> {

    public static class DataBean {
        /** "0" unconfirmed, "1" active, "2" suspended, "3" expired. */
        private String acctStatus;
        private String nickname;
        private String roleType;
        /** Bytes. */
        private int usedSize;
        /** Bytes. */
        private long packageSize;
        /** UTC, yyyy-MM-dd'T'HH:mm:ss. */
        private String expiredTime;
        private boolean isPeriodActive;

        public String getAcctStatus() { return acctStatus; }

        public String getNickname() { return nickname; }

        public String getRoleType() { return roleType; }

        public int getUsedSize() { return usedSize; }

        public long getPackageSize() { return packageSize; }

        public String getExpiredTime() { return expiredTime; }

        public boolean isIsPeriodActive() { return isPeriodActive; }
    }
}
