/*
 * Contract for supplying the list of known remote app versions.
 */
package com.zalribex.versionManager;

import java.util.List;

public interface IVersionManager {
	public List<VersionInfo> getAllVersions();
}
