/*
 * After the KShield pre-authentication filter reports a successful login, this filter prepares the
 * HTTP session and the servlet context for the help desk's pages. successfulAuthentication first
 * runs the parent's handling, then refreshes the license attributes on the servlet context through
 * checkLicense. Next it loads the help desk user by lower-cased name and stores that user, the
 * login name and a token marker in the session. Only when that user exists does initAssetTracker
 * decide whether the asset tracker link is shown. The injected services are used without null
 * checks, and the license attributes are application-wide, so each login rewrites them for every
 * session.
 */
package cz.drabevex.kshield.integration.everythinghelpdesk;

import cz.drabevex.kshield.springsecurity3.KShieldPreAuthenticationFilter;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.grouplink.ehelpdesk.domain.Group;
import net.grouplink.ehelpdesk.domain.Role;
import net.grouplink.ehelpdesk.domain.User;
import net.grouplink.ehelpdesk.domain.UserRoleGroup;
import net.grouplink.ehelpdesk.service.GroupService;
import net.grouplink.ehelpdesk.service.LicenseService;
import net.grouplink.ehelpdesk.service.UserRoleGroupService;
import net.grouplink.ehelpdesk.service.UserRoleService;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.Authentication;

public class HelpDeskFilter extends KShieldPreAuthenticationFilter {

    private LicenseService licenseService;
    private GroupService groupService;
    private UserRoleService userRoleService;
    private UserRoleGroupService userRoleGroupService;


    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
        super.successfulAuthentication(request, response, authResult);

        // Passing true creates a session when none exists, so the attributes below always have a
        // session to go into.
        HttpSession session = request.getSession( true );

        // The license check runs on every successful login, before the user lookup, so the context
        // attributes reflect the state seen at the latest login.
        checkLicense(session.getServletContext());

        // The user is looked up under the lower-cased name, the form the provider checked.
        String username = authResult.getName();
        User user = userRoleService.getUserByUserNameAndRoleId( username.toLowerCase(), Role.ROLE_USER_ID );
        // The name is stored as the user typed it, while the lookup used lower case: "JSmith" is
        // stored as "JSmith" but looked up as "jsmith".
        session.setAttribute("SPRING_SECURITY_LAST_USERNAME", username );
        // The user may be null here; under the Servlet API, setting a null value removes the
        // attribute instead of storing null.
        session.setAttribute("User", user); 
        
        session.setAttribute("UserToken", "KSHIELD");
        
        // AssetTracker tab; another provider may have signed in a name with no help desk user
        if (user != null) {
            initAssetTracker(session, user);
        }
    }

    private void initAssetTracker(HttpSession session, User user) {
        // The flag starts false so the attribute is always written, even when no group matches or
        // the list is empty.
        boolean showAssetTrackerLink = false;

        // Administrators are recognised only by id equality with User.ADMIN_ID, so the user's id
        // must be non-null here.
        if (user.getId().equals(User.ADMIN_ID)) {
            // administrator can see all the groups
            for (Group group : this.groupService.getGroups()) {
                // StringUtils.equals is null-safe, so a group with no asset tracker type simply
                // does not match.
                if (StringUtils.equals(group.getAssetTrackerType(), "EHD")) {
                    showAssetTrackerLink = true; // we found one, let's stop here
                    break;
                }
            }
        } else {
            // check if user can see at least one asset tracker
            for (UserRoleGroup roleGroup : this.userRoleGroupService.getUserRoleGroupByUserId(user.getId())) {
                if (StringUtils.equals(roleGroup.getGroup().getAssetTrackerType(), "EHD")) {
                    showAssetTrackerLink = true;
                    break;
                }
            }
        }
        session.setAttribute("showEhdAssetTracker", showAssetTrackerLink);
    }


    /**
     * Sets Servlet Context variables for use in JSPs, HTML, Javascripts, etc.
     * licenseExists - indicates whether a license is present or not
     */
    private void checkLicense(ServletContext application) {
    	licenseService.init(application.getRealPath(LicenseService.LICENSE_FILE));

        if (licenseService.areYouThereLicense()) {
            application.setAttribute("licenseExists", Boolean.TRUE);

            {
                // toInt turns a missing count into 0: a null license count with 3 technicians in
                // the database gives 3 > 0, so "doody1" is true.
                int teksInLic = toInt(licenseService.getTechnicianCount());
                int teksInDB = toInt(userRoleGroupService.getTechnicianCount());
                application.setAttribute("doody1", teksInDB > teksInLic);
            }
            {
                Date now = new Date();
                Date hBomb = licenseService.getGlobalBombDate();
                // This is true only when a date is set and the current time is strictly after it.
                application.setAttribute("doody3", hBomb != null && now.getTime() > hBomb.getTime());
            }
            {
                Date releaseDate = licenseService.getReleaseDate();
                Date upgradeDate = licenseService.getUPDate();
                // This is true only when both dates are present and the release date is later than
                // the upgrade date.
                application.setAttribute("balut PINOY!", releaseDate != null && upgradeDate != null && releaseDate.getTime() > upgradeDate.getTime());
            }

            application.setAttribute("goody2shoes", licenseService.isEnterprise());
            // When enterprise is false or null, the value is 2; otherwise it is the license's
            // group count.
            application.setAttribute("wannabegroupie",
                    isTrue(licenseService.isEnterprise()) ? licenseService.getGroupCount().intValue() : 2);
            application.setAttribute("feeeetch", licenseService.isDashboard());
        } else {
        	// Only licenseExists is written here, so the other attributes keep whatever values an
        	// earlier licensed login set.
        	application.setAttribute("licenseExists", Boolean.FALSE);
        }

    }

    /**
     * This helper treats a null Boolean as false.
     */
    private boolean isTrue(Boolean val) {
        return val != null && val.booleanValue();
    }

    /**
     * This helper treats a null count as 0.
     */
    private int toInt(Integer val) {
        return val != null ? val.intValue() : 0 ;
    }


    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }


    public void setGroupService(GroupService groupService) {
        this.groupService = groupService;
    }


    public void setUserRoleService(UserRoleService userRoleService) {
        this.userRoleService = userRoleService;
    }


    public void setUserRoleGroupService(UserRoleGroupService userRoleGroupService) {
        this.userRoleGroupService = userRoleGroupService;
    }

}
