/*
 * Stand-in for the Shibboleth IdP 2's HttpServletHelper (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.util;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.util.storage.StorageService;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;

/** Finds the IdP's storage service and the request's login context */
public class HttpServletHelper {
    /** The servlet context attribute holding the storage service */
    public static final String STORAGE_SERVICE_ATTRIBUTE = "shibboleth.StorageService";
    /** The cookie holding the key of the request's login context */
    public static final String LOGIN_CONTEXT_KEY_NAME = "_idp_authn_lc_key";
    /** The storage partition of login contexts */
    public static final String LOGIN_CONTEXT_PARTITION = "loginContexts";

    public static StorageService<?, ?> getStorageService(ServletContext context) {
        return (StorageService<?, ?>) context.getAttribute(STORAGE_SERVICE_ATTRIBUTE);
    }

    @SuppressWarnings("unchecked")
    public static LoginContext getLoginContext(StorageService<?, ?> storageService, ServletContext context,
            HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (LOGIN_CONTEXT_KEY_NAME.equals(cookie.getName())) {
                    return (LoginContext) ((StorageService<String, Object>) storageService).get(LOGIN_CONTEXT_PARTITION,
                            cookie.getValue());
                }
            }
        }
        return null;
    }
}
