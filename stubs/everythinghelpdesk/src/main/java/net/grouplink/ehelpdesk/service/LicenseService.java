/*
 * Stand-in for EverythingHelpDesk's LicenseService (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.service;

import java.util.Date;

/**
 * The help desk's licence check. The stand-in has no licence: it always answers that there is
 * none, and nothing sets it otherwise; the licence's details are therefore absent.
 */
public class LicenseService {
    public static final String LICENSE_FILE = "/WEB-INF/license.lic";

    public void init(String licenseFilePath) {
    }

    public boolean areYouThereLicense() {
        return false;
    }

    public Integer getTechnicianCount() {
        return null;
    }

    public Date getGlobalBombDate() {
        return null;
    }

    public Date getReleaseDate() {
        return null;
    }

    public Date getUPDate() {
        return null;
    }

    public Boolean isEnterprise() {
        return null;
    }

    public Integer getGroupCount() {
        return null;
    }

    public Boolean isDashboard() {
        return null;
    }
}
