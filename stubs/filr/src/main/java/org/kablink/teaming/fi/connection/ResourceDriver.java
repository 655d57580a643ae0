/*
 * Stand-in for Filr's ResourceDriver (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection;

public interface ResourceDriver {
    String getName();
}
