/*
 * Stand-in for Jira's JiraSeraphAuthenticator (Jira can't be had): a plain replacement with only
 * the members the KShield plug-in calls. Its lookup by username answers from the user directory
 * given to it; its login by request is Jira's normal login: the session's user, else nobody.
 */
package com.atlassian.jira.security.login;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.atlassian.seraph.config.SecurityConfig;

public class JiraSeraphAuthenticator implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The session attribute holding the logged-in user */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    private static final Map<String, Principal> directory = new ConcurrentHashMap<String, Principal>();

    /** Adds a user to Jira's user directory */
    public static void addUser(final String username) {
        directory.put(username, new JiraUser(username));
    }

    public void init(Map<String, String> params, SecurityConfig config) {
    }

    public Principal getUser(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        return session != null ? (Principal) session.getAttribute(LOGGED_IN_KEY) : null;
    }

    protected Principal getUser(String username) {
        return directory.get(username);
    }

    private static class JiraUser implements Principal, Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        JiraUser(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
