/*
 * Runs KShield authentication only when Spring's security context holds no authenticated
 * Authentication. On success it stores the Authentication built by the configured factory in that
 * context, so later Spring Security checks see the KShield user.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.Assert;

@Deprecated
public class SpringAuthenticationServiceImpl extends DefaultAuthenticationServiceImpl {
  
  private AuthenticationFactory<Authentication> authenticationFactory;

  public SpringAuthenticationServiceImpl(String url) {
    super(url);
  }

  @Override
  public boolean authenticate(HttpServletRequest request) {
    // exclude separated authentication infrastructure
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // An existing authenticated Authentication wins: the method returns false without calling the
    // parent, so KShield never replaces it.
    if(authentication == null || !authentication.isAuthenticated()) {
      return super.authenticate(request);
    }
    return false;
  }

  @Override
  protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
    // The factory has to be set through setAuthenticationFactory before the first authentication;
    // otherwise Assert throws IllegalArgumentException here.
    Assert.notNull(authenticationFactory, "Please provide authentication factory instance");
    Authentication auth = authenticationFactory.createAuthentication(userInfo);
    // A null or unauthenticated result leaves the security context untouched and reports failure.
    if(auth != null && auth.isAuthenticated()) {
      SecurityContextHolder.getContext().setAuthentication(auth);
      return true;
    }
    return false;
  }
  
  public void setAuthenticationFactory(AuthenticationFactory<Authentication> authenticationFactory) {
    this.authenticationFactory = authenticationFactory;
  }

}
