package com.zalribex.versionManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds remote version descriptions keyed by package name. They are loaded from a URL and cached
 * in SharedPreferences together with the remote Last-Modified time.
 */
public class VersionManager implements IVersionManager{
	private static final String TAG = "VersionManager";
	//特殊更新动作码值，此处为无动作码
	public static final int NONE_SUGGEST = 0;
	//特殊更新动作码值，此处为更新动作码
	public static final int UPDATE_SUGGEST = 1;
	//特殊更新动作码值，此处为完整安装码
	public static final int INSTALL_SUGGEST = -1;
	//本地未安装时的版本码
	public static final int UNINSTALL_VERSION = -1;
	//本地SharedPreferences保存的store名字
	public static final String VERSION_PREFERENCE_NAME = "hjd.Version";
	//保存最后更新时间的key后缀
	public static final String VERSION_LASTUPDATE_KEY = "lastUpdate";
	private SharedPreferences prefs;
	private URL url = null;
	private Context context;
	private Map<String , VersionInfo> versions;
	private PackageManager pkgManager;
	private long lastUpdateVersionTime = 0;
	
	/**
	 * 更新管理的初始化基本方法。
	 * @param context Current Context
	 * @param pkgManager PackageManager of Current Application
	 * @param urlStr String of the url which will be download as xml store
	 */
	public VersionManager(Context context, PackageManager pkgManager, String urlStr){
		this.pkgManager = pkgManager;
		this.context = context;
		// A null or malformed URL leaves url null, so updateVersions does nothing and the map
		// stays empty.
		if(urlStr != null){
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				Log.d(TAG, "Malformed URL Exception.", e);
			}
		}
		// Construction therefore includes a network request whenever url is set.
		this.initData();
	}
	
	/**
	 * VersionManager方法的一个简化实现
	 * @param context Current Context
	 * @param urlStr String of the url which will be download as xml store
	 */
	public VersionManager(Context context, String urlStr){
		this(context, context.getPackageManager(), urlStr);
	}
	
	/**
	 * VersionManager内部方法，初始化内部存储
	 */
	private void initData(){
		versions = new HashMap<String, VersionInfo>();
		prefs = context.getSharedPreferences(VERSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// This must be read before updateVersions compares it. It is -1 when never saved.
		lastUpdateVersionTime = this.getLastUpdateTime();
		this.updateVersions();
	}
	
	/**
	 * 取得某个包的当前版本码
	 * @param packageName String of The name of pacakge
	 * @return  The version number of the package.
	 */
	private int getLocalAppVersion(String packageName){
		PackageInfo localPkg = this.getLocalPackageInfo(packageName);
		return localPkg != null ? localPkg.versionCode : UNINSTALL_VERSION; 
	}
	
	/**
	 * 取得某个包的信息描述
	 * @param packageName String of The name of pacakge
	 * @return  The Package Information of the package.
	 */
	private PackageInfo getLocalPackageInfo(String packageName) {
		PackageInfo localPkg = null;
		try {
			localPkg = pkgManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS); 
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG , e.getMessage());
		}
		return localPkg;
	}

	/**
	 * 获取指定包名的版本码
	 * @param packageName String of the pacakge Name 
	 * @return the version code suggest
	 * <br>
	 * UPDATE_SUGGEST if need new version
	 * <br>
	 * INSTALL_SUGGEST if need install package
	 * <br>
	 * NONE_SUGGEST otherwise
	 */
	public int checkVersionCode(String packageName){
		int code = NONE_SUGGEST; 
		VersionInfo vInfo = versions.get(packageName);
		if(vInfo == null) {
			Log.i(TAG , "No version info for package," + packageName);
		}
		else{
			int version = this.getLocalAppVersion(packageName);
			if (version == UNINSTALL_VERSION){
				code = INSTALL_SUGGEST;
			}
			else if(vInfo.getVersionCode() > version){
				code = UPDATE_SUGGEST;
			}
		}
		
		return code;
	}

	/**
	 * 按照某个包名获取远程的版本内容描述
	 * @param packageName String of the package Name
	 * @return Version Info of the remote server
	 */
	public VersionInfo getRemoteVersionInfo(String packageName){
		return versions.get(packageName);
	}
	
	/**
	 * 联网更新包名管理资源
	 */
	public void updateVersions(){
		if(url != null){
			List<VersionInfo> updates = null;
			// The cached XML is loaded first so it can be used when the download fails or is
			// skipped.
			String versionXml = this.getVersionXml();
			boolean updatedFromRemote = false;
			try {
				URLConnection conn = this.url.openConnection();
				conn.setConnectTimeout(10000); 
				// The body is downloaded only when the remote Last-Modified differs from the saved
				// value. A response without that header reports 0, which is then saved and matched
				// on later runs.
				long remoteModifyTime = conn.getLastModified();
				Log.e("updateTime", "remoteModifyTime" + remoteModifyTime + ";lastUpdateVersionTime" + lastUpdateVersionTime);
				if(remoteModifyTime != lastUpdateVersionTime){
					versionXml = this.readInputStream(conn.getInputStream());
					// A blank body or a read error keeps the cached XML and the old time.
					if(versionXml == null || versionXml.trim().length() <= 0){
						//如果下载远程更新内容为空，那么尽量采用最后成功下载的数据。
						versionXml = this.getVersionXml();
					}
					else{
						lastUpdateVersionTime = remoteModifyTime;
						updatedFromRemote = true;
					}
				}
				else{
					conn.getInputStream().close();
				}
			} catch (IOException e) {
				Log.d(TAG , e.getMessage(), e);
			}

			if(updatedFromRemote){
				updates = XmlPullParserHandler.parse(new ByteArrayInputStream(versionXml.getBytes()));
				this.saveData(versionXml,lastUpdateVersionTime);
			}
			else if(versions.size() == 0 && versionXml != null){
				updates = XmlPullParserHandler.parse(new ByteArrayInputStream(versionXml.getBytes()));
			}	
			if(updates != null){
				// The map is replaced, not merged, so packages missing from the new XML disappear.
				// For duplicate package names, the last entry wins.
				versions.clear();
				for(VersionInfo vInfo:updates){
					if(vInfo != null){
						versions.put(vInfo.getPackageName(), vInfo);
					}
				}
			}
		}
	}
	
	
	/**
	 * 获取所有远程的游戏版本状态：1 未安装，2 需要更新，0 无需操作
	 */
	public List<VersionInfo> getAllVersions() {
		List<VersionInfo> remotes = getRemoteAppVersions();
		List<VersionInfo> vList = new ArrayList<VersionInfo>();
		for(VersionInfo vInfo : remotes){
			PackageInfo pkgInfo = this.getLocalPackageInfo(vInfo.getPackageName());
			if(pkgInfo == null){
				// These status values (1, 2, 0) differ from the checkVersionCode constants. They
				// are set on the stored VersionInfo objects, so they persist in the map.
				vInfo.setStatus(1);
			}
			else{
				if(vInfo.getVersionCode() > pkgInfo.versionCode){
					vInfo.setStatus(2);
				}
				else{
					vInfo.setStatus(0);
				}
			}
			vList.add(vInfo);
		}
		
		return vList;
	}

	/**
	 * 获取远程的游戏列表与版本码
	 */
	public List<VersionInfo> getRemoteAppVersions(){
		List<VersionInfo> rVList = new ArrayList<VersionInfo>();
		Collection<VersionInfo> vCol = versions.values();
		for(VersionInfo vInfo : vCol){
			rVList.add(vInfo);
		}
		
		return rVList;
	}
	
	/**
	 * 获取文件的安装包描述类型
	 */
	public PackageInfo getApkInfo(String apkfilePath){
		PackageInfo pkgInfo = null;
		if(apkfilePath != null){
			File apkFile = new File(apkfilePath);
			if(apkFile.exists()){
				pkgInfo = pkgManager.getPackageArchiveInfo(apkfilePath, PackageManager.GET_CONFIGURATIONS);
			}
		}
		
		return pkgInfo;
	}
	
	private String getLastUpdateTimeKey(){
		// Keys depend on the URL, so managers for different URLs keep separate caches.
		return url != null ? url.toString() + VERSION_LASTUPDATE_KEY : VERSION_LASTUPDATE_KEY;
	}
	
	private String getVersionXmlKey(){
		return url != null ? url.toString() : "";
	}
	
	private void saveData(String versionXml,long lastUpdateTime){
		this.putLastUpdateTime(lastUpdateTime);
		this.putVersionXml(versionXml);
	}
	
	private void putLastUpdateTime(long time){
		prefs.edit().putLong(this.getLastUpdateTimeKey(), time).commit();
	}
	
	private long getLastUpdateTime(){
		return prefs.getLong(this.getLastUpdateTimeKey(), -1);
	}
	
	private void putVersionXml(String versionXml){
		prefs.edit().putString(this.getVersionXmlKey(), versionXml).commit();
	}
	
	private String getVersionXml(){
		return prefs.getString(this.getVersionXmlKey(), null);
	}
	
	/**
	 * 读取整个输入流为字符串，读取结束后关闭输入流
	 */
	public String readInputStream(InputStream inStream){
		  // The stream is closed in every case. On a read error, null is returned.
		  if(inStream == null)return null;
		  String charset = System.getProperty("file.encoding");
		  Log.d(TAG , "encoding:" + charset);
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		  byte[] buf = new byte[2048]; 
			try {
				int len;
				while((len = inStream.read(buf)) != -1){
					bytes.write(buf , 0 , len);
				}
				String text = bytes.toString();
				Log.d(TAG , text);
				return text;
			} catch (IOException e) {
				Log.d(TAG , e.getMessage() , e);
				return null;
			} finally{
				try {
					inStream.close();
				} catch (IOException e) {
					Log.d(TAG , e.getMessage() , e);
				}
			}
	}
}
