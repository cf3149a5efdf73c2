package com.welvevel.webdav.server.deltav;

import com.welvevel.webdav.server.exceptions.ServerException;

/**
 * Version is an immutable snapshot of a VersionableItem.
 * <p>
 * Version is a building block to create a DeltaV implementation.
 *
 */
public interface Version extends DeltaVItem {
	/**
	 * Returns next version if any. The item  that holds this version in history can be deleted, while there is a
	 * successor version of the item.
	 *
	 * @return Successor version.
	 */
	Version getSuccessor() throws ServerException;

	/**
	 * Returns predecessor version if any.
	 *
	 * @return Predecessor version if any, null otherwise.
	 */
	Version getPredecessor() throws ServerException;

	/**
	 * Returns VersionableItem which is in version history of this Version.
	 *
	 * @return VersionableItem that is in version history of this version.
	 */
	VersionableItem getVersionableItem() throws ServerException;

	/**
	 * Returns a readable name of the version that does not have to be unique. This property must not be changed by a
	 * client application.
	 *
	 * @return Version name.
	 */
	String getVersionName() throws ServerException;
}
