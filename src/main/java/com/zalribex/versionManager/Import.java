/*
 * Exposes the version manager and app-launch helpers to a Unity game through
 * UnityPlayer.currentActivity, and returns results as JSON strings, booleans or int codes.
 * RequireAllVersions must run first: it builds the single shared VersionManager that
 * GetGameVersions and CheckUpdate read, and those two return an empty string or 0 until it exists.
 * Every public method except GetLastError, GetLastErrorCode and GetVersion first clears the static
 * error pair, and a failure stores a message and one of the numbered codes. The pair therefore
 * describes only the most recent call. StartApplication writes the user name, token and return
 * package as intent extras under the same keys that GetStartupParameters reads back.
 */
package com.zalribex.versionManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供unity程序调用的接口封装。
 * 会有如下几个方面的信息，需要在此处记录，然后供unity程序获取和使用：
 * 
 * 1. sso_string  当前登录用户的sso_string值
 * 2. user_name   当前登录的用户名
 * 3. identifer   游戏包名
 * 4. iconUrl     游戏的图标url
 * 5. next_app_start 启动其他程序时传递的返回包名
 * */
public class Import {
	private static final String TAG = "Import";
	
	/**
	 * import库的版本标识
	 */
	private static final String csVersion = "0.9.0";
	
	/**
	 * 正确的返回
	 */
	private static final int csGeneric_SUCCESS = 0;
	
	/**
	 * 获取当前上下文启动参数的时候的错误流水号
	 */
	private static final int csError_GetStartupParameters = 1;
	
	/**
	 * 获取远程游戏信息的时候抛出的异常的错误流水号
	 */
	private static final int csError_GetGameVersions = 2;
	
	/**
	 * 在启动其他应用的时候出现异常的错误流水号
	 */
	private static final int csError_LaunchException = 3;
	
	/**
	 * 获取当前设备识别码出现异常的错误流水号
	 */
	private static final int csError_GetDeviceIdentifer = 4;
	
	/**
	 * 获取不到设备识别码时的默认值
	 */
	private static final String csDefaultDeviceId = "unknown";
	
	/**
	 * 启动参数中用户名的key名称
	 */
	private static final String csKeyUserName = "user_name";
	
	/**
	 * 启动参数中用户验证信息token(sso string)的key名称
	 */
	private static final String csKeyToken = "sso_string";

	/**
	 * 启动参数中返回包名的key名称
	 */
	private static final String csKeyReturnPackageName = "next_app_start";
	
	/**
	 * 远程游戏或者插件包名在描述中的key 
	 */
	private static final String csKeyVersionPackageName = "identifer";
	
	/**
	 * 图标url在描述中的key
	 */
	private static final String csKeyVersionIconUrl = "iconUrl";
	
	/**
	 * 图标版本码在描述中的key
	 */
	private static final String csKeyVersionIconCode = "iconVersion";
	
	
	/**
	 * 上一个错误码
	 */
	private static int g_LastErrorCode = csGeneric_SUCCESS;
	
	/**
	 * 上一个错误内容，在之前爆出错误的时候，存储的错误字符串
	 */
	private static String g_LastError = "";
	
	/**
	 * 保存版本管理对象的引用。
	 */
	private static VersionManager g_Manager = null;

	/**
	 * 清除上一个错误
	 */
	private static void ResetLastError(){
		// An empty message and code 0 mean the current call has not failed so far.
		g_LastError = "";
		g_LastErrorCode = csGeneric_SUCCESS;
	}

	/**
	 * 获取VersionInfo的一个JSONObject格式
	 * @param info VersionInfo of The information
	 * @return JSONObject representation of VersionInfo
	 */
	private static JSONObject GameVersionInfoJSONObject(VersionInfo info){
		// The keys are the identifer, iconUrl and iconVersion names that the Unity side reads.
		JSONObject jo = new JSONObject();
		try {
			jo.put(csKeyVersionPackageName, info.getPackageName());
			jo.put(csKeyVersionIconUrl, info.getIcon());
			jo.put(csKeyVersionIconCode, info.getIconVersion());
		} catch (JSONException e) {
			// A failed put keeps the keys added before it and records code 2, the same code
			// GetGameVersions uses.
			g_LastError = e.getMessage();
			g_LastErrorCode = csError_GetGameVersions;
			Log.d(TAG, e.getMessage(), e);
		}
		
		return jo;
	}
	
	
	/**
	 * 读取当前Activity启动参数中的用户名，sso验证码和返回包名，以json格式返回。
	 * @return json format of parameters with empty string if the user name is empty
	 */
	public String GetStartupParameters(){
		ResetLastError();
		
		String ret = "";
		// The extras come from the intent that started the current Unity activity; when another
		// app launched this one through StartApplication, these are the values it passed.
		Activity parent = UnityPlayer.currentActivity;
		Intent received = parent.getIntent();
		String nameString = received.getStringExtra(csKeyUserName);
		// Without a non-empty user name, the result is the empty string rather than an empty JSON
		// object.
		if(nameString != null && nameString.length() > 0){
			JSONObject jo = new JSONObject();
			try {
				jo.put(csKeyUserName, nameString);
				jo.put(csKeyToken,  received.getStringExtra(csKeyToken));
				// The token and return package are read without a check and may be absent from the
				// intent.
				jo.put(csKeyReturnPackageName, received.getStringExtra(csKeyReturnPackageName));				
			} catch (JSONException e) {
				g_LastError = e.getMessage();
				g_LastErrorCode = csError_GetStartupParameters;
				Log.d(TAG, e.getMessage(), e);
			}

			// On a JSON error, the object is still serialized with the keys added before the
			// failure.
			ret = jo.toString();
		}
		
		return ret;
	}
	
	/**
	 * 加载版本描述文件。
	 * @param gameVersionUrlStr String of A http url get of version xml file
	 * @return true if any version is available, false otherwise
	 */
	public boolean RequireAllVersions(String gameVersionUrlStr){
		boolean ret = false;
		ResetLastError();
		
		Activity parent = UnityPlayer.currentActivity;
		// Only the first call creates the manager, and its constructor loads the cached list and
		// fetches the remote XML. Later calls reuse that manager, ignore gameVersionUrlStr and do
		// not fetch again.
		if(g_Manager == null){
			g_Manager = new VersionManager(parent, gameVersionUrlStr);
		}
		// getAllVersions recomputes each entry's install status against the packages installed on
		// the device.
		List<VersionInfo> vInfos = g_Manager.getAllVersions();
		// The result is true only when at least one version entry is known.
		ret = vInfos != null;
		if(ret)
			ret = vInfos.size() > 0;
		
		return ret;
	}

	/**
	 * 获取所有游戏类型(apkType为1)的版本列表。
	 */
	public String GetGameVersions()
	{
		ResetLastError();
		
		JSONArray games = new JSONArray();
		// Before RequireAllVersions has built the manager, this yields an empty result.
		List<VersionInfo> vInfos = g_Manager != null ? g_Manager.getAllVersions() : null ;
		if(vInfos != null){
			for(VersionInfo info : vInfos){
				// Only entries with apkType 1 are listed; an entry with apkType 2, for example, is
				// skipped.
				if(info.getApkType() == 1)
				{
					try{
						games.put(GameVersionInfoJSONObject(info));
					}
					catch(Exception e){
						g_LastError = e.getMessage();
						g_LastErrorCode = csError_GetGameVersions;
						Log.d(TAG, e.getMessage(), e);
					}
				}
			}
		}
		
		// When no entry matches, the result is the empty string rather than "[]".
		return games.length() > 0 ? games.toString() : "";
	}
	
	/**
	 * 获取游戏升级信息码
	 * @param packageName String of Package name need to lookup
	 * @return value below
	 * 	1 未安装
	 *	2 需要更新
	 *	0 无需操作或未找到
	 */
	public int CheckUpdate(String packageName){
		ResetLastError();
		
		
		int ans = 0;
		// getAllVersions sets each status: 1 when the package is not installed, 2 when the remote
		// versionCode is above the installed one, and 0 otherwise.
		List<VersionInfo> vInfos = g_Manager != null ? g_Manager.getAllVersions() : null ;
		if(vInfos != null){
			if(packageName == null) return ans;			
			for(VersionInfo info : vInfos){
				// Package names compare case-insensitively and the first match wins; no match
				// leaves the answer at 0.
				if(packageName.equalsIgnoreCase(info.getPackageName())){
					ans = info.getStatus();
					break;
				}
			}
		}
		
		return ans;
	}
	
	/**
	 * 启动下载程序。
	 * @param curURL 要启动的下载程序包名
	 * @param linkURL 作为packageName参数传给下载程序的值
	 * @return true if download is launched, false otherwise.
	 */
	public boolean StartDownloadApplication(String curURL, String linkURL){
		ResetLastError();
		
		
		try {
			Activity parent = UnityPlayer.currentActivity;
			PackageManager pkgManager = parent.getPackageManager();		
			// curURL is used as a package name, not a URL: the launch intent of that installed app
			// is looked up.
			Intent updater = pkgManager.getLaunchIntentForPackage(curURL);
			// A package with no launch intent returns false without setting an error code.
			if (updater != null){
				updater.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
				updater.setAction(Intent.ACTION_MAIN);
				// The launched app receives linkURL under the extra key packageName.
				updater.putExtra("packageName", linkURL);
				parent.startActivity(updater);
				return true;
			}
		} catch (Exception e) {
			g_LastError = e.getMessage();
			g_LastErrorCode = csError_LaunchException;
			Log.d(TAG, e.getMessage(), e);
		}
		return false;
	}
	
	
	/**
	 * 获取最后一个错误描述，建议调用方不要以这个方法的返回值作为判断标准，应该只作为弹出的提示或其他沟通内容使用。
	 */
	public static String GetLastError()
	{
		return g_LastError;
	}
	
	/**
	 * 获取设备唯一的硬件识别号，如果在获取Broncho平台的序列号的时候出现了异常或者没有取得任何有效结果，
	 * 会采用通用的方法取获取设备的序列号
	 */
	public static String GetDeviceIdentifer()
	{
		ResetLastError();
		
		
		String retValue = csDefaultDeviceId;
		try {
			// SystemProperties is reached by reflection, and its static get(key, default) is
			// invoked, so the class object passed as the receiver is ignored.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			try {
				// The vendor-specific serial property is tried first. If this call throws,
				// retValue stays at "unknown" and the fallback below runs.
				retValue = (String) (get.invoke(c, "ro.broncho.serialno", csDefaultDeviceId));
			} catch (Exception e) {
				g_LastError = e.getMessage();
				g_LastErrorCode = csError_GetDeviceIdentifer;
				Log.d(TAG, e.getMessage(), e);
			}
			
			// The standard serial property is used when the first lookup gave null, an empty
			// string or the default.
			if(retValue == null || retValue.length() <= 0 || csDefaultDeviceId.equals(retValue))
				retValue = (String) (get.invoke(c, "ro.serialno", csDefaultDeviceId));
		} catch (Exception e) {
			g_LastError = e.getMessage();
			g_LastErrorCode = csError_GetDeviceIdentifer;
			Log.d(TAG, e.getMessage(), e);
		}
		// If the reflection lookup itself fails, the result is "unknown" and the error code is 4.
		return retValue;
	}
	
	/**
	 * 获取上一个错误的码值，0代表上一个没有错误
	 * @return value of Generic Error Code
	 */
	public static int GetLastErrorCode()
	{
		return g_LastErrorCode;
	}
	
	/**
	 * 获取当前Library版本
	 * @return value of version of then current library
	 */
	public static String GetVersion()
	{
		return csVersion;
	}
		
	/**
	 * 启动指定的程序，并且将用户信息带入到新的上下文中去。
	 * @param appName 需要启动的apk包名称
	 * @param className 需要启动的具体的class name
	 * @param updateName 作为next_app_start传给目标程序的包名
	 * @param userName 当前的用户名
	 * @param ssoString 当前的用户登录时候获取到的sso验证系统字符串
	 * @return true if the application is launched, false otherwise.
	 */
	public boolean StartApplication(String appName, String className, String updateName, String userName, String ssoString){
		ResetLastError();
		
		Intent intent = null; 
		Activity parent = UnityPlayer.currentActivity;
		// A non-empty className builds an explicit component intent. Otherwise the package's
		// launch intent is used, which is null when the package is not installed or has no
		// launcher entry.
		if(className != null && className.length() > 0){
			intent = new Intent(); 
	        ComponentName comp = new ComponentName(appName, className); 
	        intent.setComponent(comp); 
		}
		else
			intent = parent.getPackageManager().getLaunchIntentForPackage(appName);
		
		if (intent != null){
			try {
				// FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_MAIN);
				// These extras use the keys that GetStartupParameters reads, so the launched app
				// can pick up the user, token and return package.
				intent.putExtra(csKeyUserName, userName);
				intent.putExtra(csKeyToken, ssoString);
				intent.putExtra(csKeyReturnPackageName, updateName);
				parent.startActivity(intent);
				return true;
			} catch (Exception e) {
				g_LastError = e.getMessage();
				g_LastErrorCode = csError_LaunchException;
				Log.d(TAG, e.getMessage(), e);
			}
		}
		// The result is false when no intent could be built or when startActivity threw, for
		// example because the target activity does not exist.
		return false;
	}

}
