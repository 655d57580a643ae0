/*
 * This Spring Security provider accepts a pre-authenticated request only when its name matches a
 * help desk user holding the user role. authenticate lower-cases the name and looks it up through
 * the injected UserRoleService. It returns null, so other providers may try, when the name is null
 * or unknown. Otherwise it returns an authenticated token that keeps the original principal and
 * credentials and carries the single authority ROLE_USER.
 */
package cz.drabevex.kshield.integration.everythinghelpdesk;

import net.grouplink.ehelpdesk.domain.Role;
import net.grouplink.ehelpdesk.domain.User;
import net.grouplink.ehelpdesk.service.UserRoleService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class HelpDeskPreAuthenticatedAuthenticationProvider extends PreAuthenticatedAuthenticationProvider {


    private final static Log log = LogFactory.getLog(HelpDeskPreAuthenticatedAuthenticationProvider.class);

    private UserRoleService userRoleService;

    /**
     * This replaces the parent's logic entirely; super is never called, so only the lookup below
     * decides the result.
     */
    public Authentication authenticate(Authentication authRequest) throws AuthenticationException {
        log.info("authenticate: user=" + authRequest.getName());

        // The null check comes before toLowerCase, which would otherwise throw.
        if (authRequest.getName() == null)
            return null;

        // Lower-casing makes the lookup case-insensitive for callers: "JSmith" and "jsmith" find
        // the same user.
        String username = authRequest.getName().toLowerCase();

        User user = this.userRoleService.getUserByUserNameAndRoleId(username, Role.ROLE_USER_ID);
        if (user == null) {
            log.info("User not found in internal db");
            return null;
        }

        log.info("user authenticated");

        // everything is ok, authentication succeeded: an authenticated token with the user role
        return new PreAuthenticatedAuthenticationToken(authRequest.getPrincipal(), authRequest.getCredentials(),
                AuthorityUtils.createAuthorityList("ROLE_USER"));
    }

    /**
     * This must be set before the first authenticate call, which dereferences it without a check.
     */
    public void setUserRoleService(UserRoleService userRoleService) {
        this.userRoleService = userRoleService;
    }
}
