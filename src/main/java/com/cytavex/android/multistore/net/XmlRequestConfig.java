/*
 * Loads the store configuration as XML through Volley and parses it into a ConfigMultiStore. The
 * request sends no body and carries the NetworkHelper map as both its headers and its params. The
 * decoded response text goes to the same XmlPullFeedParser used for the catalogue, but through
 * parseConfig.
 */
package com.cytavex.android.multistore.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cytavex.android.multistore.entity.ConfigMultiStore;
import com.cytavex.android.multistore.util.xml.FeedParser;
import com.cytavex.android.multistore.util.xml.XmlPullFeedParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class XmlRequestConfig extends BaseRequest<ConfigMultiStore> {

    private Context appContext;

    public XmlRequestConfig(Context context, int method, String url, Response.Listener<ConfigMultiStore> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);

        this.appContext = context;
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return NetworkHelper.generateHeaderMap(appContext);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return NetworkHelper.generateHeaderMap(appContext);
    }

    @Override
    protected Response<ConfigMultiStore> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header, with Volley's default
            // used when none is named; an unsupported name ends in the ParseError below.
            String xmlString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            FeedParser feedParser = new XmlPullFeedParser(xmlString);

            ConfigMultiStore config = feedParser.parseConfig();

            // The cache entry is built from the response headers so Volley can decide whether to
            // reuse the result.
            return Response.success(config, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
