package com.welvevel.webdav.server.deltav;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;

/**
 * A VersionableItem is an object which is under version control and can be checked in and out.
 *
 */
public interface VersionableItem extends DeltaVItem {
	/**
	 * Returns history object for the item.
	 *
	 * @return History object.
	 */
	History getVersionHistory() throws ServerException;

	/**
	 * Checks item into version history. Returns path representing created version resource.
	 *
	 * @return Path of the create version resource. If the <b>auto-merge</b> feature is enabled, the file contents can
	 * be automatically merged but still the created version URI should be returned, as the client needs to download the
	 * current content and perform the merge itself.
	 */
	String checkIn() throws ServerException, LockedException;

	/**
	 * Checks item out.
	 */
	void checkOut() throws ServerException, LockedException;

	/**
	 * Undoes checkout
	 */
	void unCheckOut() throws ServerException, LockedException;

	/**
	 * Updates item to a certain version.
	 *
	 * @param version  Version to update to.
	 */
	void updateToVersion(Version version) throws ServerException, LockedException;

	/**
	 * Returns value of the auto-version DAV property.
	 *
	 * @return Auto versioning type. The default is {@link AutoVersion#CheckOutCheckIn}
	 */
	AutoVersion getAutoVersion() throws ServerException;

	/**
	 * Updates value of the auto-version DAV property.
	 *
	 * @param value Auto versioning type
	 */
	void setAutoVersion(AutoVersion value) throws ServerException, LockedException;

	/**
	 * Returns checked out status for the resource.
	 *
	 * @return True, if VersionableItem is checked out, false otherwise.
	 */
	boolean isCheckedOut() throws ServerException;

	/**
	 * Puts item into VersionControl.
	 *
	 * @param noautoversion Enables/disables auto version.
	 */
	void putUnderVersionControl(boolean noautoversion) throws ServerException, LockedException;

	/**
	 * Returns value of  auto-checkin property
	 */
	boolean getAutoCheckIn() throws ServerException;

	/**
	 * Updates value of auto-checkin property
	 */
	void setAutoCheckIn(boolean value) throws ServerException, LockedException;

}
