/*
 * Carries one app entry from the remote version list (package name, version code, apk type, icon
 * data) plus a local install status that the version checks fill in. It is a plain bean: values
 * arrive through setters and are read back through the getters that exist.
 */
package com.zalribex.versionManager;

/**
 * 远程版本描述文件中一个app节点的内容，以及本地安装状态。
 */
public class VersionInfo {
	private String version;
	private String downloadURL;
	private String displayMessage;
	private String apkName;
	/**
	 * In the tests, entries with apkType 1 are listed by GetGameVersions and the entry with 2 is
	 * left out.
	 */
	private int apkType;
	/**
	 * Compared with the installed package's versionCode: remote 20 against installed 19 gives an
	 * update.
	 */
	private int versionCode;
	private String packageName;
	private String name;
	private String icon;
	private int iconVersion;
	//安装状态：1 未安装，2 需要更新，0 无需操作
	private int status;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public int getApkType() {
		return apkType;
	}

	public void setApkType(int apkType) {
		this.apkType = apkType;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getIconVersion() {
		return iconVersion;
	}

	public void setIconVersion(int iconVersion) {
		this.iconVersion = iconVersion;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
