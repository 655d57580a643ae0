/*
 * Stand-in for the WebDAV library's AuthenticationHandler (Filr's WebDAV library can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package com.bradmcevoy.http;

public interface AuthenticationHandler {
    boolean supports(Resource r, Request request);

    Object authenticate(Resource resource, Request request);

    String getChallenge(Resource resource, Request request);

    boolean isCompatible(Resource resource);
}
