/*
 * Spring Security 2 pre-authentication filter that identifies a caller only by the request's
 * remote address. The principal is the username from the UserInfo that the AuthenticationService
 * builds for that address, and the credentials are the same address with a suffix appended. Each
 * pass through the filter closes the KShield session afterwards.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

@Deprecated
public class KShieldPreAuthenticationFilter extends
    AbstractPreAuthenticatedProcessingFilter {

  public final static String KSHIELD_PASSWD_SUFFIX = "";

  private AuthenticationService authenticationService;

  @Override
  public void doFilterHttp(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws IOException, ServletException {
    try {
      // The finally block closes the KShield session even when authentication or a later filter in
      // the chain throws.
      super.doFilterHttp(request, response, filterChain);
    } finally {
      KShieldContext.closeKShieldSession();
    }
  }

  protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
      return request.getRemoteAddr() + KSHIELD_PASSWD_SUFFIX;
  }

  protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
    // When the service knows no user for the address, this returns null and the base filter makes
    // no authentication attempt for the request.
    UserInfo info = authenticationService.createUserInfo(request.getRemoteAddr());
    if (info != null) {
      return getPrincipal(info);
    }
    return null;
  }

  @Override
  public int getOrder() {
    // Puts this filter in the pre-authentication slot of Spring Security 2's filter chain order.
    return FilterChainOrder.PRE_AUTH_FILTER;
  }

  /**
   * Subclasses can override this to derive the principal from other UserInfo fields.
   */
  protected String getPrincipal(UserInfo userInfo) {
    return userInfo.getUsername();
  }

  /**
   * Must be set before the first request, because getPreAuthenticatedPrincipal uses the service
   * without a null check.
   */
  public void setAuthenticationService(AuthenticationService authService) {
    this.authenticationService = authService;
  }

  protected final Log log = LogFactory.getLog(getClass());

}
