/*
 * Stand-in for Retain's UserUID (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.model;

public class UserUID {
    private String uid;
    private String userName;
    private int uidType;
    private int uidSubType;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUidType(int uidType) {
        this.uidType = uidType;
    }

    public void setUidSubType(int uidSubType) {
        this.uidSubType = uidSubType;
    }

    @Override
    public String toString() {
        return userName + ":" + uid + " (type " + uidType + "." + uidSubType + ")";
    }
}
