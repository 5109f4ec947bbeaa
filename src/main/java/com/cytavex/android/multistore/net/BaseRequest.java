package com.cytavex.android.multistore.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request that sends the given XML as its body (POST) and hands the parsed answer to
 * its listener. Subclasses parse the answer.
 */
public abstract class BaseRequest<T> extends Request<T> {

    /** The XML sent as the body, null for a GET */
    protected final String mRequestBody;
    private final Response.Listener<T> listener;

    public BaseRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mRequestBody = requestBody;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/xml; charset=utf-8";
    }

    /**
     * The request body itself, not Volley's form encoding of getParams.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
