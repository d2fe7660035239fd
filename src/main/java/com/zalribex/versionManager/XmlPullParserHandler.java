/*
 * Turns the version XML into a list of VersionInfo objects with a streaming pull parser, and
 * splits display messages on a separator. Each app start tag opens a new entry that is added to
 * the list at once, and the recognised tags that follow fill the most recent entry. The list is
 * returned even when parsing stops early.
 */
package com.zalribex.versionManager;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull解析
 */
public class XmlPullParserHandler {
	public static final String TAG = "XmlParse";
	/**
	 * Pull解析解析服务器的Version.xml文件
	 * 
	 * @param inputStream
	 *            inputStream
	 * @return List<VersionInfo>
	 */
	public static List<VersionInfo> parse(InputStream inputStream) {

		List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = factory.newPullParser();

			// The stream is decoded as UTF-8.
			xmlPullParser.setInput(inputStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			VersionInfo versionInfo = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					// Tags before the first app element are ignored because versionInfo is still
					// null. Nesting is not checked, so a matching tag anywhere after an app fills
					// that entry.
					if ("app".equals(xmlPullParser.getName())) {
						versionInfo = new VersionInfo();
						versionInfos.add(versionInfo);
					} else if (versionInfo != null) {
						if ("version".equals(xmlPullParser.getName())) {
							versionInfo.setVersion(xmlPullParser.nextText());
						} else if ("downloadURL".equals(xmlPullParser
								.getName())) {
							versionInfo.setDownloadURL(xmlPullParser.nextText());
						} else if ("displayMessage".equals(xmlPullParser
								.getName())) {
							versionInfo.setDisplayMessage(
									parseTxtFormat(xmlPullParser.nextText(),
											"##"));
						} else if ("apkName".equals(xmlPullParser.getName())) {
							versionInfo.setApkName(xmlPullParser.nextText());
						} else if ("apkType".equals(xmlPullParser.getName())) {
							// A non-numeric value throws here and ends the whole parse, keeping
							// the entries already added, including this partly filled one.
							versionInfo.setApkType(Integer
									.parseInt(xmlPullParser.nextText()));
						} else if ("versionCode".equals(xmlPullParser.getName())) {
							versionInfo.setVersionCode(Integer
									.parseInt(xmlPullParser.nextText()));
						} else if ("packageName".equals(xmlPullParser.getName())) {
							versionInfo.setPackageName(xmlPullParser.nextText());
						} else if ("name".equals(xmlPullParser.getName())) {
							versionInfo.setName(xmlPullParser.nextText());
						} else if ("icon".equals(xmlPullParser.getName())) {
							versionInfo.setIcon(xmlPullParser.nextText());
						} else if ("iconVersion".equals(xmlPullParser.getName())) {
							versionInfo.setIconVersion(Integer
									.parseInt(xmlPullParser.nextText()));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}

				// nextText leaves the parser on the end tag, so next moves on to the following
				// event.
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			// Any exception, including one from malformed XML, is only logged.
			Log.d(TAG, e.getMessage() , e);
		}

		return versionInfos;
	}

	public static String parseTxtFormat(String data, String formatString) {
		StringBuilder backData = new StringBuilder();

		// split takes a regular expression and drops trailing empty pieces. "a##b##" gives [a, b]
		// and returns "a\nb\n", while "##a" gives ["", a] and returns "\na\n".
		String[] txts = data.split(formatString);
		for (int i = 0; i < txts.length; i++) {
			backData.append(txts[i]);
			backData.append("\n");
		}
		return backData.toString();
	}
}
