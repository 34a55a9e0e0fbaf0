package com.meizu.brimetor.tracedump;

/**
 * One launcher activity's label and package. A package with several launcher activities yields
 * several entries.
 */
class AppEntry {
    //Item Label in the packageNamePref in TraceDumpFragment
    String label;

    //Item Package name in the packageNamePref in TraceDumpFragment
    String packageName;

    String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
