/*
 * Runner for the Shibboleth IdP 2 stand-in (the IdP can't be had): does what the IdP does and no
 * more. It loads a login handler configuration with Spring, validated against the schemas its
 * xsi:schemaLocation names (from the class path, as the IdP does), takes the built handler, sets a login
 * context with an attempted authentication method, calls login for a request from the address
 * given on the command line, and prints the principal, the authentication error, or that the
 * fallback took over.
 *
 * Usage: ShibbolethRunner <ip> [handler.xml]   (-Dauthn.method=..., default PasswordProtectedTransport)
 */
package stubs.shibboleth;

import javax.servlet.http.Cookie;

import org.opensaml.util.storage.MapBasedStorageService;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.authn.LoginHandler;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

public class ShibbolethRunner {

    public static void main(String[] args) {
        GenericApplicationContext spring = new GenericApplicationContext();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(spring);
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD);
        reader.setNamespaceAware(true);
        reader.loadBeanDefinitions(new FileSystemResource(args.length > 1 ? args[1] : "stubs/shibboleth/runner/handler.xml"));
        spring.refresh();
        LoginHandler handler = spring.getBean("kshieldLoginHandler", LoginHandler.class);
        System.out.println("handler methods: " + handler.getSupportedAuthenticationMethods());

        MockServletContext servletContext = new MockServletContext();
        MapBasedStorageService<String, Object> storage = new MapBasedStorageService<String, Object>();
        servletContext.setAttribute(HttpServletHelper.STORAGE_SERVICE_ATTRIBUTE, storage);
        LoginContext loginContext = new LoginContext();
        loginContext.setAttemptedAuthnMethod(System.getProperty("authn.method",
                "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
        storage.put(HttpServletHelper.LOGIN_CONTEXT_PARTITION, "lc-1", loginContext);

        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/idp/Authn/KShield");
        request.setRemoteAddr(args[0]);
        request.setCookies(new Cookie(HttpServletHelper.LOGIN_CONTEXT_KEY_NAME, "lc-1"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.login(request, response);

        if (loginContext.getPrincipalName() != null) {
            System.out.println("principal: " + loginContext.getPrincipalName());
        } else if (loginContext.getAuthenticationFailure() != null) {
            System.out.println("authentication error: " + loginContext.getAuthenticationFailure());
        } else {
            System.out.println("fallback took over: redirected to " + response.getRedirectedUrl());
        }
        spring.close();
    }
}
