package com.welvevel.webdav.server.deltav;

import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;

/**
 * A DeltaVItem object represents a File, Folder, Version, History.
 *
 */
public interface DeltaVItem extends HierarchyItem {
	/**
	 * Returns the comment specified during {@link VersionableItem#checkIn()} call.
	 * <p>
	 * This property is mandatory if versioning is implemented.
	 *
	 * @return Comment specified during checkin call.
	 */
	String getComment() throws ServerException;

	/**
	 * Updates the comment specified during {@link VersionableItem#checkIn()} call.
	 * <p>
	 * This property is mandatory if versioning is implemented. Editing of this property is optional, though.
	 *
	 * @param value Comment specified during checkin call.
	 */
	void setComment(String value) throws ServerException, LockedException;

	/**
	 * Gets the name of the user that created this resource.
	 * <p>
	 * This property is useful for clients implementing version history UI.
	 *
	 * @return The name of the user that created this resource.
	 */
	String getCreatorDisplayName() throws ServerException;

	/**
	 * Updates the name of the user that created this resource.
	 * <p>
	 * This property is useful for clients implementing version history UI. Editing of this property is optional.
	 *
	 * @param value The name of the user that created this resource.
	 */
	void setCreatorDisplayName(String value) throws ServerException, LockedException;
}
