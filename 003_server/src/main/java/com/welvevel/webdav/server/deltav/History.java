package com.welvevel.webdav.server.deltav;

import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * A History object is an item used in DeltaV and represents the version history of a VersionableItem.
 *
 */
public interface History extends HierarchyItem {
	/**
	 * Returns current version of this item
	 *
	 * @return Versionable Item's current version
	 */
	Version getCurrentVersion() throws ServerException;

	/**
	 * @return A read-only collection of versions object for this History
	 */
	List<? extends Version> getVersionSet() throws ServerException;

	/**
	 * Returns version "1"
	 *
	 * @return Root version object
	 */
	Version getRootVersion() throws ServerException;

}
