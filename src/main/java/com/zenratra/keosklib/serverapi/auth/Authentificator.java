/*
 * Authenticates this install with the server and reports the outcome to an AuthentificatorListener
 * set through setListener. authentificate reads or creates a random device id kept in private
 * shared preferences, gathers OS, app version, language and screen size, then sends one
 * AuthentificateUUIDApiCall. When Auth0 is enabled and valid stored credentials exist, it first
 * fetches them asynchronously and decodes the ID token payload. If that payload's app metadata
 * holds subscriptions, the call carries the metadata and the subscription group ids are recorded.
 * Replies come back through two inner listeners: RegisterUUIDListener stores or clears the
 * returned key and app settings and maps each status to an outcome, while
 * GenericRegisterUUIDListener turns transport aborts into retryable or permanent aborts.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Authentificator {

    public static interface AuthentificatorListener {
        /**
         * The key may be null or empty when the server returned none; in that case the stored key
         * has already been removed.
         */
        void onAuthentified(final String key);

        /**
         * retryable is true only for aborts the call marks as non-permanent; every status-specific
         * failure here passes false.
         */
        void onAborted(boolean retryable, final String hint);

        void onAppTokenExpired(Date expireDate, String expiredLink, String message);

        void onAppTokenWarning(Date warningDate, String warningLink, String message);

    }

    /**
     * Refreshed by every authentificate call and passed unchanged into the request.
     */
    private String mAppversion;
    private String mLanguage;
    private String mResolution;
    private String mOs;


    /**
     * Handles parsed replies by status. Every success path updates the stored key before notifying
     * the listener, so a listener that reads preferences sees the new value.
     */
    private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener {

        @Override
        public void onSuccess(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            String key = response.getKey();
            // A missing or empty key removes any earlier one, so a stale key never outlives a
            // successful reply; commit writes synchronously.
            if (key != null && !"".equals(key)) {
                mPreferences.edit().putString(APP_ID_KEY, key).commit();
            } else {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }

            // Settings are replaced only when the reply carries them; otherwise the earlier
            // settings stay.
            if (response.getAppSettings() != null) {
                AppConfig.getInstance(mContext).setAppSettings(response.getAppSettings());
            }

            if (mListener != null) {
                mListener.onAuthentified(key);
            }
        }

        @Override
        public void onSuccessWithExpirationWarning(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            // Uses the default locale and expects a year-month-day date.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = simpleDateFormat.parse(response.getWarning_date());
                if (mListener != null) {
                    mListener.onAppTokenWarning(date, response.getWarning_link(), response.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
                }
            }

            // Same key handling as a plain success, because a warning still counts as
            // authenticated.
            String key = response.getKey();
            if (key != null && !"".equals(key)) {
                mPreferences.edit().putString(APP_ID_KEY, key).commit();
            } else {
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }

            if (response.getAppSettings() != null) {
                AppConfig.getInstance(mContext).setAppSettings(response.getAppSettings());
            }

            if (mListener != null) {
                mListener.onAuthentified(key);
            }
        }

        @Override
        public void onNotValidated(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            // Status 400, and likewise 403 and 500 below, abort as not retryable, with the
            // server's error text as the hint.
            String error = response.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }

        @Override
        public void onAppTokenInvalid(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            String error = response.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }

        @Override
        public void onAppTokenExpired(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            // Expiry only notifies the listener; the stored key and app settings are left as they
            // were.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = simpleDateFormat.parse(response.getExpire_date());
                if (mListener != null) {
                    mListener.onAppTokenExpired(date, response.getExpired_link(), response.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
                }
            }
        }

        @Override
        public void onError(String url, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {
            String error = response.getError();
            Log.e(LOG_TAG, "Error: " + error);
            if (mListener != null) {
                mListener.onAborted(false, error);
            }
        }
    }

    /**
     * Receives call-level events. Completion is ignored because RegisterUUIDListener already
     * handled the reply.
     */
    private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse> {

        @Override
        public void onCallFinished(String urlAsKey, AuthentificateUUIDApiCall.UUIDResponse response, int httpStatusCode) {

        }

        @Override
        public void onCallAborted(String urlAsKey, boolean isPermanent, int httpStatusCode, String hint) {
            if (mListener != null) {
                // Inverts the flag: a parse failure, which the call reports with isPermanent
                // false, reaches the listener as retryable true.
                mListener.onAborted(!isPermanent, hint);
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlAsKey) {

        }
    }

    private static final String LOG_TAG = Authentificator.class.getSimpleName();

    public static final int AUTH_MAX_RETRY = 3;
    /**
     * Preference key for the generated device id, stored in the "MyDataDocument" file.
     */
    public static final String UUID_KEY = "uuidKey";
    /**
     * Preference key for the server-issued key written after a successful reply.
     */
    public static final String APP_ID_KEY = "appId";

    private Context mContext;

    private SharedPreferences mPreferences;
    private AuthentificatorListener mListener;

    /**
     * Caches the preferences from the first context passed; later calls reuse that instance.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public AuthentificatorListener getListener() {
        return mListener;
    }

    public void setListener(AuthentificatorListener listener) {
        mListener = listener;
    }

    /**
     * Returns null if unknown.
     */
    public static String getUUID(Context context) {
        // Static and uncached, so callers can read the id without an instance; it is null until
        // authentificate has stored one.
        SharedPreferences preferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        return preferences.getString(UUID_KEY, null);
    }

    /**
     * Returns true, if UUID was generated and false, if the already existing one was used
     */
    public boolean authentificate(Context context) {
        // Kept for the asynchronous reply handlers, which need it for AppConfig and Auth0.
        mContext = context;
        getSharedPreferences(context);

        boolean generatedUUID = false;

        // The space is already percent-encoded, so release "13" gives "Android%2013".
        mOs = "Android%20" + Build.VERSION.RELEASE;
        try {
            mAppversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If package info is missing, an empty version is sent rather than failing.
            mAppversion = "";
        }
        Configuration conf = context.getResources().getConfiguration();
        mLanguage = conf.locale.getLanguage();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locale.US keeps ASCII digits, so a 1080 by 1920 display gives "1080x1920".
        mResolution = String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);
        String uuid = mPreferences.getString(UUID_KEY, null);
        // The id is created only once and then reused, so the server sees the same device across
        // launches.
        if (uuid == null) {
            uuid = generateUUID();
            // persist this generated UUID
            mPreferences.edit().putString(UUID_KEY, uuid).commit();
            generatedUUID = true;
        }

        authentificateUUID(AppConfig.getInstance().getAppToken(), uuid, mResolution, mLanguage, mOs, mAppversion);
        // The request is asynchronous, so this reports only whether an id was created; the
        // server's answer arrives later through the listener.
        return generatedUUID;
    }


    /**
     * Generate UUID
     */
    private String generateUUID() {
        return UUID.randomUUID().toString();
    }

    private void authentificateUUID(final String appToken, final String uuid, final String resolution, final String language, final String os, final String appVersion) {
        // Cleared only when the Auth0 callback takes over sending, so exactly one request goes out
        // per authentificate.
        boolean callWithoutMetaData = true;
        if(AppConfig.getInstance().getUseAuth0()){
            Auth0 account = new Auth0(mContext);
            account.setOIDCConformant(true);

            //Create the API client
            AuthenticationAPIClient client = new AuthenticationAPIClient(account);

            final SecureCredentialsManager credentialsManager =
                    new SecureCredentialsManager(mContext, client, new SharedPreferencesStorage(mContext));

            // Without valid stored credentials, the plain request below is sent instead.
            if (credentialsManager.hasValidCredentials()) {
                // Use hasValidCredentials to check if the user has credentials before
                // getCredentials
                credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                    @Override
                    public void onSuccess(Credentials credentials) {
                        // The ID token has three dot-separated parts; index 1 is the payload,
                        // written in the base64url alphabet, which the next two lines map to the
                        // standard alphabet before decoding.
                        String[] split_string = credentials.getIdToken().split("\\.");
                        String base64EncodedPayload = split_string[1];
                        base64EncodedPayload =  base64EncodedPayload.replaceAll("-", "+");
                        base64EncodedPayload = base64EncodedPayload.replaceAll("_", "/");
                        byte[] data = Base64.decode(base64EncodedPayload, Base64.DEFAULT);
                        String text = new String(data, StandardCharsets.UTF_8);
                        boolean metadataCallSent = false;
                        // Parsed into an untyped map, so nested objects come back as maps and
                        // lists, which the casts below rely on.
                        Map<String, Object> map = new Gson().fromJson(text, Map.class);
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            // Matches any claim whose name ends in "app_metadata", prefixed or
                            // not; the break stops after the first match.
                            if(entry.getKey().endsWith("app_metadata")){
                                ArrayList gids = new ArrayList<>();
                                Map<String, Object> meta = (Map<String, Object>) entry.getValue();
                                // Metadata without subscriptions sends nothing here, and the
                                // fallback below sends the plain request.
                                if(meta.containsKey("subscriptions")) {
                                    metadataCallSent = true;
                                    ArrayList<Map<String, Object>> sub = (ArrayList<Map<String, Object>>) meta.get("subscriptions");
                                    for (Map<String, Object> subentry : sub) {
                                        if (subentry.containsKey("gid")) {
                                            gids.add(subentry.get("gid"));
                                        }
                                    }
                                    // The whole metadata map is sent, not just the collected group
                                    // ids.
                                    AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os, appVersion, meta);
                                    call.setListener(new GenericRegisterUUIDListener());
                                    call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
                                    call.executeOnThreadPool();
                                }
                                // Stored even when no subscriptions were found, in which case the
                                // list is empty.
                                Util.setAuth0GroupIds(gids);
                                break;
                            }
                        }
                        if(!metadataCallSent){
                            AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os, appVersion);
                            call.setListener(new GenericRegisterUUIDListener());
                            call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
                            call.executeOnThreadPool();
                        }
                    }

                    @Override
                    public void onFailure(CredentialsManagerException error) {
                        // Failed credentials are dropped and the group ids reset, then
                        // authentication continues without metadata.
                        credentialsManager.clearCredentials();
                        Util.setAuth0GroupIds(null);
                        AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os, appVersion);
                        call.setListener(new GenericRegisterUUIDListener());
                        call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
                        call.executeOnThreadPool();
                    }
                });
                // Set right after the asynchronous request is started, so the block below does not
                // send a second request.
                callWithoutMetaData = false;
            }
        }
        if(callWithoutMetaData){
            AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os, appVersion);
            call.setListener(new GenericRegisterUUIDListener());
            call.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
            call.executeOnThreadPool();
        }
    }
}
