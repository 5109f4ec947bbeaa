/*
 * Parses one XML string, given at construction, in three ways: parse builds App entries from Apk
 * elements, parseConfig fills a ConfigMultiStore from a Config element, and parseNotifications
 * builds Notification entries from msg elements inside Notify. Each method opens its own stream
 * over the same string through getInputStream and walks it with an Android pull parser, matching
 * tag names without regard to case. The methods share no state beyond that string, so they can be
 * called in any order and more than once. parse wraps every failure in a RuntimeException, while
 * the other two swallow XML and IO errors and return what they built.
 */
package com.cytavex.android.multistore.util.xml;

import android.util.Xml;

import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.ConfigMultiStore;
import com.cytavex.android.multistore.entity.Notification;
import com.cytavex.android.multistore.entity.NotificationType;
import com.cytavex.android.multistore.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPullFeedParser implements FeedParser {
	
	private final static String TAG = XmlPullFeedParser.class.getName();

	/**
	 * The whole document as text; each parse method reads it again from the start.
	 */
	private final String data;

	public XmlPullFeedParser(String resultData) {
		data = resultData;
	}

	public List<App> parse() {
		// Stays null only if the parser never reports START_DOCUMENT; otherwise the list is
		// created on that first event.
		List<App> apps = null;
		// Latest Region text seen; it is stamped onto each app when its Apk element ends, so an
		// app closed before any Region tag gets an empty string.
		String region="";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(this.getInputStream(), "UTF-8");
			int eventType = parser.getEventType();
			App currentApp = null;
			// Set by the closing FEED tag so nothing after it is read.
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					apps = new ArrayList<App>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					
					// Kept apart from the chain below, so Region text is taken whether or not an
					// Apk is open.
					if (name.equalsIgnoreCase("Region")) {
						region = parser.nextText();
					}
					
					// A new App starts at each Apk tag; child tags seen before the first Apk are
					// ignored because currentApp is still null.
					if (name.equalsIgnoreCase("Apk")) {
						currentApp = new App();
					} else if (currentApp != null) {
						if (name.equalsIgnoreCase("icon")) {
							currentApp.setIconPath(parser.nextText());
						} else if (name.equalsIgnoreCase("Name")) {
							currentApp.setName(parser.nextText());
						} else if (name.equalsIgnoreCase("Description")) {
							currentApp.setDescription(parser.nextText());
						} else if (name.equalsIgnoreCase("Developer")) {
							currentApp.setDeveloper(parser.nextText());
						} else if (name.equalsIgnoreCase("FileSize")) {
							currentApp.setFileSize(parser.nextText());
						} else if (name.equalsIgnoreCase("FileName")) {
							// FileName and URL both set the APK name, so whichever of the two
							// comes later inside an Apk wins.
							currentApp.setApkName(parser.nextText());
							
						} else if (name.equalsIgnoreCase("id")) {
							currentApp.setPackageName(parser.nextText());
						} else if (name.equalsIgnoreCase("VersionCode")) {
							int ver = 0;
							try{
								ver = Integer.valueOf(parser.nextText());
								}catch (NumberFormatException e) {
									// an unparsable version code leaves it at 0
								}
							currentApp.setVersionCode(ver);
						} else if (name.equalsIgnoreCase("VersionName")) {
							currentApp.setVersionName(parser.nextText());
						} else if (name.equalsIgnoreCase("Price")) {
							// Price carries its data in attributes, not text; for value="2.5"
							// currency="EUR" showPrice="true" the app gets 2.5, EUR and true. A
							// non-numeric value makes parseDouble throw, which ends the whole
							// parse through the catch below.
							for (int i=0; i < parser.getAttributeCount(); i++){
							     String attributeName = parser.getAttributeName(i);
							     if (attributeName.equalsIgnoreCase("value")){
							    	 currentApp.setPriceValue(Double.parseDouble(parser.getAttributeValue(i)));
							     }else if (attributeName.equalsIgnoreCase("currency")){
							    	 currentApp.setPriceCurrency(parser.getAttributeValue(i));
							     }else if (attributeName.equalsIgnoreCase("showPrice")){
							    	 currentApp.setShowPrice(Boolean.parseBoolean(parser.getAttributeValue(i)));	 
							     }
							}
							
						} else if (name.equalsIgnoreCase("permission")) {
							// Each permission tag adds one entry, so repeated tags build up the
							// app's permission set.
							String permissionName = parser.nextText();
							
							currentApp.getPermissions().addPermission(permissionName);
						} else if (name.equalsIgnoreCase("URL")) {
							currentApp.setApkName(parser.nextText());
						} else if (name.equalsIgnoreCase("ModifyDate")) {
							currentApp.setModifyDate(parser.nextText());
						} else if (name.equalsIgnoreCase("Screen")) {
							// Screen tags append in document order to the screenshot list.
							currentApp.getListScreenshots().add(parser.nextText());
						}else if (name.equalsIgnoreCase("Video")) {
							currentApp.setVideo(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The app is added only on its closing tag, so an Apk cut off by the end of
					// input or by FEED is not returned.
					if (name.equalsIgnoreCase("Apk")
							&& currentApp != null) {
						currentApp.setRegion(region);
						apps.add(currentApp);
					} else if (name.equalsIgnoreCase("FEED")) {
						done = true;
					}
					break;
				}
				// Also runs after nextText: nextText leaves the parser on the element's END_TAG,
				// and next moves past it.
				eventType = parser.next();
			}
		} catch (Exception e) {
			// Any parse, IO or number error reaches the caller unchecked instead of a partial
			// list.
			throw new RuntimeException(e);
		}
		return apps;
	}
	public ConfigMultiStore parseConfig() {
		XmlPullParser parcer = Xml.newPullParser();
		// Remains null when the input has no Config element.
		ConfigMultiStore config = null;
		try {
			parcer.setInput(this.getInputStream(), "UTF-8");
			String name;
			// next is called before the first check, so the START_DOCUMENT event is skipped; this
			// loop only needs START_TAG.
			while (parcer.next() != XmlPullParser.END_DOCUMENT) {
				switch (parcer.getEventType()) {
				case XmlPullParser.START_TAG:
					name = parcer.getName();
					// A second Config tag replaces the object, dropping values read into the
					// first.
					if (name.equalsIgnoreCase("Config")) {
						config = new ConfigMultiStore();
					} else if (config != null) {
						if (name.equalsIgnoreCase("version")) {
							// Each value is the element's text; unknown tags inside Config are
							// passed over.
							config.setVresionMultiStore(parcer.nextText());
						}else if (name.equalsIgnoreCase("update")) {
							config.setUpdateUrl(parcer.nextText());
						}else if (name.equalsIgnoreCase("wiz_list")) {
							config.setUrlListWizard(parcer.nextText());
						}else if (name.equalsIgnoreCase("download")) {
							config.setUrlDownload(parcer.nextText());
						}else if (name.equalsIgnoreCase("my_app_list")) {
							config.setUrlListMyApps(parcer.nextText());
						}else if (name.equalsIgnoreCase("list")) {
							config.setUrlListFeatured(parcer.nextText());
						}else if (name.equalsIgnoreCase("info")) {
							config.setUrlInfoApp(parcer.nextText());
						}else if (name.equalsIgnoreCase("sendStatus")) {
							config.setUrlSendSatusApp(parcer.nextText());
						}else if (name.equalsIgnoreCase("notify")) {
							config.setUrlNotify(parcer.nextText());
						}
						}
					 break;
				}
			}
		} catch (XmlPullParserException e) {
			// on error the config parsed so far is returned
		} catch (IOException e) {
			// on error the config parsed so far is returned
		}
		
		return config;
	}
	public List<Notification> parseNotifications() {
		// Null when no Notify element is found.
		List<Notification> listNotifications = null;
		XmlPullParser parcer = Xml.newPullParser();
		try {
			parcer.setInput(this.getInputStream(), "UTF-8");
			String name;
			while (parcer.next() != XmlPullParser.END_DOCUMENT) {
				switch (parcer.getEventType()) {
				case XmlPullParser.START_TAG:
					name = parcer.getName();
					// A new list per Notify tag, so with two Notify elements only the last one's
					// messages are returned.
					if (name.equalsIgnoreCase("Notify")) {
						listNotifications = new ArrayList<Notification>();
					} else if (listNotifications != null) {
						if (name.equalsIgnoreCase("msg")) {
							// Every field of a msg comes from its attributes; an absent attribute
							// leaves that field at the Notification default.
							Notification notif = new Notification();
							
							String attrValue = parcer.getAttributeValue(null, "id");
							if ( attrValue != null){
								// A non-numeric id, count, period or appVersion makes valueOf
								// throw NumberFormatException, which the catches below do not
								// handle, so it leaves the method.
								notif.setId(Long.valueOf(attrValue));
								}
							attrValue = parcer.getAttributeValue(null, "msg");
							if ( attrValue != null){
								notif.setMessage(attrValue);
								}
							attrValue = parcer.getAttributeValue(null, "action");
							if ( attrValue != null){

								notif.setNotificationType(NotificationType.getByTag(attrValue));
								}
							attrValue = parcer.getAttributeValue(null, "url");
							if ( attrValue != null){
								notif.setUrl(attrValue);
								}
							
							attrValue = parcer.getAttributeValue(null, "count");
							if ( attrValue != null){
								notif.setCount(Integer.valueOf(attrValue));
								}
							
							attrValue = parcer.getAttributeValue(null, "period");
							if ( attrValue != null){
								notif.setPeriod(Integer.valueOf(attrValue));
								}
							attrValue = parcer.getAttributeValue(null, "till");
							if ( attrValue != null){
								// The till text is turned into milliseconds by Tools.convertToMs
								// and stored as the expiry time.
								notif.setExpirationTime(Tools.convertToMs(attrValue));
								}
							attrValue = parcer.getAttributeValue(null, "appVersion");
							if ( attrValue != null){
								notif.setAppVersion(Integer.valueOf(attrValue));
								}
							attrValue = parcer.getAttributeValue(null, "app");
							if ( attrValue != null){
								notif.setAppName(attrValue);
								}
							
							attrValue = parcer.getAttributeValue(null, "appId");
							if ( attrValue != null){
								notif.setApplicationId(attrValue);
								}
							attrValue = parcer.getAttributeValue(null, "title");
							if ( attrValue != null){
								notif.setTitle(attrValue);
								}
							
							listNotifications.add(notif);
							}
						}
					 break;
				}
			}
		} catch (XmlPullParserException e) {
			// on error the notifications parsed so far are returned
		} catch (IOException e) {
			// on error the notifications parsed so far are returned
		}
		
		return listNotifications;
	}

	/**
	 * Builds a fresh stream on each call so every parse method starts at the top of the document;
	 * the string is encoded with the platform's default charset.
	 */
	protected InputStream getInputStream() throws FileNotFoundException {
		return new ByteArrayInputStream(data.getBytes());
	}
}
