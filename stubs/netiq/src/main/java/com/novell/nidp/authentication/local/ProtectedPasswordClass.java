/*
 * Stand-in for NetIQ Access Manager's ProtectedPasswordClass (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.authentication.local;

import java.util.ArrayList;
import java.util.Properties;

import com.novell.nidp.common.authority.UserAuthority;

/** The password class for a login page over a protected channel */
public class ProtectedPasswordClass extends PasswordClass {

    public ProtectedPasswordClass(Properties props, ArrayList<UserAuthority> uStores) {
        super(props, uStores);
    }

    @Override
    public String getType() {
        return "ProtectedPassword";
    }
}
