/*
 * Stand-in for NetIQ Access Manager's PageToShow (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.authentication.local;

import java.util.LinkedHashMap;
import java.util.Map;

/** A page (JSP) the identity server shows, with its attributes */
public class PageToShow {
    private final String jsp;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public PageToShow(String jsp) {
        this.jsp = jsp;
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        return jsp + " " + attributes;
    }
}
