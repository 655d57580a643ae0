/*
 * Runner for the Jira stand-in (Jira can't be had): does what Seraph does and no more. It reads
 * the authenticator class and its init parameters from a Seraph configuration, calls init, and
 * getUser for a request from the address given on the command line; it prints the principal.
 *
 * Usage: JiraRunner <ip> [seraph-config.xml]   (Jira's user directory holds jnovak)
 */
package stubs.jira;

import java.io.File;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.jira.security.login.JiraSeraphAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;

public class JiraRunner {

    public static void main(String[] args) throws Exception {
        String config = args.length > 1 ? args[1] : "stubs/jira/runner/seraph-config.xml";
        Element authenticator = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config)).getElementsByTagName("authenticator").item(0);
        Map<String, String> params = new HashMap<String, String>();
        NodeList initParams = authenticator.getElementsByTagName("init-param");
        for (int i = 0; i < initParams.getLength(); i++) {
            Element param = (Element) initParams.item(i);
            params.put(text(param, "param-name"), text(param, "param-value"));
        }
        JiraSeraphAuthenticator.addUser("jnovak");
        JiraSeraphAuthenticator seraph = (JiraSeraphAuthenticator) Class.forName(authenticator.getAttribute("class"))
                .newInstance();
        seraph.init(params, new SecurityConfig());

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
        request.setRemoteAddr(args[0]);
        Principal user = seraph.getUser(request, new MockHttpServletResponse());
        System.out.println("principal: " + (user != null ? user.getName() : "nobody (Jira's own login)"));
        // the authenticator keeps a cleanup thread running
        System.exit(0);
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
