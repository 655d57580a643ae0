/*
 * Stand-in for NetIQ Access Manager's PasswordClass (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.authentication.local;

import java.util.ArrayList;
import java.util.Properties;

import com.novell.nidp.common.authority.PasswordExpiredException;
import com.novell.nidp.common.authority.PasswordExpiringException;
import com.novell.nidp.common.authority.UserAuthority;

/** Name and password posted from the login page, checked against the user stores */
public class PasswordClass extends LocalAuthenticationClass {

    public PasswordClass(Properties props, ArrayList<UserAuthority> uStores) {
        super(props, uStores);
    }

    @Override
    public String getType() {
        return "Password";
    }

    @Override
    protected int doAuthenticate() {
        String id = m_Request.getParameter("Ecom_User_ID");
        if (id != null && !id.isEmpty()) {
            try {
                if (authenticateWithPassword(id, m_Request.getParameter("Ecom_Password"))) {
                    return 0;
                }
            } catch (PasswordExpiringException e) {
                m_PasswordException = e;
                return 4;
            } catch (PasswordExpiredException e) {
                return 5;
            }
            m_Request.setAttribute("loginError", getUserErrorMsg());
        }
        m_PageToShow = new PageToShow("login");
        return id != null && !id.isEmpty() ? 2 : 6;
    }
}
