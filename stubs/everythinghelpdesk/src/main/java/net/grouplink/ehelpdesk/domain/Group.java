/*
 * Stand-in for EverythingHelpDesk's Group (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.domain;

/** A help desk group; its asset tracker type is "EHD" when it uses the built-in asset tracker */
public class Group {
    private final String name;
    private final String assetTrackerType;

    public Group(String name, String assetTrackerType) {
        this.name = name;
        this.assetTrackerType = assetTrackerType;
    }

    public String getAssetTrackerType() {
        return assetTrackerType;
    }

    @Override
    public String toString() {
        return name;
    }
}
