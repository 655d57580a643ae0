/*
 * Stand-in for NetIQ Access Manager's NIDPPrincipal (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp;

import com.novell.nidp.common.authority.UserAuthority;

/** A user found in a user store */
public class NIDPPrincipal {
    private final UserAuthority authority;
    private final String userName;

    public NIDPPrincipal(UserAuthority authority, String userName) {
        this.authority = authority;
        this.userName = userName;
    }

    public UserAuthority getAuthority() {
        return authority;
    }

    public String getAuthorityName() {
        return authority.getDisplayName();
    }

    @Override
    public String toString() {
        return "cn=" + userName + " (" + authority.getDisplayName() + ")";
    }
}
