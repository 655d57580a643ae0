/*
 * Runner for the NetIQ Access Manager stand-in (the identity server can't be had): does what the
 * identity server does and no more. It instantiates the authentication class named on the command
 * line with (Properties, ArrayList of user stores), calls initializeRequest and authenticate for a
 * request from the given address (with posted credentials when given), and prints the status and
 * the principal.
 *
 * Usage: NetIQRunner <class> <ip> [<user> <password>]
 * The class properties come from -Dnetiq.properties (default stubs/netiq/runner/kshield-class.properties);
 * the user store "LDAP" holds jnovak with password "secret".
 */
package stubs.netiq;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.authentication.local.LocalAuthenticationClass;
import com.novell.nidp.common.authority.UserAuthority;

public class NetIQRunner {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(
                System.getProperty("netiq.properties", "stubs/netiq/runner/kshield-class.properties"))) {
            props.load(in);
        }
        ArrayList<UserAuthority> stores = new ArrayList<UserAuthority>();
        UserAuthority ldap = new UserAuthority("LDAP");
        ldap.addUser("jnovak", "secret");
        stores.add(ldap);

        LocalAuthenticationClass auth = (LocalAuthenticationClass) Class.forName(args[0])
                .getConstructor(Properties.class, ArrayList.class).newInstance(props, stores);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/nidp/app/login");
        request.setRemoteAddr(args[1]);
        if (args.length > 3) {
            request.setMethod("POST");
            request.addParameter("Ecom_User_ID", args[2]);
            request.addParameter("Ecom_Password", args[3]);
        }
        auth.initializeRequest(request, new MockHttpServletResponse(), new NIDPSession(), new NIDPSessionData(), false,
                "https://idp.example/nidp/app");
        int status = auth.authenticate();
        System.out.println(auth.getType() + " status: " + status + ", principal: " + auth.getPrincipal()
                + (auth.getPageToShow() != null ? ", page: " + auth.getPageToShow() : ""));
    }
}
