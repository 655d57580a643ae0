/*
 * Stand-in for Seraph's SecurityConfig (Jira can't be had): the authenticator receives it and
 * the KShield plug-in only hands it on.
 */
package com.atlassian.seraph.config;

public class SecurityConfig {
}
