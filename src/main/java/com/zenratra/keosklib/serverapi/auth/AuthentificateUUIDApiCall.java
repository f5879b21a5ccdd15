/*
 * Sends the device's authentication request to the server and turns the reply into listener
 * callbacks. Either constructor fills the base class's parameter map with the app token, a fixed
 * device type, screen resolution, language, OS, device id and app version, to be posted to the app
 * auth endpoint. The second constructor also adds caller-supplied metadata. When a reply arrives,
 * onResponseReceived parses it with Gson into UUIDResponse and picks a callback on the
 * status-specific listener by HTTP status. If parsing worked, it then reports completion to the
 * generic listener.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.util.Base64;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse> {

    /**
     * Binds the generic authenticator callbacks to UUIDResponse, so the caller receives the parsed
     * reply typed.
     */
    public static interface AuthentificateUUIDApiCallListener extends GenericAuthentificatorListener<UUIDResponse> {
    }

    public static class UUIDResponse extends GenericAuthentificatorApiCallResponse {
        /**
         * Filled by Gson from the reply's "key" field; it stays null when the server omits it.
         */
        private String key;

        public String getKey() {
            return key;
        }


    }

    /**
     * Optional. When null, status-specific callbacks are skipped, but the generic listener is
     * still told the call finished.
     */
    private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

    public AuthentificateUUIDApiCall(final String appToken, final String uuid, final String resolution, final String language, final String os, final String appVersion) {
        super(null);
        // A null store means the manager's default in-memory store, and only the origin server may
        // set cookies. setDefault is process-wide, so each new call replaces the handler and drops
        // cookies held by the previous one.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        setPutParamDataType(PutParamDataType.POST);
        getPutParameters().put("app_token", appToken);
        // The device type is always sent as the same constant, whatever the real device is.
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", uuid);
        getPutParameters().put("app_version", appVersion);

    }

    /**
     * Same parameters as the first constructor, plus the metadata map sent as "app_metadata".
     */
    public AuthentificateUUIDApiCall(final String appToken, final String uuid, final String resolution, final String language, final String os, final String appVersion, final Map<String, Object> metadata) {
        super(null);
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        setPutParamDataType(PutParamDataType.POST);
        getPutParameters().put("app_token", appToken);
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", uuid);
        getPutParameters().put("app_version", appVersion);

        // The map becomes JSON, then UTF-8 bytes, then Base64; Base64.DEFAULT inserts line breaks
        // into long output, and those are sent as part of the value.
        String uuidMeta = Base64.encodeToString(new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        getPutParameters().put("app_metadata", uuidMeta);

    }

    public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener) {
        this.mAuthentificateUUIDApiCallListener = mAuthentificateUUIDApiCallListener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int httpStatusCode) {
        // Rename "3dz_google_analytics_id" to "threedz_google_analytics_id" so it can map to a Java field
        response = response.replace("3dz_google_analytics_id", "threedz_google_analytics_id");
        // Gson returns null for an empty body, which the next check catches.
        UUIDResponse resp = new Gson().fromJson(response, UUIDResponse.class);
        // An unparseable reply is reported as a non-permanent abort, and the method stops without
        // the finished callback.
        if (resp == null) {
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, httpStatusCode, "Failed to parse response");
            }
            return;
        }
        if (mAuthentificateUUIDApiCallListener != null) {
            switch (httpStatusCode) {
                case HttpURLConnection.HTTP_OK:
                    // A non-empty warning date selects the warning variant; a null or empty one is
                    // treated as a plain success.
                    if(resp.getWarning_date() != null && !"".equals(resp.getWarning_date())){
                        mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), resp, httpStatusCode);
                    } else {
                        mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), resp, httpStatusCode);
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), resp, httpStatusCode);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), resp, httpStatusCode);
                    break;
                case HttpURLConnection.HTTP_GONE:
                    mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), resp, httpStatusCode);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    mAuthentificateUUIDApiCallListener.onError(getUrlString(), resp, httpStatusCode);
                    break;
                // Any other status, for example 401 or 404, triggers no specific callback and only
                // reaches the generic finished callback below.
                default:
                    break;

            }
        }
        // Runs after the status-specific callback for every parsed reply, whatever its status.
        if (getGenericListener() != null) {
            getGenericListener().onCallFinished(getUrlString(), resp, httpStatusCode);
        }
    }

}
