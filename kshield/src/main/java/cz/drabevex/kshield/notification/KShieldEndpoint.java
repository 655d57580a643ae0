/*
 * Receiver notified by the auth manager of authentication changes while active.
 */
package cz.drabevex.kshield.notification;

public interface KShieldEndpoint {

  boolean isActive();

  void signal();
}
