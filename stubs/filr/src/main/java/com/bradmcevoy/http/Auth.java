/*
 * Stand-in for the WebDAV library's Auth (Filr's WebDAV library can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package com.bradmcevoy.http;

/** The Authorization header of a WebDAV request */
public class Auth {
    private final String user;

    public Auth(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return user;
    }
}
