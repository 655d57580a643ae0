/*
 * Builds the KShield Shibboleth login handler from schema-validated Spring XML, as the IdP's
 * configuration would, and drives its login method with a stored LoginContext. The handler
 * advertises two SAML authentication methods and wraps one UsernamePassword fallback handler
 * registered for a chosen method. A login does one of three things: it sets a principal for a
 * known client address, hands off to the fallback, which redirects, or records an authentication
 * failure. The login helper reports which one happened.
 */
package cz.drabevex.kshield.integration.shibboleth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.util.storage.MapBasedStorageService;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionStoreException;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import cz.drabevex.kshield.StandInServer;
import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.authn.LoginHandler;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

public class KShieldLoginHandlerTest {

    /**
     * SAML context class for a password over a protected transport; the method the fallback serves
     * in most tests.
     */
    private static final String PASSWORD = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
    /**
     * SAML context class for an unspecified method, advertised by the handler but given no
     * fallback in most tests.
     */
    private static final String UNSPECIFIED = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The IdP's configuration, validated against the schemas from the class path: a KShield handler
     * with the given serverUrl attribute and one fallback, for the given method
     */
    private static LoginHandler handler(String serverUrlAttribute, String fallbackMethod) {
        // The serverUrl attribute text is inserted verbatim, so tests can pass a blank value or a
        // misspelled attribute name.
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
                + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                + " xmlns:ph='urn:mace:shibboleth:2.0:idp:profile-handler'"
                + " xmlns:kshield='urn:mace:kshield:4.2:shibboleth:handler'"
                + " xsi:schemaLocation='http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " urn:mace:shibboleth:2.0:idp:profile-handler classpath:/schema/shibboleth-2.0-idp-profile-handler.xsd"
                + " urn:mace:kshield:4.2:shibboleth:handler classpath:/schema/kshield-shibboleth-handler.xsd'>"
                + "<ph:LoginHandler id='kshield' xsi:type='kshield:KShieldLogin' " + serverUrlAttribute + ">"
                + "<ph:AuthenticationMethod>" + UNSPECIFIED + "</ph:AuthenticationMethod>"
                + "<ph:AuthenticationMethod>" + PASSWORD + "</ph:AuthenticationMethod>"
                + "<kshield:LoginHandler xsi:type='ph:UsernamePassword'>"
                + "<ph:AuthenticationMethod>" + fallbackMethod + "</ph:AuthenticationMethod>"
                + "</kshield:LoginHandler></ph:LoginHandler></beans>";
        GenericApplicationContext spring = new GenericApplicationContext();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(spring);
        // XSD validation with namespace awareness checks the KShield element against its schema
        // from the class path, so an attribute it does not declare makes loading fail.
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD);
        reader.setNamespaceAware(true);
        reader.loadBeanDefinitions(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        spring.refresh();
        return spring.getBean("kshield", LoginHandler.class);
    }

    /** Runs login as the IdP does; answers the principal, the error or where the fallback sent the user */
    private static String login(LoginHandler handler, String ip, String attemptedMethod) {
        MockServletContext servletContext = new MockServletContext();
        MapBasedStorageService<String, Object> storage = new MapBasedStorageService<String, Object>();
        // The handler finds the LoginContext through this storage service, under key lc in the
        // login context partition, which the cookie below names.
        servletContext.setAttribute(HttpServletHelper.STORAGE_SERVICE_ATTRIBUTE, storage);
        LoginContext loginContext = new LoginContext();
        loginContext.setAttemptedAuthnMethod(attemptedMethod);
        storage.put(HttpServletHelper.LOGIN_CONTEXT_PARTITION, "lc", loginContext);
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setRemoteAddr(ip);
        request.setCookies(new Cookie(HttpServletHelper.LOGIN_CONTEXT_KEY_NAME, "lc"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.login(request, response);
        // A principal means success; otherwise a recorded failure is reported as an error, and
        // with neither the fallback's redirect is reported.
        if (loginContext.getPrincipalName() != null) {
            return "principal " + loginContext.getPrincipalName();
        }
        return loginContext.getAuthenticationFailure() != null ? "error " + loginContext.getAuthenticationFailure()
                : "fallback " + response.getRedirectedUrl();
    }

    /**
     * At .42 jnovak is signed in. At .43 an attempt with the password method goes to the
     * fallback's page, but the unspecified method has no fallback, so the handler records the
     * failure.
     */
    @Test
    public void signsInByAddressElseFallbackForAttemptedMethod() {
        LoginHandler handler = handler("serverUrl='" + server.url + "'", PASSWORD);
        assertEquals("principal jnovak", login(handler, "192.168.100.42", PASSWORD));
        assertEquals("fallback /Authn/UserPassword", login(handler, "192.168.100.43", PASSWORD));
        assertEquals("error Client failed IP address authentication", login(handler, "192.168.100.43", UNSPECIFIED));
    }

    /**
     * A fallback declared for UNSPECIFIED with :fallback appended serves attempts made with plain
     * UNSPECIFIED.
     */
    @Test
    public void fallbackRegisteredUnderSuffixedMethod() {
        LoginHandler handler = handler("serverUrl='" + server.url + "'", UNSPECIFIED + ":fallback");
        assertEquals("fallback /Authn/UserPassword", login(handler, "192.168.100.43", UNSPECIFIED));
    }

    /**
     * PASSWORD is declared by both the handler and its fallback but listed only once, after
     * UNSPECIFIED, in declaration order.
     */
    @Test
    public void fallbackMethodsAdvertisedOnce() {
        assertEquals("[" + UNSPECIFIED + ", " + PASSWORD + "]",
                handler("serverUrl='" + server.url + "'", PASSWORD).getSupportedAuthenticationMethods().toString());
    }

    /**
     * A blank serverUrl is refused while the bean definitions are loaded, with the handler's own
     * message; serverURL, which differs only in case, is rejected by schema validation.
     */
    @Test
    public void configurationWithoutServerUrlOrBreakingTheSchemaRefused() {
        try {
            handler("serverUrl=' '", PASSWORD);
            fail("built without a server URL");
        } catch (BeanDefinitionStoreException expected) {
            assertTrue(expected.getMessage().contains("No KeyShield SSO Server url specified."));
        }
        try {
            handler("serverURL='" + server.url + "'", PASSWORD);
            fail("loaded with an attribute the schema doesn't know");
        } catch (XmlBeanDefinitionStoreException expected) {
            assertTrue(expected.getMessage().contains("serverURL"));
        }
    }
}
