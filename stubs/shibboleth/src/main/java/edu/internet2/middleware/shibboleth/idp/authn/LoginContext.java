/*
 * Stand-in for the Shibboleth IdP 2's LoginContext (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn;

/** One authentication in progress: the method attempted and, once done, its outcome */
public class LoginContext {
    private String attemptedAuthnMethod;
    private String principalName;
    private String authenticationFailure;

    public String getAttemptedAuthnMethod() {
        return attemptedAuthnMethod;
    }

    public void setAttemptedAuthnMethod(String attemptedAuthnMethod) {
        this.attemptedAuthnMethod = attemptedAuthnMethod;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public String getAuthenticationFailure() {
        return authenticationFailure;
    }

    public void setAuthenticationFailure(String authenticationFailure) {
        this.authenticationFailure = authenticationFailure;
    }
}
