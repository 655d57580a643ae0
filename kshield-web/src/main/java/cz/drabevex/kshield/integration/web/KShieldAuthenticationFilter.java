package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet filter zajištující autentizaci uživatele v rámci java aplikace.<br>
 * 
 * Postup:
 * <ol>
 * <li>Pro každý HTTP požadavek je volána autentizační service
 * <li>Po zpracování řetězce filtrů je uzavřena session v {@link KShieldContext}
 * </ol>
 * 
 * Použítí:
 * <ul>
 * 
 * <li>
 * <pre>
 * <code>
 * &lt;filter&gt; 
 *   &lt;filter-name&gt;kshield-authentication-filter&lt;/filter-name&gt; 
 *   &lt;filter-class&gt;
 *     cz.drabevex.kshield.integration.web.KShieldAuthenticationFilter 
 *   &lt;/filter-class&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;serverUrl&lt;/param-name&gt;
 *     &lt;!-- =========== serverUrl =========== --&gt;
 *     &lt;param-value&gt;http://localhost:8080/kshield-sample-server&lt;/param-value&gt; 
 *   &lt;/init-param&gt;
 *   
 *    &lt;!--=============== Volitelely ==============--&gt; 
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;serviceClass&lt;/param-name&gt;
 *     &lt;!-- =========== serviceClass =========== --&gt;
 *     &lt;param-value&gt;cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl&lt;/param-value&gt;  
 *   &lt;/init-param&gt;
 * &lt;/filter&gt;
 * 
 * </code>
 * </pre>
 * 
 * <li>Implementujte autentizacní service {@link ServletAuthenticationService} a předejte ji přes
 * {@link #setAuthenticationService(ServletAuthenticationService)}
 * 
 * </ul>
 * 
 * 
 * 
 * <p>
 * Nastavení:<br>
 * 
 * Service pro autentizace je potřeba konfigurovat parametry:
 * <ul>
 * <li>serverUrl = URL aktivního Keyshield serveru s autentizací uživatele
 * <li>serviceClass = volitelná třída autentizační service s konstruktorem přijímajícím serverUrl
 * </ul>
 */

public class KShieldAuthenticationFilter implements Filter {

  private static final Log log = LogFactory.getLog(KShieldAuthenticationFilter.class);

  private ServletAuthenticationService authenticationService;


  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    // Non-HTTP requests skip authentication but still pass through the chain and the session close
    // below.
    if (request instanceof HttpServletRequest) {
      // security check is done only for HTTP Requests
      HttpServletRequest httpReq = (HttpServletRequest) request;

      // The chain continues whether or not authentication succeeds; a false result only skips the
      // log line, so blocking unauthenticated requests is left to later code.
      if (authenticationService.authenticate(httpReq)) {
        log.info("Authenticated to KeyShield SSO Server");
      }
    }
    // The session is closed in finally so it is released even when a later filter or the servlet
    // throws; closing it before chain.doFilter would drop it while the request is still being
    // handled.
    try {
      chain.doFilter(request, response);
    }

    finally {
      // KShield session se uzavírá až po zpracování celého řetězce filtrů
      KShieldContext.closeKShieldSession();
    }
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    // pokud je authenticationService nastavena pres setAuthenticationService je pouzita tato
    if (authenticationService == null) {

      String serverUrl = config.getInitParameter("serverUrl");

      // Without serverUrl no service can be built, so the filter fails to start instead of running
      // with a null service that would fail in doFilter.
      if (serverUrl == null) {
        throw new ServletException("Missing serverUrl init parameter");
      }

      String serviceClassName = config.getInitParameter("serviceClass");
      if (serviceClassName != null) {
        Class<ServletAuthenticationService> serviceClass;
        Constructor<ServletAuthenticationService> constructor;
        try {
          serviceClass = (Class<ServletAuthenticationService>) Class.forName(serviceClassName);
          // A custom serviceClass must have a public constructor taking the serverUrl String; any
          // load, lookup or construction failure ends filter startup with a ServletException.
          constructor = serviceClass.getConstructor(String.class);
          authenticationService = constructor.newInstance(serverUrl);
        } catch (Exception e) {
          log.error("Cannot create authentication service", e);
          throw new ServletException("Failed create kshield authentication service instance", e);
        }

      } else {
        authenticationService = new DefaultAuthenticationServiceImpl(serverUrl);
      }
      authenticationService.init();
    }
  }

  @Override
  public void destroy() {

    // intentionally empty
  }

  /**
   * Přenastavení standardní autentizační service. Pokud je nastavena před {@link #init(FilterConfig)},
   * init ji ponechá a nevytváří vlastní.
   */
  public void setAuthenticationService(ServletAuthenticationService authService) {
    // Setting this after init replaces the service for later requests without calling its init().
    authenticationService = authService;
  }

}
