/*
 * Stand-in for the WebDAV library's Resource (Filr's WebDAV library can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package com.bradmcevoy.http;

public interface Resource {
    String getRealm();
}
