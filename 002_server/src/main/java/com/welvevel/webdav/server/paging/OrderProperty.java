package com.welvevel.webdav.server.paging;

import com.welvevel.webdav.server.Property;

/**
 * A property to order children by, read from the orderby element of a PROPFIND request.
 */
public final class OrderProperty {
    private final Property property;
    private final boolean ascending;

    public OrderProperty(Property property, boolean ascending) {
        this.property = property;
        this.ascending = ascending;
    }

    public Property getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }
}
