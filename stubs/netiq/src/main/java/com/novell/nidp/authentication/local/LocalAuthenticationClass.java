/*
 * Stand-in for NetIQ Access Manager's LocalAuthenticationClass (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.authentication.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.authentication.AuthnRequest;
import com.novell.nidp.common.authority.PasswordExpiredException;
import com.novell.nidp.common.authority.PasswordExpiringException;
import com.novell.nidp.common.authority.UserAuthority;

/**
 * An authentication class: authenticate() answers 0 (authenticated), 2 (not authenticated),
 * 4 (password expiring), 5 (password expired) or 6 (show the page).
 */
public abstract class LocalAuthenticationClass {
    protected HttpServletRequest m_Request;
    protected ArrayList<UserAuthority> m_UserStores;
    protected PageToShow m_PageToShow;
    protected NIDPPrincipal m_ExpiredPrincipal;
    protected Exception m_PasswordException;
    private final Properties properties;
    private NIDPPrincipal principal;
    private String userId;
    private String returnURL;
    private boolean following;

    public LocalAuthenticationClass(Properties props, ArrayList<UserAuthority> uStores) {
        this.properties = props;
        this.m_UserStores = uStores;
    }

    public abstract String getType();

    protected abstract int doAuthenticate();

    public void initializeRequest(HttpServletRequest request, HttpServletResponse response, NIDPSession session,
            NIDPSessionData data, boolean following, String url) {
        this.m_Request = request;
        this.following = following;
        this.returnURL = url;
    }

    public int authenticate() {
        return doAuthenticate();
    }

    public NIDPPrincipal getPrincipal() {
        return principal;
    }

    protected void setPrincipal(NIDPPrincipal principal) {
        this.principal = principal;
    }

    public NIDPPrincipal getExpiredPrincipal() {
        return m_ExpiredPrincipal;
    }

    public Exception getPasswordException() {
        return m_PasswordException;
    }

    public PageToShow getPageToShow() {
        return m_PageToShow;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public NIDPPrincipal[] findPrincipals(String username) {
        List<NIDPPrincipal> found = new ArrayList<NIDPPrincipal>();
        for (UserAuthority store : m_UserStores) {
            for (NIDPPrincipal principal : store.searchUserByName(username)) {
                found.add(principal);
            }
        }
        return found.toArray(new NIDPPrincipal[found.size()]);
    }

    /** True when this class follows another method of the contract */
    protected boolean isFirstCallAfterPrevMethod() {
        return following;
    }

    protected String getProperty(String name) {
        return properties.getProperty(name);
    }

    protected String getReturnURL() {
        return returnURL;
    }

    protected AuthnRequest getAuthnRequest() {
        String target = m_Request.getParameter("target");
        return target != null ? new AuthnRequest(target) : null;
    }

    /** The class's "Query" property: here the name of the user to log in */
    protected String checkForQuery() {
        return getProperty("Query");
    }

    protected boolean authenticateWithQuery(String query, String password)
            throws PasswordExpiringException, PasswordExpiredException {
        return authenticateWithPassword(query, password);
    }

    protected boolean authenticateWithPassword(String id, String password)
            throws PasswordExpiringException, PasswordExpiredException {
        for (NIDPPrincipal candidate : findPrincipals(id)) {
            if (candidate.getAuthority().checkPassword(id, password)) {
                setPrincipal(candidate);
                setUserId(id);
                return true;
            }
        }
        return false;
    }

    protected String getUserErrorMsg() {
        return "Login failed, please try again.";
    }
}
