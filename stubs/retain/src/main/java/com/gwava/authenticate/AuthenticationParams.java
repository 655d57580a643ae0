/*
 * Stand-in for Retain's AuthenticationParams (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate;

public class AuthenticationParams {
}
