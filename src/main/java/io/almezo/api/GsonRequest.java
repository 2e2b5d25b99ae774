/*
 * Carries one JSON HTTP exchange through Volley. A constructor picks GET or POST. Volley then asks
 * getHeaders, getBody and getBodyContentType, parses the reply on its worker thread in
 * parseNetworkResponse, and passes the result to deliverResponse on the main thread. The status
 * code and raw text are stored during parsing, so they only have meaning once a reply has been
 * parsed. A request that fails before that leaves the status at 0 and the raw JSON null.
 */
package io.almezo.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request whose reply is read by Gson into classOfT. A POST body is sent exactly as given,
 * since the md5 header is signed over that string. The listener is set after construction;
 * getStatusCode and getRawJson hold the reply once it is parsed.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson shared by all requests; Date fields in replies are read with this pattern.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private String mBody;
    /**
     * Null until setListener is called; a reply that arrives before then is dropped by
     * deliverResponse.
     */
    private Response.Listener<T> mListener;
    private int mStatusCode;
    private String mRawJson;

    public GsonRequest(String url, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        this(url, Method.GET, classOfT, headers, errorListener);
    }

    public GsonRequest(String url, String json, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        this(url, Method.POST, classOfT, headers, errorListener);
        mBody = json;
    }

    public GsonRequest(String url, int method, Class<T> classOfT, Map<String, String> headers, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = classOfT;
        mHeaders = headers;
    }

    public void setListener(Response.Listener<T> listener) {
        mListener = listener;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getRawJson() {
        return mRawJson;
    }

    /**
     * Null values (no token yet) are left out rather than sent.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (mHeaders != null) {
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                if (e.getValue() != null) headers.put(e.getKey(), e.getValue());
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // GET requests never set mBody, so they send no body.
        if (mBody == null) return null;
        try {
            return mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * An empty body gives a null result.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Stored before parsing, so the status is known even when the body then fails to parse.
        mStatusCode = response.statusCode;
        try {
            // The charset comes from the reply's Content-Type header, or UTF-8 when it names none.
            mRawJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = gson.fromJson(mRawJson, mClass);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on the main thread after a successful parse, so the listener may touch views.
        if (mListener != null) mListener.onResponse(response);
    }
}
