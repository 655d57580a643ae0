/*
 * Stand-in for NetIQ Access Manager's NIDPSessionData (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp;

public class NIDPSessionData {
}
