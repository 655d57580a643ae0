/*
 * Sample data for the EverythingHelpDesk stand-in (the help desk can't be had): users, groups and
 * role groups in memory, as the runner and the tests give them to the plug-in.
 */
package stubs.everythinghelpdesk;

import net.grouplink.ehelpdesk.domain.Group;
import net.grouplink.ehelpdesk.domain.Role;
import net.grouplink.ehelpdesk.domain.User;
import net.grouplink.ehelpdesk.domain.UserRoleGroup;
import net.grouplink.ehelpdesk.service.GroupService;
import net.grouplink.ehelpdesk.service.LicenseService;
import net.grouplink.ehelpdesk.service.UserRoleGroupService;
import net.grouplink.ehelpdesk.service.UserRoleService;

public class HelpDeskSample {
    public final LicenseService licenseService = new LicenseService();
    public final GroupService groupService = new GroupService();
    public final UserRoleService userRoleService = new UserRoleService();
    public final UserRoleGroupService userRoleGroupService = new UserRoleGroupService();

    /**
     * The administrator "admin" and the users "jnovak" (technician in group IT, which uses the
     * built-in asset tracker) and "pkral" (technician in group Sales, which doesn't).
     */
    public HelpDeskSample() {
        Group it = new Group("IT", "EHD");
        Group sales = new Group("Sales", "NONE");
        groupService.addGroup(sales);
        groupService.addGroup(it);
        User admin = new User(User.ADMIN_ID, "admin");
        User jnovak = new User(5, "jnovak");
        User pkral = new User(6, "pkral");
        for (User user : new User[] {admin, jnovak, pkral}) {
            userRoleService.addUser(user, Role.ROLE_USER_ID);
        }
        userRoleGroupService.addUserRoleGroup(new UserRoleGroup(jnovak, Role.ROLE_TECHNICIAN_ID, it));
        userRoleGroupService.addUserRoleGroup(new UserRoleGroup(pkral, Role.ROLE_TECHNICIAN_ID, sales));
    }
}
