/*
 * String constants for the local names of WebDAV request and response XML elements, without any
 * namespace prefix. The class is package-private and final, so only code in this handler package
 * can refer to them.
 */
package com.welvevel.webdav.server.handler;

final class XmlElements
{
	public static final String ACTIVELOCK = "activelock";
	public static final String ALLPROP = "allprop";
	public static final String COLLECTION = "collection";
	public static final String DEPTH = "depth";
	public static final String EXCLUSIVE = "exclusive";
	public static final String ERROR = "error";
	public static final String HREF = "href";
    /**
     * Each value is the exact element name as it appears in the XML, so a changed value changes
     * what is read or written.
     */
    public static final String LOCKENTRY = "lockentry";
	public static final String LOCKSCOPE = "lockscope";
	public static final String LOCKTOKEN = "locktoken";
	public static final String LOCKTYPE = "locktype";		
	public static final String MULTISTATUS = "multistatus";
    public static final String OWNER = "owner";
	public static final String PROP = "prop";
	public static final String PROPFIND = "propfind";
	public static final String PROPNAME = "propname";
	public static final String PROPSTAT = "propstat";
	public static final String REPORT = "report";
	public static final String RESPONSE = "response";
    public static final String RESPONSEDESCRIPTION = "responsedescription";
    public static final String SHARED = "shared";
	public static final String STATUS = "status";
	public static final String TIMEOUT = "timeout";	
    /**
     * The value keeps the hyphen that the constant name drops, so the name cannot be derived from
     * the identifier.
     */
    public static final String VERSIONHISTORY = "version-history";
	public static final String WRITE = "write";

    //DeltaV elements
    public static final String CHECKOUT_CHECKIN = "checkout-checkin";
    /**
     * The value uses hyphens where the constant name uses underscores, like the other names in
     * this group.
     */
    public static final String CHECKOUT_UNLOCKED_CHECKIN = "checkout-unlocked-checkin";
    public static final String CHECKOUT = "checkout";
    public static final String LOCKED_CHECKOUT = "locked-checkout";
    public static final String SUPPORTED_LIVE_PROPERTY = "supported-live-property";
    public static final String SUPPORTED_METHOD = "supported-method";
    public static final String SUPPORTED_REPORT = "supported-report";
    public static final String VERSION_TREE = "version-tree";

    /**
     * This name is set apart from the DeltaV group above and belongs to none of the groups.
     */
    public static final String UPLOAD_PROGRESS = "upload-progress";
}
