/*
 * Sends the app's requests to the server whose address comes from the default preferences, each on
 * a new thread, and posts results back with AppUtils.postDelayed. fetchInit reads the init answer
 * in two stages and then hands it to DataManager. It also saves the raw answer and marks the
 * session refreshed, or on failure stops the activity's progress bar. The POST calls go through
 * send. send and fetchInit both use request, which adds the common headers and turns a missing
 * address or a non-2xx code into an IOException. One static Gson instance serves every thread.
 */
package com.lorlalor.radyokulesi.API;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.LogBag;
import com.lorlalor.radyokulesi.manager.RKApplication;
import com.lorlalor.radyokulesi.manager.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to the app's server. Requests run on their own thread and results are handled on the
 * main thread. The server address is the default preference "setting_server_base_url"; without
 * it every request fails like a network error.
 */
public class ServiceManager {

    /**
     * AppTestBase.useServer writes this same key to point the app at a test server.
     */
    private static final String SETTING_SERVER_BASE_URL = "setting_server_base_url";
    /**
     * Gson instances are thread-safe, so the request threads share this one.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * The server answers with a sequence and either the full data or an unchanged mark. Both
     * outcomes are applied on the posted runnable, never on the request thread.
     */
    public static void fetchInit(final MainActivity activity) {
        // The application context is taken here so the posted runnable can save to
        // LocalDataManager without holding onto anything from the worker thread.
        final Context context = activity.getApplicationContext();
        // The query is built before the thread starts, so the sequence sent is the one held at
        // call time. encode turns a null value into an empty parameter, so a null sequence gives
        // "seq=".
        final String path = "/init?dev=" + encode(getDeviceId())
                + "&seq=" + encode(DataManager.getSequence())
                + "&lang=" + encode(AppUtils.getLanguage())
                + "&v=" + encode(AppUtils.getVersionName())
                + "&vc=" + AppUtils.getVersionCode(context)
                + "&brand=" + encode(AppUtils.getBrandName(true))
                + "&os=" + encode(AppUtils.getOsVersion());

        new Thread(() -> {
            try {
                // An empty body makes fromJson return null, and the call on the next line then
                // throws. That lands in the catch block like a network error.
                final UncalculatedInitResponse uncalc = gson.fromJson(request("GET", path, null), UncalculatedInitResponse.class);

                // When the answer is unchanged, nothing is parsed or saved. The
                // UnchangedInitResponse marker lets DataManager keep the objects it already holds.
                if (uncalc.isUnchanged()) {
                    AppUtils.logDebug("Init data unchanged (sequence '" + uncalc.getSequence() + "').");
                    AppUtils.postDelayed(() -> {
                        DataManager.applyInitResponse(new UnchangedInitResponse());
                        SessionManager.markInitRefreshed();
                    }, 0);
                    return;
                }

                // The data field is JSON text nested inside the JSON answer, so it is parsed a
                // second time here.
                final InitResponse resp = gson.fromJson(uncalc.getCalculatedResponseString(), InitResponse.class);

                // Invalid data is thrown as an exception so it takes the same failure path as a
                // network error, and nothing gets applied.
                if (resp == null || !resp.isValid()) {
                    throw new Exception("Calculated InitResponse could not pass validity test.");
                }

                // The sequence comes from the outer answer, because the inner data has no sequence
                // field.
                resp.init(uncalc.getSequence());

                AppUtils.postDelayed(() -> {
                    DataManager.applyInitResponse(resp);
                    // The outer answer is saved, not the InitResponse, so a later load can repeat
                    // the same two-stage parse.
                    LocalDataManager.saveInitResponse(context, uncalc);
                    LocalDataManager.setMediaButtonRestartDisabled(context, resp.getServerSettingMediaButtonRestartDisabled() != 0);
                    SessionManager.markInitRefreshed();
                }, 0);
            } catch (Exception e) {
                AppUtils.logError("Init fetch failed: " + e.getMessage());
                AppUtils.postDelayed(() -> activity.animateProgressBar(false), 0);
            }
        }).start();
    }

    public static void registerDevice(Context context, String token) {
        final HashMap<String, Object> body = new HashMap<>();
        body.put("device", getDeviceId());
        body.put("token", token);
        body.put("brand", AppUtils.getBrandName(true));
        body.put("v", AppUtils.getVersionName());
        body.put("vc", AppUtils.getVersionCode(context));
        body.put("os", AppUtils.getOsVersion());
        body.put("lang", AppUtils.getLanguage());

        // The device is marked registered only after a 2xx answer. A failure has no callback, so
        // nothing is recorded.
        send("/register", body, () -> SessionManager.markDeviceRegistered(), null);
    }

    public static void sendPlayingFail(String url, String stationName, String reason) {
        final HashMap<String, Object> body = new HashMap<>();
        body.put("device", getDeviceId());
        body.put("url", url);
        body.put("name", stationName);
        body.put("reason", reason);

        // Both callbacks are null, so the result is only logged.
        send("/fail", body, null, null);
    }

    public static void sendLogBag(ArrayList<LogBag.LogHit> hits, Runnable onSuccess, Runnable onFailure) {
        final HashMap<String, Object> body = new HashMap<>();
        body.put("device", getDeviceId());
        body.put("hits", hits);

        // Whichever callback matches the outcome is posted back for the caller, for example to
        // keep or drop the hits it sent.
        send("/hits", body, onSuccess, onFailure);
    }

    public static String makeMetadataServiceUrl() {
        // With no address set this returns "/meta", because getBaseUrl gives an empty string.
        return getBaseUrl() + "/meta";
    }

    public static HashMap<String, String> getCommonRequestHeaders() {
        // A new map is built on each call. request copies every entry onto the connection.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Card", "YOUR_X_CARD_KEY");
        headers.put("User-Agent", AppUtils.getBrandName(false));
        headers.put("X-App-Version", AppUtils.getVersionName());
        return headers;
    }

    /**
     * Posts the body as JSON, written at call time so later changes to it are not sent. A 2xx
     * answer runs onSuccess, anything else onFailure, both on the main thread.
     */
    private static void send(final String path, Object body, final Runnable onSuccess, final Runnable onFailure) {
        final String json = gson.toJson(body);

        new Thread(() -> {
            try {
                request("POST", path, json);
                if (onSuccess != null) AppUtils.postDelayed(onSuccess, 0);
            } catch (Exception e) {
                AppUtils.logError("Request " + path + " failed: " + e.getMessage());
                if (onFailure != null) AppUtils.postDelayed(onFailure, 0);
            }
        }).start();
    }

    /**
     * Returns the response body as text, or throws IOException for a missing address, a non-2xx
     * status, or a connection or timeout failure.
     */
    private static String request(String method, String path, String body) throws IOException {
        final String baseUrl = getBaseUrl();
        // Without this check the URL would be a bare path. Throwing IOException here makes the
        // callers treat it as a network failure.
        if (baseUrl.isEmpty()) {
            throw new IOException("No server address set.");
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            // A server that accepts the connection but never answers fails after 15 seconds rather
            // than holding the thread indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            // Headers must be set before the output stream or the response code is requested,
            // because both of those open the connection.
            for (Map.Entry<String, String> header : getCommonRequestHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            // fetchInit passes null, so its GET has no body. send always passes its JSON text.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // This call sends the request. A status of 404 or 500, for example, fails as "HTTP
            // 404" or "HTTP 500" before any body is read.
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }

            // The bytes are gathered in 8 KB chunks and decoded only at the end. That way a UTF-8
            // character split across two chunks still decodes correctly.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    result.write(buffer, 0, n);
                }
                return result.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the thrown status and an empty address check that
            // never got here.
            conn.disconnect();
        }
    }

    private static String getBaseUrl() {
        Context context = RKApplication.getAppContext();
        // Without an application context, the address is empty and request fails.
        String baseUrl = context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString(SETTING_SERVER_BASE_URL, "") : "";
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * A service started without the app launch (an alarm) has no session id yet.
     */
    private static String getDeviceId() {
        return SessionManager.isLaunched() ? SessionManager.getDeviceId() : AppUtils.getDeviceId(RKApplication.getAppContext());
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter. URLEncoder writes a space as "+", so "a b"
            // becomes "a+b".
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
