/*
 * Builds JSON request bodies for a remote account and shop API, posts each one through
 * PHttpClient.SendHttpPost to the public static Url, and turns each reply into a value, a status
 * string or a sentinel from Constants. Most methods follow one pattern: a null reply gives
 * Constants.SERVER_ERROR, a ConnectTimeoutException gives Constants.CONNECTION_EXCEPTION, and
 * other exceptions are printed and give null. Because of this, callers must compare or
 * instanceof-check the result before using it. The language and country lookups cache the last
 * good reply as JSON files on external storage, using saveJSONToCard and getSomeFromCard. When
 * both the server and that cache fail, they fall back to JSON bundled in string resources. Device
 * registration writes a code into the app's private files directory, and isDeviceRegister and
 * getDeviceRegisterId later read it back.
 */
package com.cytavex.android.worklib.net;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cytavex.android.worklib.Constants;
import com.cytavex.android.worklib.ProceedCenter;
import com.cytavex.android.worklib.R;
import com.cytavex.android.worklib.model.Country;
import com.cytavex.android.worklib.model.Lang;
import com.cytavex.android.worklib.model.User;
import com.cytavex.android.worklib.utils.JSONParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for work with network
 *
 */
public final class NetUtils {

    /**
     * Cache file names, each resolved inside the "ProceedCenter" folder on external storage; every
     * cached list has its own file, so one list's cache never overwrites another's.
     */
    private static final String COU_JSON_NAME = "cou.json";
    private static final String LANG_JSON_NAME = "lang.json";
    private static final String INTERFACE_LANG_JSON_NAME = "interfaceLang.json";
    private static final String TERMS_JSON_NAME = "terms.json";

    /**
     * Request keys and mode values. Every request sets PARAM_MODE to choose the server operation.
     * PARAM_USERNAME and PARAM_LOGON_ID hold the same key string, so either constant writes the
     * same field.
     */
    public static final String MODE_REGISTER_DEVICE = "registerDevice";
    public static final String PARAM_FIRST_NAME = "firstName";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_NODE_ID = "nodeId";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_USERNAME = "logonId";
    public static final String PARAM_PAYMENT_TERM_ID = "paymentTermId";
    public static final String PARAM_ORDER = "order";
    public static final String PARAM_ARTICLE = "article";
    public static final String PARAM_QTY = "qty";
    public static final String PARAM_ISO_COUNTRY = "isoCountryCode";
    public static final String PARAM_BASKET_LINE_ID = "basketLineId";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_APPLICATION_NAME = "applicationName";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_SERIAL_NUMBER = "sn";
    public static final String PARAM_LAST_NAME = "lastName";
    public static final String MODE_AUTH = "auth";
    public static final String MODE_REGISTER = "register";
    public static final String PARAM_IMEI = "imei";
    public static final String PARAM_LOGON_ID = "logonId";
    public static final String PARAM_ISO_LANG_CODE = "isoLangCodeInterface";
    public static final String PARAM_ISO_LANG_BOOK = "isoLangBooksContent";
    public static final String PARAM_ANDROID_ID = "androidId";
    public static final String PARAM_DEVICE_NAME = "deviceName";
    public static final String PARAM_MODEL = "model";
    public static final String MODE_TERMS = "getTermsAndConditions";
    public static final String MODE_VAUCHER = "getCards";
    public static final String PARAM_PHONE = "phone";
    public static final String MODE_BUY_CARD = "buyCard";
    public static final String MODE_BALANCE = "getBalance";
    public static final String PARAM_PROD_ID = "productId";
    public static final String MODE_GET_DOWNLOADED = "getDownloaded";
    public static final String MODE_GET_TO_DOWNLOAD = "getToDownload";
    public static final String MODE_GET_BASKET = "getBaskets";
    public static final String PARAM_CONTACTS_DATA = "contacts";
    public static final String PARAM_SYNC_STATE = "syncstate";
    public static final String MODE_UPDATE_BASKET = "updateBasket";
    public static final String MODE_BUY_BASKET = "buyBasket";
    public static final String MODE_BUY_BOOK = "buyBook";
    public static final String MODE_BUY_APPLICATION = "buyApplication";
    public static final String MODE_ORDERS_LIST = "ordersList";
    public static final String MODE_UNLOCK_PAYMENT = "unlockPayment";
    public static final String PARAM_ORDER_ID = "orderId";
    public static final String MODE_CHANGE_PASSWORD = "changePassword";
    /**
     * The reply status is compared as a string against this value in _registerDevice.
     */
    public static final String STATUS_OK = "1";
    public static final String PARAM_SUNSCRIBE_TO_BOOKS_NEWS = "subscribeToBooksNews";
    public static final String PARAM_SUBSCRIBE_TO_MUSIC = "subscribeToMusicAndVideoNews";
    public static final String PARAM_SUBSCRIBE_TO_CYTAVEX_PRODUCT = "subscribeToCytavexProductNews";
    public static final String PARAM_PAYMENT = "paymentType";

    public static final String VERSION = "version";
    public static final String PARAM_MODE = "mode";
    /**
     * Thirty seconds expressed in milliseconds (30 * 1000 = 30000); nothing in this class reads
     * it.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

    /**
     * AUTH_URI is the same string as BASE_URL and SYNC_CONTACTS_URI adds "/sync"; the requests in
     * this class all post to Url instead.
     */
    public static final String BASE_URL = "https://www.shop.example/api";
    public static final String AUTH_URI = BASE_URL;
    public static final String SYNC_CONTACTS_URI = BASE_URL + "/sync";

    /**
     * Mutable and read at call time by every request method, so a change through setTestingURL
     * redirects all later calls in the process.
     */
    public static String Url = "https://my.account.example/remote-api-json";
    /**
     * The device file sits in APP_SYSTEM_FOLDER under Context.getFilesDir() and holds a single
     * line of the form "deviceR:" followed by the code.
     */
    private static final String DEVICE_INFO = "device.pcon";
    private static final String APP_SYSTEM_FOLDER = "system";

    /**
     * _registerDevice returns these as its error results; in this class it uses only CONNECTION,
     * SERVER and UNKNOWN.
     */
    public enum PAuth_ERROR {
        CONNECTION, SERVER, LOGON_REQUARED, UNKNOWN, HAVE_THIS_ACCOUNT, TOKEN_NULL, WRONG_EMAIL_OR_PASSWORD, NEED_PASSWORD
    }

    /**
     * Posts the auth mode with the login and password. It returns the token only when JSONParser
     * yields one longer than one character. A null reply gives SERVER_ERROR, a connect timeout
     * gives CONNECTION_EXCEPTION, and any other outcome gives null.
     */
    public static String auth(String email, String password) {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_AUTH);
            sSend.put(PARAM_USERNAME, email);
            sSend.put(PARAM_PASSWORD, password);
            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive == null) {
                return Constants.SERVER_ERROR;
            }
            String tok = JSONParser.getAuthToken(recive);
            // An empty or single-character token is treated as no token, and control falls through
            // to the null return.
            if (tok != null && tok.length() > 1) {
                return tok;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Works the same way as auth, except that the request carries an existing token in place of
     * credentials, and it returns the token from the reply.
     */
    public static String auth_simple(String token) {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_AUTH);
            sSend.put(PARAM_TOKEN, token);
            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive == null) {
                return Constants.SERVER_ERROR;
            }
            String tok = JSONParser.getAuthToken(recive);
            if (tok != null && tok.length() > 1) {
                return tok;
            }

        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Registers a new account from the User fields. It returns the new token, the status "0" when
     * the server answered without a token, the usual sentinels for a null reply or a timeout, and
     * null otherwise, including for a null user.
     */
    public static String reg(User user, String applicationName) {
        if (user == null) {
            return null;
        } else {
            String token = null;
            try {
                JSONObject sSend = new JSONObject();
                // This inner catch only prints a JSONException from a put. The request is then
                // still sent, carrying whichever fields were added before the failing one.
                try {
                    sSend.put(PARAM_MODE, MODE_REGISTER);
                    sSend.put(PARAM_USERNAME, user.getEmail());
                    sSend.put(PARAM_PASSWORD, user.getPassword());
                    sSend.put(PARAM_FIRST_NAME, user.getFirstName());
                    sSend.put(PARAM_LAST_NAME, user.getLastName());
                    sSend.put(PARAM_ISO_LANG_CODE, user.getCodeLang());
                    sSend.put(PARAM_ISO_LANG_BOOK, user.getBooksLang());
                    sSend.put(PARAM_TITLE, user.getTitle());
                    sSend.put(PARAM_ISO_COUNTRY, user.getIsoCountry());
                    sSend.put(PARAM_PHONE, user.getPhone());
                    sSend.put(PARAM_PAYMENT, user.getPayment());
                    // updateUserInformation writes the same literal key, so both requests send the
                    // book-news flag under one name.
                    sSend.put("subscribeToBookNews", user.isSubscribeToBook());
                    sSend.put(PARAM_SUBSCRIBE_TO_MUSIC, user.isSubscribeToMusic());
                    sSend.put(PARAM_SUBSCRIBE_TO_CYTAVEX_PRODUCT, user.isSubscribeToProduct());
                    sSend.put("dateOfBirth", user.getBirthDate());
                    sSend.put(PARAM_APPLICATION_NAME, applicationName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
                if (recive == null) {
                    return Constants.SERVER_ERROR;
                }
                token = JSONParser.getAuthToken(recive);
                // A reply without a usable token is checked for status "0", which is passed back
                // so callers can tell it apart from null. Any other status gives null, and so does
                // a missing status field: getString throws and the outer catch handles it.
                if (token != null && token.length() > 1) {
                    return token;
                } else {
                    if (recive.getString(PARAM_STATUS).equals("0")) {
                        return recive.getString(PARAM_STATUS);
                    }
                }
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                return Constants.CONNECTION_EXCEPTION;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the profile under the given token. Title, payment and the subscription flags go out as
     * strings through String.valueOf, whereas reg puts the raw values. It returns the reply
     * status, SERVER_ERROR, CONNECTION_EXCEPTION, or "0" for any other exception, which includes a
     * null user and a missing status field.
     */
    public static String updateUserInformation(User user, String tok) {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, "changePersonalInfo");
            sSend.put(PARAM_TOKEN, tok);
            sSend.put("dateOfBirth", user.getBirthDate());
            sSend.put(PARAM_USERNAME, user.getEmail());
            sSend.put(PARAM_FIRST_NAME, user.getFirstName());
            sSend.put(PARAM_LAST_NAME, user.getLastName());
            sSend.put(PARAM_ISO_LANG_CODE, user.getCodeLang());
            sSend.put(PARAM_ISO_LANG_BOOK, user.getBooksLang());
            sSend.put(PARAM_TITLE, String.valueOf(user.getTitle()));
            sSend.put(PARAM_ISO_COUNTRY, user.getIsoCountry());
            sSend.put(PARAM_PHONE, user.getPhone());
            sSend.put(PARAM_PAYMENT, String.valueOf(user.getPayment()));
            sSend.put("subscribeToBookNews", String.valueOf(user.isSubscribeToBook()));
            sSend.put(PARAM_SUBSCRIBE_TO_MUSIC, String.valueOf(user.isSubscribeToMusic()));
            sSend.put(PARAM_SUBSCRIBE_TO_CYTAVEX_PRODUCT, String.valueOf(user.isSubscribeToProduct()));
            sSend.put("dateOfBirth", user.getBirthDate());
            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);

            if (recive != null) {
                return recive.getString(PARAM_STATUS);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Sends the old, new and confirmation passwords unchanged; no local check compares newP with
     * confP. The result starts as "-3" and stays that way when a non-timeout exception occurs, for
     * example when the reply has no status field.
     */
    public static String changePassword(String oldP, String newP, String confP, String tok) {
        String stat = "-3";
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_CHANGE_PASSWORD);
            sSend.put(PARAM_TOKEN, tok);

            sSend.put("oldPassword", oldP);
            sSend.put("newPassword", newP);
            sSend.put("confirmPassword", confP);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                stat = recive.getString(PARAM_STATUS);
            } else {
                stat = Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            stat = Constants.CONNECTION_EXCEPTION;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }

    /**
     * A null or empty token returns null without any request. Otherwise the balance text comes
     * from JSONParser.getStringForBalance. A JSON or other failure leaves s as null.
     */
    public static String getBalance(String tok) {
        String s = null;
        if (tok == null || TextUtils.isEmpty(tok)) {
            return s;
        }

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_BALANCE);
            sSend.put(PARAM_TOKEN, tok);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                s = JSONParser.getStringForBalance(recive);
            } else {
                s = Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            s = Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Sends no token, only the mode. The result is whatever JSONParser.getListOfVauchers builds, a
     * sentinel string, or null, so the return type is Object.
     */
    public static Object getVauchers() {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_VAUCHER);


            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.getListOfVauchers(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the "html" field of the reply for the given language. A reply missing that field
     * throws, and the method returns null.
     */
    public static String getTerms(String lang) {
        String s = null;
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_TERMS);
            sSend.put(PARAM_LANG, lang);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                s = recive.getString("html");
            } else {
                s = Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            s = Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns the new order's "id" only when the reply status reads as the integer 1. Any other
     * status skips the inner block and reaches the final null, as does a missing order object.
     */
    public static String buyCard(String prodId, String tok) {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_BUY_CARD);
            sSend.put(PARAM_TOKEN, tok);
            sSend.put(PARAM_PROD_ID, prodId);


            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {

                if (recive.getInt(PARAM_STATUS) == 1) {
                    JSONObject order = recive.getJSONObject(PARAM_ORDER);
                    return order.getString("id");
                }
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the user model parsed by JSONParser.getUserModelFromJSON, a sentinel string, or null
     * on a parse or other failure.
     */
    public static Object getPersonalInfo(String tok) {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, "getPersonalInfo");
            sSend.put(PARAM_TOKEN, tok);
            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.getUserModelFromJSON(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method has no ConnectTimeoutException branch. A connect timeout therefore lands in the
     * general catch and yields null rather than CONNECTION_EXCEPTION.
     */
    public static Object getToDownload(String tok) {

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_GET_TO_DOWNLOAD);

            sSend.put(PARAM_TOKEN, tok);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.getToDownload(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method handles failures the same way as getToDownload: a timeout gives null, and a null
     * reply gives SERVER_ERROR.
     */
    public static Object getDownloaded(String tok) {

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_GET_DOWNLOADED);
            sSend.put(PARAM_TOKEN, tok);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.getDownload(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests payment terms in the device's default language. The raw reply is written to
     * terms.json before it is parsed. A null reply gives SERVER_ERROR, and so does any JSON or
     * other failure after the write. Only a timeout gives CONNECTION_EXCEPTION.
     */
    public static Object getPaymentTerms() {
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, "getPaymentTerms");
            sSend.put(PARAM_LANG, Locale.getDefault().getLanguage());
            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive == null) {
                return Constants.SERVER_ERROR;
            }
            saveJSONToCard(TERMS_JSON_NAME, recive.toString());
            if (recive != null) {
                return JSONParser.getPaymentTerms(recive);
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return Constants.SERVER_ERROR;
    }

    /**
     * Uses the balance mode as a probe and returns the server's status string; the app argument is
     * not sent. A null token returns "-1" without a request, and any non-timeout failure returns
     * SERVER_ERROR.
     */
    public static String checkForConnection(String tok, String app) {
        if (tok == null) {
            return "-1";
        }
        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_BALANCE);
            sSend.put(PARAM_TOKEN, tok);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive == null) {
                return Constants.SERVER_ERROR;
            }
            return recive.getString(PARAM_STATUS);
        } catch (ConnectTimeoutException e) {
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return Constants.SERVER_ERROR;
    }

    /**
     * Returns the raw getToDownload reply without parsing it. An explicit tk takes precedence;
     * otherwise the token stored by ProceedCenter is used. With no token available, or on any
     * exception, it returns null.
     */
    public static JSONObject testToDownload(Context c, String tk) {
        String tok;
        if (tk != null) {
            tok = tk;
        } else {
            tok = ProceedCenter.getInstance().getToken(c);
        }
        if (tok != null) {
            try {
                JSONObject sSend = new JSONObject();
                sSend.put(PARAM_MODE, MODE_GET_TO_DOWNLOAD);
                sSend.put(PARAM_TOKEN, tok);
                return PHttpClient.SendHttpPost(Url, sSend);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Behaves like testToDownload, but for the downloaded-items mode.
     */
    public static JSONObject testDownloaded(Context c, String tk) {
        String tok;
        if (tk != null) {
            tok = tk;
        } else {
            tok = ProceedCenter.getInstance().getToken(c);
        }
        if (tok != null) {
            try {
                JSONObject sSend = new JSONObject();
                sSend.put(PARAM_MODE, MODE_GET_DOWNLOADED);
                sSend.put(PARAM_TOKEN, tok);
                return PHttpClient.SendHttpPost(Url, sSend);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Attempts three sources in turn. First it tries the server, accepting a reply only if it has
     * a non-null "languages" entry, and caches that reply. Next it tries the cached file. Finally
     * it uses the bundled default resource. The result is a List<Lang> sorted by Lang.compareTo;
     * the bundled default comes back as a JSONObject; a failure gives null.
     */
    public static Object getEvailableLangs(Context c) {
        List<Lang> list = null;
        JSONObject sSend = new JSONObject();
        JSONObject r = null;
        try {
            sSend.put(PARAM_MODE, "getContentLangs");
            // The post has its own try, so any network failure, timeout included, leaves r as null
            // and falls through to the cache path instead of ending the method.
            try {
                r = PHttpClient.SendHttpPost(Url, sSend);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (r != null && !r.isNull("languages")) {
                // getInterfaceLangs keeps its own file, so each list falls back to itself.
                saveJSONToCard(LANG_JSON_NAME, r.toString());
            } else {
                r = getSomeFromCard(LANG_JSON_NAME);
                if (r == null) {
                    // The bundled default is returned as a parsed JSONObject, not converted into a
                    // list, which is why the declared return type is Object.
                    return new JSONObject(c.getResources().getString(R.string.defJSONLangs));
                }
            }
            JSONArray ar = r.getJSONArray("languages");

            list = new ArrayList<Lang>(ar.length());
            for (int i = 0; i < ar.length(); i++) {
                list.add(new Lang(ar.getJSONObject(i)));
            }
            if (list.size() > 0) {
                Comparator<Lang> comp = new Comparator<Lang>() {
                    @Override
                    public int compare(Lang lhs, Lang rhs) {
                        return lhs.compareTo(rhs);
                    }
                };
                Collections.sort(list, comp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Follows the same server, cache and resource fallback as getEvailableLangs, but uses its own
     * cache file and its own sort order.
     */
    public static Object getInterfaceLangs(Context c) {
        List<Lang> list = null;
        JSONObject sSend = new JSONObject();
        JSONObject r = null;
        try {
            sSend.put(PARAM_MODE, "getInterfaceLangs");
            try {
                r = PHttpClient.SendHttpPost(Url, sSend);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (r != null && !r.isNull("languages")) {
                saveJSONToCard(INTERFACE_LANG_JSON_NAME, r.toString());
            } else {
                r = getSomeFromCard(INTERFACE_LANG_JSON_NAME);
                if (r == null) {
                    return new JSONObject(c.getResources().getString(R.string.defJSONLangs));
                }
            }
            JSONArray ar = r.getJSONArray("languages");

            list = new ArrayList<Lang>(ar.length());
            for (int i = 0; i < ar.length(); i++) {
                list.add(new Lang(ar.getJSONObject(i)));
            }
            if (list.size() > 0) {
                Comparator<Lang> comp = new Comparator<Lang>() {
                    @Override
                    public int compare(Lang lhs, Lang rhs) {
                        // This sort uses String.compareTo on the locale names, which is
                        // case-sensitive, so "Zulu" sorts before "english" because uppercase
                        // letters come first.
                        return lhs.getNameLocale().compareTo(rhs.getNameLocale());
                    }
                };
                Collections.sort(list, comp);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Starts from an empty list, so a JSON failure returns an empty or partly filled list rather
     * than null. Unlike the language lookups, the bundled default is parsed into Country objects
     * here and is sorted like server data.
     */
    public static Object getEvailableCountrys(Context c) {
        Object o = new ArrayList<Country>();
        JSONObject sSend = new JSONObject();
        try {
            sSend.put(PARAM_MODE, "getCountries");
            sSend.put(PARAM_LANG, Locale.getDefault().getLanguage());
            // This post is not wrapped in its own try. A timeout skips the cache fallback and
            // returns CONNECTION_EXCEPTION, and any other exception from the post returns the
            // empty list.
            JSONObject r = PHttpClient.SendHttpPost(Url, sSend);
            if (r != null && !r.isNull("countries")) {
                saveJSONToCard(COU_JSON_NAME, r.toString());
            } else {
                r = getSomeFromCard(COU_JSON_NAME);
                if (r == null) {
                    r = new JSONObject(c.getResources().getString(R.string.defJSONCou));
                }
            }
            JSONArray ar = r.getJSONArray("countries");
            for (int i = 0; i < ar.length(); i++) {
                ((ArrayList<Country>) o).add(new Country(ar.getJSONObject(i)));
            }
            if (((ArrayList<Country>) o).size() > 0) {
                Comparator<Country> comp = new Comparator<Country>() {
                    @Override
                    public int compare(Country lhs, Country rhs) {
                        return lhs.compareTo(rhs);
                    }
                };
                Collections.sort(((ArrayList<Country>) o), comp);
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            o = Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Loads a cached JSON file. It returns null when the file is absent or its text does not
     * parse.
     */
    private static JSONObject getSomeFromCard(String name) {
        String path = Environment.getExternalStorageDirectory().getPath();

        // Reads from the "ProceedCenter" folder on external storage, where saveJSONToCard writes.
        path += File.separator + "ProceedCenter" + File.separator + name;
        File f = new File(path);
        if (f.exists()) {
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(f));
                StringBuilder build = new StringBuilder();
                String line;
                try {
                    // readLine strips line breaks and the lines are joined without separators.
                    // JSON strings cannot hold raw newlines, so this still reads any multi-line
                    // JSON file. If a read fails partway, the text read so far is parsed, which
                    // usually fails and gives null.
                    while ((line = br.readLine()) != null) {
                        build.append(line);
                    }
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    return new JSONObject(build.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Creates the folder, replaces any existing file, and writes the content in full. It returns
     * false only when an exception occurs; the results of mkdirs and delete are not checked.
     * Callers in this class ignore the returned value.
     */
    public static boolean saveJSONToCard(String name, String content) {
        boolean response = true;
        String path = Environment.getExternalStorageDirectory().getPath();
        path += File.separator + "ProceedCenter";
        String fullPath = path + File.separator + name;
        File pathF = new File(path);
        pathF.mkdirs();
        File f = new File(fullPath);
        if (f.exists()) {
            f.delete();
        }
        try {
            f.createNewFile();
            FileWriter fw = new FileWriter(f);
            try {
                fw.write(content);
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = false;
        }
        return response;
    }

    /**
     * Replaces the endpoint for every later request in the process, because all request methods
     * read Url when they are called.
     */
    public static void setTestingURL(String mUrl) {
        Url = mUrl;
    }

    /**
     * Asks the server to send a password reminder. Note that this request uses the key "login",
     * not logonId. It returns the reply status, SERVER_ERROR, CONNECTION_EXCEPTION, or null on any
     * other exception.
     */
    public static String sendPassword(String email) {
        String s = null;
        try {
            JSONObject sSend = new JSONObject();
            sSend.put("login", email);
            sSend.put(PARAM_MODE, "passwordReminder");
            JSONObject r = PHttpClient.SendHttpPost(Url, sSend);
            if (r != null) {
                s = r.getString(PARAM_STATUS);
            } else {
                s = Constants.SERVER_ERROR;
            }

        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            s = Constants.CONNECTION_EXCEPTION;
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    /**
     * Registers the device under a token. Only when JSONParser.parseForRegisterResult returns a
     * code is that code written through writeDeviceInfo, after which the method returns the reply
     * status. All other outcomes, including every exception, give null.
     */
    public static String registerDevice(Device dev, Context c, String tok) {

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_REGISTER_DEVICE);
            sSend.put(PARAM_TOKEN, tok);
            sSend.put(PARAM_DEVICE_NAME, dev.getName());
            sSend.put(PARAM_IMEI, dev.getIMEI());
            sSend.put(PARAM_SERIAL_NUMBER, dev.getSerialNumber());
            sSend.put(PARAM_MODEL, dev.getModel());
            sSend.put(PARAM_ANDROID_ID, dev.getAndroidID());
            sSend.put(PARAM_ARTICLE, dev.getArticle());
            sSend.put(PARAM_APPLICATION_NAME, dev.getApplication());
            JSONObject r = PHttpClient.SendHttpPost(Url, sSend);
            try {
                String deviceReg = JSONParser.parseForRegisterResult(r);
                if (deviceReg != null) {
                    // The code is written before the status is read, so a reply without a status
                    // field still leaves a device file behind while the method returns null.
                    writeDeviceInfo(c, deviceReg, dev);
                    return r.getString(PARAM_STATUS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the device that Device builds from the context, identifying the account by logon
     * id rather than token. It returns the reply's "code" when the status equals STATUS_OK, or a
     * PAuth_ERROR otherwise.
     */
    public static Object _registerDevice(Context ctx, String logonId) {
        Device dev = new Device(ctx);

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_REGISTER_DEVICE);
            sSend.put(PARAM_USERNAME, logonId);
            sSend.put(PARAM_DEVICE_NAME, dev.getName());
            sSend.put(PARAM_IMEI, dev.getIMEI());
            sSend.put(PARAM_SERIAL_NUMBER, dev.getSerialNumber());
            sSend.put(PARAM_MODEL, dev.getModel());
            sSend.put(PARAM_ANDROID_ID, dev.getAndroidID());
            sSend.put(PARAM_ARTICLE, dev.getArticle());
            sSend.put(PARAM_APPLICATION_NAME, dev.getApplication());

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                // optString gives "" rather than null for a missing field. A reply with no status
                // therefore fails the STATUS_OK check and yields SERVER. A missing "code" yields
                // an empty string, not an error.
                String status = recive.optString(PARAM_STATUS);
                if (status != null && status.equals(STATUS_OK)) {
                    return recive.optString("code");
                } else {
                    return PAuth_ERROR.SERVER;
                }
            } else {
                return PAuth_ERROR.SERVER;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return PAuth_ERROR.CONNECTION;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PAuth_ERROR.UNKNOWN;
    }

    /**
     * Overwrites the device file with one line, "deviceR:" plus the code, and no trailing newline.
     * Write failures are only printed, so callers cannot tell whether the write succeeded.
     */
    private static void writeDeviceInfo(Context c, String code, Device d) {
        File folder = new File(c.getFilesDir(), APP_SYSTEM_FOLDER);
        folder.mkdirs();
        File file = new File(folder, DEVICE_INFO);
        try {
            FileWriter f = new FileWriter(file);
            BufferedWriter bf = new BufferedWriter(f);
            try {
                bf.write("deviceR:" + code);
            } finally {
                bf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports registration as true only when the device file exists and the text after its first
     * colon is at least five characters long and is not "-1". A value that fails this check causes
     * the file to be deleted. A missing directory or file, or an empty file, gives false.
     */
    public static boolean isDeviceRegister(Context c) {
        boolean res = false;
        File f = new File(c.getFilesDir(), APP_SYSTEM_FOLDER);
        if (f.exists()) {
            File ff;
            FileReader read;
            String s;
            try {
                read = new FileReader(new File(f, DEVICE_INFO));
                BufferedReader bf = new BufferedReader(read);
                s = bf.readLine();
                bf.close();
                // Keeps the text after the first colon. For example, "deviceR:abc" yields "abc",
                // which is under five characters, so the file is deleted and false is returned.
                // "deviceR:12345" yields "12345", which returns true. With no colon, indexOf
                // returns -1, so the whole line is kept.
                s = s.substring(s.indexOf(":") + 1, s.length());

                if (s.equals("-1") || s.length() < 5) {
                    ff = new File(f, DEVICE_INFO);
                    ff.delete();
                } else {
                    res = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Sends the same balance request as getBalance but parses it with JSONParser.getUserStats. A
     * null or empty token returns null without a request.
     */
    public static Object getStats(String tok) {
        Object o = null;
        if (tok == null || TextUtils.isEmpty(tok)) {
            return o;
        }

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_BALANCE);
            sSend.put(PARAM_TOKEN, tok);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.getUserStats(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return Constants.CONNECTION_EXCEPTION;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Returns null without a request when either argument is null; empty strings are still sent.
     * On success, the result comes from JSONParser.unlockPayment.
     */
    public static String unlockPayment(String tok, String orderId) {
        String s = null;
        if (tok == null || orderId == null) {
            return s;
        }

        try {
            JSONObject sSend = new JSONObject();
            sSend.put(PARAM_MODE, MODE_UNLOCK_PAYMENT);
            sSend.put(PARAM_TOKEN, tok);
            sSend.put(PARAM_ORDER_ID, orderId);

            JSONObject recive = PHttpClient.SendHttpPost(Url, sSend);
            if (recive != null) {
                return JSONParser.unlockPayment(recive);
            } else {
                return Constants.SERVER_ERROR;
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            s = Constants.CONNECTION_EXCEPTION;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns the text after the first colon of the device file, without the length and "-1"
     * checks that isDeviceRegister applies. A missing file or an empty file gives null.
     */
    public static String getDeviceRegisterId(Context ctx) {
        File f = new File(ctx.getFilesDir(), APP_SYSTEM_FOLDER);
        FileReader read;
        String s = null;
        try {
            read = new FileReader(new File(f, DEVICE_INFO));
            BufferedReader bf = new BufferedReader(read);
            s = bf.readLine();
            bf.close();
            s = s.substring(s.indexOf(":") + 1, s.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
