/*
 * Stand-in for Filr's LdapConnectionConfig (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

public class LdapConnectionConfig {
}
