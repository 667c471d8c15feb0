/*
 * Runs one archive pass and lets any failure reach the caller.
 */
package com.pb.spectrum.platform.server.common.archive;

public interface Archivable {
	public void archive() throws Exception;
}
