/*
 * Runner for the Retain stand-in (Retain can't be had): does what Retain does and no more. It
 * starts the in-memory directory, sets Retain's configuration to it, inits the KShield servlet
 * filter with serverUrl and serviceClass as Retain's web.xml does, sends a request from the address
 * given on the command line through it, and prints the outcome.
 *
 * Usage: RetainRunner <ip>   (-Dkshield.url=..., default http://127.0.0.1:8485)
 */
package stubs.retain.runner;

import java.util.ArrayList;
import java.util.List;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.cfg.AppController;
import com.gwava.cfg.dao.interfaces.DbManagerSpringImpl;
import com.gwava.gweasysoap.GWSoapClient;
import com.gwava.utils.AuditUtils;

import cz.drabevex.kshield.integration.web.KShieldAuthenticationFilter;
import stubs.retain.RetainDirectory;

public class RetainRunner {

    public static void main(String[] args) throws Exception {
        try (RetainDirectory directory = new RetainDirectory()) {
            directory.addUser("cn=jnovak,ou=users,o=drabevex", new byte[] {0x3f, 0x2a, (byte) 0x9c, 0x1e}, "jnovak",
                    "jan.novak@example.org");
            directory.configureRetain(true);
            AppController.getInstance().setNewAccountsAllowed(true);
            AppController.getInstance().setGWSoapServer(new GWSoapServer("retain", "ta-key", false));
            GWSoapClient.setTrustedApplicationKey("ta-key");
            GWSoapClient.addMailbox("jnovak", "gw-uuid-jnovak", "Jan Novak");

            MockFilterConfig config = new MockFilterConfig("kshield");
            config.addInitParameter("serverUrl", System.getProperty("kshield.url", "http://127.0.0.1:8485"));
            config.addInitParameter("serviceClass", "cz.drabevex.kshield.integration.retain.KShieldRetainAuthenticationService");
            KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
            filter.init(config);

            final List<String> attributes = new ArrayList<String>();
            MockHttpSession session = new MockHttpSession() {
                @Override
                public void setAttribute(String name, Object value) {
                    attributes.add(name + "=" + value);
                    super.setAttribute(name, value);
                }
            };
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/RetainServer/");
            request.setRemoteAddr(args[0]);
            request.setSession(session);
            filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

            System.out.println("session attributes set: " + attributes);
            System.out.println("session: " + (session.isInvalid() ? "invalidated (base licence expired)" : "valid"));
            System.out.println("account jnovak: "
                    + (DbManagerSpringImpl.getInstance().getUserDao().getByNaturalId("jnovak") != null ? "in Retain's user table" : "none"));
            System.out.println("audit: " + AuditUtils.getLog());
        }
    }
}
