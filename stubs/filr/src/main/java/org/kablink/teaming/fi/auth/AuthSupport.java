/*
 * Stand-in for Filr's AuthSupport (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.auth;

/** Marks a driver that authenticates by itself */
public interface AuthSupport {
}
