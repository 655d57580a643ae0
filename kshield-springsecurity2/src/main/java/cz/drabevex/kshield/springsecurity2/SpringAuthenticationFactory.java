/*
 * Turns a KShield UserInfo into a Spring Security Authentication by loading the user's details by
 * username from a UserDetailsService. It returns null rather than throwing when the username is
 * unknown or no details are found.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

@Deprecated
public class SpringAuthenticationFactory implements AuthenticationFactory<Authentication> {
  
private final UserDetailsService userDetailsService;
  
  /**
   * A null service is rejected with IllegalArgumentException when the factory is constructed, not
   * when it is first used.
   */
  public SpringAuthenticationFactory(UserDetailsService userDetailsService) {
    Assert.notNull(userDetailsService);
    this.userDetailsService = userDetailsService;
  }

  @Override
  public Authentication createAuthentication(UserInfo userInfo) {
    try {
      UserDetails userDetails = userDetailsService.loadUserByUsername(userInfo.getUsername());
      if(userDetails != null) {
        // The UserDetails become the principal and the username the credentials. Passing
        // authorities makes the token report itself as authenticated, which
        // SpringAuthenticationServiceImpl checks before storing it.
        return new UsernamePasswordAuthenticationToken(userDetails, userDetails.getUsername(), 
            userDetails.getAuthorities()); 
      }
    } catch (UsernameNotFoundException e) {
      // An unknown username is logged as a warning and ends as a null result.
      log.warn("Unknown username", e);
    }
    return null;
  }
  
  private static final Log log = LogFactory.getLog(SpringAuthenticationFactory.class); 

}
