/*
 * Builds the store client's HTTP traffic: URL patterns for its web service, Volley requests for
 * app lists, app details and the store configuration, icon loading, and blocking Apache HttpClient
 * requests that carry device and locale headers. The static initializer rewrites all URL patterns
 * from one server base, so every endpoint switches together between the apps and test_apps paths.
 * Patterns are filled with String.format. A stored pattern that fails to format falls back to the
 * matching DEFAULT_SERVER constant. createHTTPClient builds a pooled client that several threads
 * can share.
 */
package com.cytavex.android.multistore.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.entity.ConfigMultiStore;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.PostGenerator;
import com.cytavex.android.multistore.util.PreferencesHelper;
import com.cytavex.android.multistore.util.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class NetworkHelper
{

    private static final String TAG = NetworkHelper.class.getName();
    /**
     * Default value to load config
     */
    private static String SERVER_PATH_APP_LIST_CONFIG = "http://store.vendor.example/ws/mstore/apps/config";
    /**
     * Default value send back downloading status
     */
    public static String DEFAULT_SERVER_SEND_STATUS = "http://store.vendor.example/ws/mstore/apps/status?appid=%s&versionCode=%s&status=%s&userid=%s&langCode=%s";
    /**
     * Default value to load info about application
     */
    public static String DEFAULT_SERVER_APP_INFO = "http://store.vendor.example/ws/mstore/apps/info?appid=%s&versionCode=%s&langCode=%s";
    /**
     * Default value to load featured apps
     */
    public static String DEFAULT_SERVER_FEATURED = "http://store.vendor.example/ws/mstore/apps?langCode=%s&type=%s";
    /**
     * Default value to load in the wizard
     */
    public static String DEFAULT_SERVER_WIZARD = "http://store.vendor.example/ws/mstore/apps?langCode=%s&type=%s";
    /**
     * Default value to load my apps list
     */
    public static String DEFAULT_SERVER_MY_APPS = "http://store.vendor.example/ws/mstore/apps?langCode=%s&type=%s";
    /**
     * Default value to load messages
     */
    public static String DEFAULT_SERVER_NOTIFY = "http://store.vendor.example/ws/mstore/apps/notify?langCode=%s";

    /**
     * Runs once when the class is first loaded and overwrites the initial values of all seven URL
     * fields, so only the values built here are ever used unless other code later assigns the
     * public fields.
     */
    static
    {
	// Test host when running as the test app; AppUtils.SERVER points both at another server
	String serverBase = AppUtils.getServer("http://store.vendor.example") + "/ws/mstore/apps";
	// The test app swaps the final path segment apps for test_apps, and every endpoint built below
	// inherits that choice.
	if (Tools.isTestApp())
	    serverBase = AppUtils.getServer("http://store.vendor.example") + "/ws/mstore/test_apps";

	SERVER_PATH_APP_LIST_CONFIG = serverBase + "/config";
	// Placeholders are filled in a fixed order: app id, version code, status, user id, language
	// code.
	DEFAULT_SERVER_SEND_STATUS = serverBase + "/status?appid=%s&versionCode=%s&status=%s&userid=%s&langCode=%s";
	DEFAULT_SERVER_APP_INFO = serverBase + "/info?appid=%s&versionCode=%s&langCode=%s";
	// The three list patterns are the same; the requests differ only by the type tag passed in
	// second place.
	DEFAULT_SERVER_FEATURED = serverBase + "?langCode=%s&type=%s";
	DEFAULT_SERVER_WIZARD = serverBase + "?langCode=%s&type=%s";
	DEFAULT_SERVER_MY_APPS = serverBase + "?langCode=%s&type=%s";
	DEFAULT_SERVER_NOTIFY = serverBase + "/notify?langCode=%s";
    }

    /**
     * Generate loader for load lists apps
     */
    public static XmlRequest generateAppsRequest(Context context, Response.Listener<List<App>> listener, Response.ErrorListener errorListener, AppCategoryEnum appCategoryEnum)
    {
	// body stays null for every category except MY_APPS, and url stays empty when the category
	// matches none of the three branches.
	String body = null;
	String url = "";
	if (AppCategoryEnum.FEATURED == appCategoryEnum)
	{
	    try
	    {
		// Arguments go in as language then category tag: ...?langCode=%s&type=%s with language en
		// gives ...?langCode=en&type= followed by the tag; a stored pattern with more placeholders
		// than arguments, or a conversion that does not fit a String, throws an
		// IllegalFormatException subtype and triggers the fallback.
		url = String.format(PreferencesHelper.getUrlListFeatured(context), Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	    catch (java.util.IllegalFormatException e)
	    {
		Log.e(TAG, "Illegal url format, used default");
		// The default takes the same two arguments in the same order, so this fallback formats
		// successfully.
		url = String.format(DEFAULT_SERVER_FEATURED, Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	}
	else if (AppCategoryEnum.WIZARD == appCategoryEnum)
	{
	    try
	    {
		url = String.format(PreferencesHelper.getUrlListWizard(context), Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	    catch (java.util.IllegalFormatException e)
	    {
		Log.e(TAG, "Illegal url format, used default");
		url = String.format(DEFAULT_SERVER_WIZARD, Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	}
	else if (AppCategoryEnum.MY_APPS == appCategoryEnum)
	{
	    try
	    {
		url = String.format(PreferencesHelper.getUrlListMyApps(context), Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	    catch (java.util.IllegalFormatException e)
	    {
		Log.e(TAG, "Illegal url format, used default");
		url = String.format(DEFAULT_SERVER_MY_APPS, Locale.getDefault().getLanguage(), appCategoryEnum.getTag());
	    }
	    // Only MY_APPS sends a body: the app list XML from PostGenerator wrapped by generateXml;
	    // any of the three caught failures leaves body null and the request still goes out.
	    String xml = PostGenerator.generateAppsList(context);
	    try
	    {
		body = PostGenerator.generateXml(context, xml);
	    }
	    catch (IllegalArgumentException e)
	    {
		// request is sent without a body
	    }
	    catch (IllegalStateException e)
	    {
		// request is sent without a body
	    }
	    catch (IOException e)
	    {
		// request is sent without a body
	    }
	}

	// The application context is handed over, so a pending request does not hold on to the calling
	// Activity.
	return new XmlRequest(context.getApplicationContext(), url, body, listener, errorListener);
    }

    /**
     * Generate loader for load app info
     */
    public static XmlRequest generateRequestAppInfo(App app, Context context, Response.Listener<List<App>> listener, Response.ErrorListener errorListener)
    {
	// The stored pattern takes package name, version code and language, in that order; %s accepts
	// any argument type, so the version code needs no conversion.
	String url = PreferencesHelper.getUrlInfoApp(context);
	try
	{
	    url = String.format(url, app.getPackageName(), app.getVersionCode(), Locale.getDefault().getLanguage());
	}
	catch (java.util.IllegalFormatException e)
	{
	    Log.e(TAG, "Illegal url format, used default");
	    url = String.format(DEFAULT_SERVER_APP_INFO, app.getPackageName(), app.getVersionCode(), Locale.getDefault().getLanguage());
	}
	return new XmlRequest(context, url, null, listener, errorListener);
    }

    /**
     * Load config for MultiStore
     */
    public static XmlRequestConfig requestMultiStoreConfig(Context context, Response.Listener<ConfigMultiStore> listener, Response.ErrorListener errorListener)
    {
	// The config URL is not read from preferences and has no placeholders, so no format fallback
	// is needed.
	XmlRequestConfig request = new XmlRequestConfig(context, Request.Method.GET, SERVER_PATH_APP_LIST_CONFIG, listener, errorListener);
	return request;
    }

    /**
     * Load icon app
     */
    public static ImageLoader.ImageContainer loadImage(App app, ImageView iv)
    {
	ImageLoader imageLoader = StoreApplication.getImageLoader();
	// default_icon is shown both while loading and on failure; the returned container lets the
	// caller cancel the request, e.g. when the ImageView is reused for another app.
	return imageLoader.get(app.getIconPath(), ImageLoader.getImageListener(iv, R.drawable.default_icon, R.drawable.default_icon));
    }

    public static HttpGet generateGetRequestWithHeader(Context c, String url)
    {
	HttpGet get = new HttpGet(url);
	// Header order follows HashMap iteration and is unspecified; only the names and values are
	// fixed.
	Map<String, String> map = generateHeaderMap(c);
	for (Map.Entry<String, String> item : map.entrySet())
	    get.addHeader(item.getKey(), item.getValue());
	return get;
    }

    public static HttpPost generatePostRequestWithHeader(Context c, String url)
    {
	HttpPost post = new HttpPost(url);
	Map<String, String> map = generateHeaderMap(c);
	for (Map.Entry<String, String> item : map.entrySet())
	    post.addHeader(item.getKey(), item.getValue());
	try
	{
	    // The body is the app list XML from PostGenerator; if the encoding name is refused, the
	    // post goes out with headers only.
	    String xml = PostGenerator.generateAppsList(c);
	    post.setEntity(new StringEntity(xml, "UTF8"));
	}
	catch (UnsupportedEncodingException e)
	{
	    // request is sent without a body
	}
	return post;
    }

    public static String makeRequest(Context c, String url, boolean get)
    {
	String response = null;
	HttpUriRequest request = null;
	// get chooses between a header-only GET and a POST carrying the app list.
	if (get)
	    request = generateGetRequestWithHeader(c, url);
	else
	    request = generatePostRequestWithHeader(c, url);
	// Uses the shared client from StoreApplication; execute blocks until the response arrives, so
	// this method belongs on a background thread.
	HttpClient httpClient = StoreApplication.getHttpClient();
	try
	{
	    HttpResponse httpResponse = httpClient.execute(request);

	    // Only status 200 yields a string; any other status, a protocol error or an I/O error
	    // returns null, so callers must check for null.
	    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
	    {
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream is = httpEntity.getContent();
		response = getStringFromStream(is);
	    }
	    else if (httpResponse.getEntity() != null)
	    {
		// the connection goes back to the pool only once the body is read
		httpResponse.getEntity().consumeContent();
	    }
	}
	catch (ClientProtocolException e)
	{
	    e.printStackTrace();
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	}
	return response;
    }

    private static String getStringFromStream(InputStream is)
    {

	BufferedReader reader;
	StringBuilder sb = new StringBuilder();

	try
	{
	    // No charset is given, so bytes are decoded with the platform default, not with any
	    // charset the response declares.
	    reader = new BufferedReader(new InputStreamReader(is));

	    String line;
	    // readLine drops line terminators and the lines are appended with nothing between them: a
	    // body with lines <a> and <b> becomes <a><b>.
	    while ((line = reader.readLine()) != null)
	    {
		sb.append(line);
	    }
	}
	catch (Exception e)
	{
	    // return what was read so far
	}

	// A read error midway is swallowed, so the caller may get a truncated body and cannot tell it
	// from a full one.
	return sb.toString();
    }

    /**
     * Generate map to add to header request
     */
    public static Map<String, String> generateHeaderMap(Context c)
    {
	Map<String, String> map = new HashMap<String, String>();
	// accept-language carries the whole locale string such as en_US, while client-language carries
	// only the language such as en.
	map.put("accept-language", Locale.getDefault().toString());
	map.put("client-language", Locale.getDefault().getLanguage());
	map.put("x-deviceid", Tools.getUUID(c));
	map.put("x-deviceid2", Tools.getImei(c));
	// Joins the device name and the build display id with the separator string resource between
	// them.
	map.put("x-att-deviceid", Build.DEVICE + c.getString(R.string.separator) + Build.DISPLAY);
	map.put("Accept", "application/xml");
	// Uppercasing with Locale.ENGLISH keeps the code independent of the device locale, whose case
	// rules can differ, as in Turkish.
	map.put("X-GeoCountry", Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH));
	return map;
    }

    public static HttpClient createHTTPClient()
    {
	HttpParams params = new BasicHttpParams();

	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	// ISO-8859-1 is only the default for entity content that states no charset of its own.
	HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
	// With expect-continue a request with a body sends its headers first and waits for the
	// server's 100 Continue before sending the body.
	HttpProtocolParams.setUseExpectContinue(params, true);
	HttpProtocolParams.setUserAgent(params, generateUserAgentString());

	// Set the timeout in milliseconds until a connection is established.
	// The default value is zero, that means the timeout is not used.
	final int TIMEOUT_CONNECTION = 60000;
	// Set the timeout in milliseconds used when requesting a connection
	// from the ConnectionManager.
	final int TIMEOUT_CONNECTION_MANAGER = 20000;
	// Set the default socket timeout (SO_TIMEOUT)
	// in milliseconds which is the timeout for waiting for data.
	final int TIMEOUT_SOCKET = 0;

	final int MAX_TOTAL_CONNECTIONS = 100;
	// Pool limits: at most 100 connections in total and 20 per route, except 50 for localhost on
	// port 80; a request whose route is full waits up to TIMEOUT_CONNECTION_MANAGER, 20 s, for a
	// free connection.
	ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);

	final int MAX_TOTAL_CONNECTIONS_PER_ROUTE = 20;
	ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_TOTAL_CONNECTIONS_PER_ROUTE);
	HttpHost localhost = new HttpHost("localhost", 80);
	connPerRoute.setMaxForRoute(new HttpRoute(localhost), 50);
	ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

	ConnManagerParams.setTimeout(params, TIMEOUT_CONNECTION_MANAGER);
	// A socket timeout of 0 lets a read wait for data without limit; only connecting is capped, at
	// 60 s.
	HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
	HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);

	// follow redirects
	HttpClientParams.setRedirecting(params, true);

	SchemeRegistry schemeRegistry = new SchemeRegistry();
	// Only http on port 80 and https on port 443 are registered; a URL with any other scheme fails
	// in execute.
	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

	final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	// https support
	schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

	// ThreadSafeClientConnManager lets one client serve several threads at once, each borrowing a
	// connection from the pool.
	ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

	return new DefaultHttpClient(ccm, params);
    }

    public static String generateUserAgentString()
    {
	Properties prop = System.getProperties();
	// Yields e.g. <vm name>/<vm version> (<os name>; U; Android <release>; <language>; <model>
	// Build/<build id>; FW <display>); a missing system property is printed as null.
	String sUserAgent = String.format("%s/%s (%s; U; Android %s; %s; %s Build/%s; FW %s)", prop.getProperty("java.vm.name"), prop.getProperty("java.vm.version"), prop.getProperty("os.name"),
		android.os.Build.VERSION.RELEASE, Locale.getDefault().getLanguage(), android.os.Build.MODEL, android.os.Build.ID, android.os.Build.DISPLAY);
	return sUserAgent;
    }
}
