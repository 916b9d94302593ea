/*
 * Holds a named, typed value with a selection flag and optional child items, ordered
 * case-insensitively by name.
 */
package com.bbpos.bbdevice001;

import java.util.List;

class NamedItem implements Comparable {
    public String name = null;
    public String type = null;
    public String value = null;
    public boolean selected = false;
    public List<NamedItem> children = null;

    @Override
    public int compareTo(final Object o) {
        // Throws ClassCastException when given anything other than a NamedItem.
        return compareNames((NamedItem) o);
    }

    public int compareNames(final NamedItem o) {
        // Throws NullPointerException if either item's name is null.
        return name.compareToIgnoreCase(o.name);
    }

    protected void reset() {
        name = null;
        value = null;
        type = null;
        selected = false;
        children = null;
    }

}
