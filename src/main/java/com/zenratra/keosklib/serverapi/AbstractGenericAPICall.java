/*
 * Sends one form-encoded HTTP request per object off the caller's thread and hands the reply to
 * the subclass. Callers set the URL and fill the parameter map, then call executeOnThreadPool.
 * send then writes the body, reads the status and, if shouldDownloadData allows, the body text,
 * and passes both to onResponseReceived. Only an IOException on that path reaches the generic
 * listener, as a non-permanent abort.
 */
package com.zenratra.keosklib.serverapi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one HTTP request on Android's shared background pool and hands the reply's body and status
 * to {@link #onResponseReceived}. Failures to reach the server go to the generic listener.
 */
public abstract class AbstractGenericAPICall<T> {

    /**
     * Callbacks are keyed by the request URL; within this class only onCallAborted is ever called,
     * from send.
     */
    public static interface GenericApiCallListener<T> {
        void onCallFinished(String urlAsKey, T response, int httpStatusCode);

        void onCallAborted(String urlAsKey, boolean isPermanent, int httpStatusCode, String hint);

        void onCallNeedsToBeSentAgain(String urlAsKey);
    }

    /** How the parameters are sent; the name is the HTTP method. */
    public enum PutParamDataType {
        POST
    }

    private GenericApiCallListener<T> mGenericListener;
    private String mUrlString;
    private PutParamDataType mPutParamDataType = PutParamDataType.POST;
    /**
     * Insertion order sets the order of the parameters in the body. getPutParameters hands out
     * this live map, so it must be filled before executeOnThreadPool.
     */
    private final Map<String, String> mPutParameters = new LinkedHashMap<>();

    public AbstractGenericAPICall(GenericApiCallListener<T> listener) {
        mGenericListener = listener;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public void setPutParamDataType(PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    public Map<String, String> getPutParameters() {
        return mPutParameters;
    }

    public GenericApiCallListener<T> getGenericListener() {
        return mGenericListener;
    }

    public void setListener(GenericApiCallListener<T> listener) {
        mGenericListener = listener;
    }

    protected abstract boolean shouldDownloadData();

    protected abstract void onResponseReceived(String response, int httpStatusCode);

    public void executeOnThreadPool() {
        // Returns at once, so onResponseReceived and onCallAborted run on a pool thread, not on
        // the caller's.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::send);
    }

    private void send() {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> parameter : mPutParameters.entrySet()) {
                // A null value is sent empty: {a=null, b=x y} gives a=&b=x+y, because URLEncoder
                // turns a space into +.
                String value = parameter.getValue() == null ? "" : parameter.getValue();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrlString).openConnection();
            connection.setRequestMethod(mPutParamDataType.name());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String response = "";
            if (shouldDownloadData()) {
                // Statuses of 400 and up carry their body in the error stream, which may be null
                // when no body came; that case yields an empty response.
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    response = in == null ? "" : read(in);
                }
            }
            connection.disconnect();
            onResponseReceived(response, status);
        } catch (IOException e) {
            if (mGenericListener != null) {
                // The status is always 0 here, even when the failure came after the status was
                // read, and the exception text becomes the hint.
                mGenericListener.onCallAborted(mUrlString, false, 0, e.toString());
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // All bytes are gathered before decoding, so a UTF-8 character split between two 4096-byte
        // reads still decodes whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
