/*
 * Stand-in for Retain's User (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.model;

/** A row of Retain's user table */
public class User {
    private String userId;
    private int canExpire;
    private long lastLoginTime;
    private long expireTime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getCanExpire() {
        return canExpire;
    }

    public void setCanExpire(int canExpire) {
        this.canExpire = canExpire;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
