/*
 * Tracks which user is logged in at each IP address and wakes the endpoints registered for that
 * address whenever that changes. Entries come from addAuth, removeAuth and resetAuth, or are
 * filled lazily by hasAuth from the AuthenticationService on a cache miss. Login and logout
 * handlers run when entries are added or replaced. poll builds on hasAuth to tell a client whether
 * its login state is current.
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KShieldAuthManagerImpl implements KShieldAuthManager {
  
  private final AuthenticationService authService;
  /**
   * Stored by removeAuth to mark an address as logged out, so hasAuth finds an entry and does not
   * ask authService again.
   */
  private static final UserInfo NULL_AUTH = new UserInfo();
  /**
   * Keyed by IP address. A missing key means the state is unknown; resetAuth removes keys to force
   * a fresh lookup.
   */
  private final ConcurrentMap<String, UserInfo> authenticatedUsers =
      new ConcurrentHashMap<String, UserInfo>();
  /**
   * The CopyOnWriteArrayList values let signal iterate a list while other threads add or remove
   * endpoints.
   */
  private final ConcurrentMap<String, Collection<KShieldEndpoint>> endpoints =
      new ConcurrentHashMap<String, Collection<KShieldEndpoint>>();

  /**
   * Handlers run in registration order, once per login or logout event.
   */
  private final List<AuthChangeHandler> onLogin =
      new ArrayList<AuthChangeHandler>(4);
  private final List<AuthChangeHandler> onLogout =
      new ArrayList<AuthChangeHandler>(4);

  public KShieldAuthManagerImpl(AuthenticationService authService) {
    this.authService = authService;
  }

  @Override
  public void addAuth(final UserInfo userInfo) {
    if(userInfo == null) {
      throw new IllegalArgumentException("Missing userInfo parameter!");
    }
    String ipAddress = userInfo.getIpAddress();
    // Without an IP address nothing is stored, no handler runs and no endpoint is signalled.
    if (ipAddress != null) {
      if(log.isDebugEnabled()) {
        log.debug("add auth: ip=" + ipAddress + ", user=" + userInfo.getUserID());
      }
      // Storing first, then running handlers, then signalling means a woken endpoint that polls
      // already sees the new entry.
      authenticatedUsers.put(ipAddress, userInfo);
      handleOnLogin(userInfo);
      signal(ipAddress);
    } else {
      log.warn("add auth: missing ip address");
    }
  }

  @Override
  public void removeAuth(final String ipAddress) {
    if(log.isDebugEnabled()) {
      log.debug("disable auth: ip=" + ipAddress);
    }
    // Uses put, not remove, so the sentinel stays cached. The previous entry is null for an
    // address never seen, and then no logout handler runs; endpoints are signalled either way.
    UserInfo userInfo = authenticatedUsers.put(ipAddress, NULL_AUTH);
    if (userInfo != null && userInfo.getIpAddress() != null) {
      handleOnLogout(userInfo);
    }
    signal(ipAddress);
  }

  @Override
  public void resetAuth(final String ipAddress) {
    // A null or empty address resets everything: all entries are dropped and every address with an
    // endpoint list is signalled.
    if (isNotEmpty(ipAddress)) {
      if(log.isDebugEnabled()) {
        log.debug("reset authentication for ip=" + ipAddress);
      }
      // Removing instead of storing the sentinel makes the next hasAuth consult authService again.
      authenticatedUsers.remove(ipAddress);
      signal(ipAddress);
    } else {
      log.debug("reset all authentications");
      authenticatedUsers.clear();
      for (String addr : endpoints.keySet()) {
        signal(addr);
      }
    }
  }

  @Override
  public void registerOnLoginHandler(AuthChangeHandler handler) {
    onLogin.add(handler);
  }

  @Override
  public void registerOnLogoutHandler(AuthChangeHandler handler) {
    onLogout.add(handler);
  }

  /**
   * signal listeners
   * 
   * @param ipAddress
   */
  private void signal(final String ipAddress) {
    Collection<KShieldEndpoint> list = endpoints.get(ipAddress);
    if (list != null) {
      signal(list);
    }
  }

  private void signal(Collection<KShieldEndpoint> list) {
    // broadcast
    for (KShieldEndpoint ws : list) {
      // Inactive endpoints are skipped but stay in the list until removeEndpoint removes them.
      if (ws.isActive()) {
          if(log.isDebugEnabled()) {
            log.debug("signalling WebSocket (" + ws + ")");
          }
          ws.signal();
      }
    }
  }

  @Override
  public boolean hasAuth(final String ipAddress, final String user) {
    UserInfo userInfo = authenticatedUsers.get(ipAddress);
    String userID;
    // On a cache miss the outcome from authService is cached through addAuth or removeAuth, which
    // also fire handlers and signals.
    if (userInfo == null) {
      // check KShield session
      userInfo = authService.createUserInfo(ipAddress);
      if (userInfo != null && userInfo.getUserID() != null) {
        userID = userInfo.getUserID();
        if(log.isDebugEnabled()) {
          log.debug("kshield auth changed: add ip=" + ipAddress + ", user=" 
              + userID);
        }
        // If the returned UserInfo has no IP address, addAuth stores nothing and the next call
        // looks it up again.
        addAuth(userInfo);
      } else {
        if(log.isDebugEnabled()) {
          log.debug("kshield auth changed: remove ip=" + ipAddress);
        }
        // user already logged-out from KShield session
        removeAuth(ipAddress);
        userID = null;
      }
    } else {
      userID = userInfo.getUserID();
    }
    // With user "alice", the result is true only if the cached userID is "alice". With user null,
    // any non-empty userID counts as logged in.
    return user != null?user.equals(userID):isNotEmpty(userID);
  }

  private void handleOnLogin(final UserInfo userInfo) {
    for (AuthChangeHandler handler : onLogin) {
      handler.handle(userInfo);
    }
  }

  private void handleOnLogout(final UserInfo userInfo) {
    for (AuthChangeHandler handler : onLogout) {
      handler.handle(userInfo);
    }
  }

  @Override
  public void addEndpoint(final String ipAddress, final KShieldEndpoint ws) {
    if(log.isDebugEnabled()) {
      log.debug("adding WebSocket Endpoint (" + ws + ") for ipAddress=" 
          + ipAddress);
    }
    // If another thread inserts a list between get and putIfAbsent, its list is used, so no
    // endpoint is lost.
    Collection<KShieldEndpoint> list = endpoints.get(ipAddress);
    if (list == null) {
      list = new CopyOnWriteArrayList<KShieldEndpoint>();
      Collection<KShieldEndpoint> origList =
          endpoints.putIfAbsent(ipAddress, list);
      if (origList != null) {
        list = origList;
      }
    }
    list.add(ws);
  }

  @Override
  public void removeEndpoint(String ipAddress, KShieldEndpoint ws){
    if(ipAddress == null) {
      throw new IllegalArgumentException("Missing ipAddress parameter!");
    }
    if(log.isDebugEnabled()) {
      log.debug("removing WebSocket Endpoint (" + ws + ") for ipAddress=" + ipAddress);
    }
    Collection<KShieldEndpoint> list = endpoints.get(ipAddress);
    if (list != null) {
      // An emptied list stays mapped, so resetAuth still signals that address.
      list.remove(ws);
    }
  }

  @Override
  public String poll(String ipAddress, String userID
      , final boolean authenticated) {
    if(log.isDebugEnabled()) {
      log.debug("poll: " + ipAddress + ", userID=" + userID 
          + ", authenticated=" + authenticated);
    }
    String result;
    // A client that believes it is authenticated gets LOGIN if its userID is still current, LOGOUT
    // if not, and AUTH without any state check when it sends no userID. An unauthenticated client
    // gets LOGIN if any user is known for its IP, else OFF.
    if (authenticated) {
      if (isNotEmpty(userID)) {
        // check, if user still logged in
        if(hasAuth(ipAddress, userID)) {
          result = "LOGIN";
        } else {
          result = "LOGOUT";
        }
      } else {
        // login
        result = "AUTH";
      }
    } else if(hasAuth(ipAddress, null)) {
      result = "LOGIN";
    } else {
      result = "OFF";
    }
    return result;
  }

  /**
   * Null and "" both count as empty.
   */
  private boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }

  private static final Log log = LogFactory.getLog(KShieldAuthManagerImpl.class);

}
