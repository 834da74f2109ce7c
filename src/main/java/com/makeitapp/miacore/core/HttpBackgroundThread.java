/*
 * Runs one HTTP request per instance. The caller builds it with the URL and listener, sets the
 * tag, method, answer type and POST parameters through the setters, then calls run on the thread
 * that should do the network work. run hands the answer to a listener callback on that same
 * thread, with the tag passed back so one listener can tell its requests apart.
 */
package com.makeitapp.miacore.core;

import android.content.Context;

import com.makeitapp.miacore.logger.Channel;
import com.makeitapp.miacore.logger.Logger;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sends one request to a server and hands its answer to the listener, on the thread that calls {@link #run()}.
 */
public class HttpBackgroundThread implements Runnable {

    /** The answer type of a JSON answer. */
    public static final int RESP_TYPE_JSON = 11;

    public interface OnDownloadListener {
        void onImageDownloadComplete(ResponseObject response, int width, int height, Class<?> receiver, String tag, String value);

        void onJSONDownloadListener(ResponseObject response, Class<?> receiver, String tag, String value);

        void onError(ResponseObject response, Class<?> receiver, String tag);
    }

    private final Context               context;
    private final String                url;
    private final OnDownloadListener    listener;

    private String                      tag;
    private String                      req_mode = "GET";
    /**
     * Any value other than RESP_TYPE_JSON makes run send even a successful answer to onError.
     */
    private int                         resp_type = RESP_TYPE_JSON;
    private boolean                     showDialog;
    private ArrayList<NameValuePair>    postParams = new ArrayList<>();

    public HttpBackgroundThread(Context context, String url, OnDownloadListener listener) {
        this.context    = context;
        this.url        = url;
        this.listener   = listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setReq_mode(String req_mode) {
        this.req_mode = req_mode;
    }

    public void setResp_type(int resp_type) {
        this.resp_type = resp_type;
    }

    /**
     * Whether the request wants a progress dialog of its own; the screens here show theirs themselves.
     */
    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setPostParams(ArrayList<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    /**
     * Sends the request (the parameters form-encoded in the body of a POST) and hands the JSON answer to
     * onJSONDownloadListener; no connection, an error status or another answer type go to onError.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(req_mode);
            if ("POST".equalsIgnoreCase(req_mode)) {
                byte[] body = encode(postParams).getBytes(StandardCharsets.UTF_8);
                // setDoOutput must come before getOutputStream. Closing the stream at the end of
                // the try block ends the body before getResponseCode waits for the answer.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Example: status 503 goes to onError, and status 200 goes to onJSONDownloadListener
            // only while resp_type is RESP_TYPE_JSON.
            if (status >= 400 || resp_type != RESP_TYPE_JSON) {
                Logger.onChannel(Channel.DEBUG, "# " + url + " ANSWERED " + status);
                // getErrorStream gives null when the status is below 400, so a non-JSON answer
                // type yields a ResponseObject with no body.
                listener.onError(new ResponseObject(connection.getErrorStream()), null, tag);
            } else {
                // The stream is handed on unread and is not closed here; the listener reads it.
                listener.onJSONDownloadListener(new ResponseObject(connection.getInputStream()), null, tag, null);
            }
        } catch (IOException e) {
            // A malformed URL, a refused connection or a failed write all land here, and the
            // listener gets a ResponseObject whose stream is null.
            Logger.onChannel(Channel.DEBUG, "# " + url + " FAILED: " + e);
            listener.onError(new ResponseObject(null), null, tag);
        }
    }

    /**
     * Joins the pairs as name=value separated by '&', with each side URL-encoded as UTF-8:
     * [("usr","a b"),("pwd","x&y")] gives "usr=a+b&pwd=x%26y", and an empty list gives an empty
     * body.
     */
    private static String encode(ArrayList<NameValuePair> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair param : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return body.toString();
    }
}
