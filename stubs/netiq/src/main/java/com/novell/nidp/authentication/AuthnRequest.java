/*
 * Stand-in for NetIQ Access Manager's AuthnRequest (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.authentication;

/** The authentication request a login page returns to */
public class AuthnRequest {
    private final String target;

    public AuthnRequest(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
