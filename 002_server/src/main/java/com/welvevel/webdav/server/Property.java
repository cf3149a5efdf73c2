/*
 * Holds a WebDAV property's namespace, name and value, keeping the value in XML-encoded form. The
 * constructor, create and setValue encode through EncodeUtil.encodeXml, while createRaw and
 * setXmlValueRaw store text unchanged. getValue decodes five entities, and getXmlValueRaw returns
 * the stored form.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.util.ArgumentUtil;
import com.welvevel.webdav.server.util.EncodeUtil;

/**
 * WebDAV property
 */
public final class Property {
    private final String name;
    private final String namespace;
    /**
     * Not final because setValue and setXmlValueRaw replace it; null means no value.
     */
    private String value;

    public Property(String namespace, String name, String value) {
        // Only the name is checked, so a null namespace is accepted.
        ArgumentUtil.checkArgumentNotNull(name, "name");
        this.name = name;
        this.namespace = namespace;
        this.value = EncodeUtil.encodeXml(value);
    }

    public static Property create(String namespace, String name, String value) {
        return new Property(namespace, name, value);
    }

    public static Property createRaw(String namespace, String name, String value) {
        Property property = new Property(namespace, name, null);
        // Overwrites the value set by the constructor with the raw XML, unencoded.
        property.setXmlValueRaw(value);
        return property;
    }

    /**
     * Property name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Property namespace.
     */
    public final String getNamespace() {
        return namespace;
    }

    /**
     * Value of the property. The stored value is XML-encoded, so the entities are turned back into
     * their characters.
     */
    public final String getValue() {
        if (value == null) {
            return null;
        }
        // "&amp;" is replaced last, so a stored "&amp;lt;" yields "&lt;" rather than "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public final void setValue(String value) {
        this.value = EncodeUtil.encodeXml(value);
    }

    public final void setXmlValueRaw(String value) {
        this.value = value;
    }

    /**
     * XML value of the property.
     */
    public final String getXmlValueRaw() {
        return value;
    }
}
