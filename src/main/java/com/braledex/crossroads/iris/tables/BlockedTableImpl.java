/*
 * Contract for blocking a URI for a duration, lifting the block, and asking whether it is still
 * blocked at a given time.
 */
package com.braledex.crossroads.iris.tables;

public interface BlockedTableImpl {

	public void blockURI(String uri, long duration);

	public void unblockURI(String uri);

	public BlockedObject getBlockedURI(String uri);

	public boolean isBlocked(String uri, long tstm);


}
