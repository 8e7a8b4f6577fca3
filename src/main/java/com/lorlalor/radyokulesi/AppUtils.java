/*
 * Static helpers shared across the Android app for logging, analytics, app rating, support email,
 * locale choice, screen metrics, formatting and device identification. The log, logDebug,
 * logError, logInfo, logVerbose and logWarn helpers route every message through one private writer
 * that tags it with the calling class, method and line found from the stack trace, and they send
 * it to Crashlytics or to logcat. Several helpers keep process-wide static state: a lazily built
 * time formatter, a cached tablet flag, and a device ID that is generated once and then persisted
 * through LocalDataManager. getDeviceInfo gathers many of the other helpers into one multi-line
 * diagnostic string.
 */
package com.lorlalor.radyokulesi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;

import de.cketti.mailto.EmailIntentBuilder;
import hotchemi.android.rate.AppRate;

import util.Filter2;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import net.bluespiresoftware.aRadioCat.R;

public class AppUtils {

    /**
     * Created on the first formatTime call with the default locale current at that moment, then
     * reused for the rest of the process.
     */
    private static DateFormat timeFormat;
    /**
     * Tri-state cache for isTablet: -1 means not yet read, 0 means phone, 1 means tablet.
     */
    private static int tabletCache = -1;
    /**
     * Order matters: the first entry is the fallback returned by getDefaultLocale, and
     * getAppLocale matches against these entries in this order.
     */
    private static final Locale[] supportedLocales = {
            new Locale("tr"),
            new Locale("en"),
            new Locale("de"),
            new Locale("ar"),
    };

    /**
     * A NullPointerException anywhere in the resources or configuration chain is treated as
     * left-to-right layout.
     */
    public static boolean isRtl(Context context) {
        try {
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    public static void logDebug(String format) {
        log(Log.DEBUG, getCallerTag(), format);
    }

    /**
     * Formats as priority/tag: text with the numeric priority, e.g. Log.DEBUG (3) from a caller
     * gives "3/Player.play:42: msg". If Crashlytics cannot be reached, the same line goes to
     * logcat at error level instead.
     */
    private static void log(int priority, String tag, String txt) {
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "%d/%s: %s", priority, tag, txt));
        } catch (Exception ignored) {
            Log.e("LOGBEFORECRLYTS", String.format(Locale.US, "%d/%s: %s", priority, tag, txt));
        }
    }

    public static void logError(String format) {
        log(Log.ERROR, getCallerTag(), format);
    }

    public static void logInfo(String format) {
        log(Log.INFO, getCallerTag(), format);
    }

    public static void logVerbose(String format) {
        log(Log.VERBOSE, getCallerTag(), format);
    }

    public static void logWarn(String format) {
        log(Log.WARN, getCallerTag(), format);
    }

    /**
     * Rounds up, so 3 px at density 2.0 gives 1.5, which becomes 2 dp.
     */
    public static int pxToDp(Context context, int px) {
        float dp = px / context.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dp);
    }

    /**
     * Anchors the toast to the bottom with a 250 px vertical offset and returns the same toast so
     * the call can be chained before show().
     */
    public static Toast positionToast(Toast toast) {
        toast.setGravity(Gravity.BOTTOM, 0, 250);
        return toast;
    }

    /**
     * Wraps the text in an EventMessage and posts it on the default EventBus, so only subscribers
     * registered for EventMessage receive it.
     */
    public static void postMessageEvent(String message) {
        EventMessage eventMessage = new EventMessage(message);
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex then
     * drops those marks, so "é" becomes "e". Letters that have no decomposition, such as the
     * Turkish dotless ı, pass through unchanged.
     */
    public static String stripDiacritics(String str) {
        if (str == null) {
            return null;
        }
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return str;
    }

    /**
     * keys and values are paired by index and the loop runs over keys.length, so values must be at
     * least as long. Otherwise the index exception is caught below and the event is not sent.
     */
    public static void sendAnalyticsEvent(Context context, String eventName, String[] keys, String[] values) {
        try {
            if (context == null || eventName == null) {
                logError("sendAnalyticsEvent params missing! context: " + context + " name: " + eventName);
                return;
            }

            //normalize name
            eventName = eventName.replace(" ", "_");
            //truncate name to 40 characters
            eventName = eventName.substring(0, Math.min(40, eventName.length()));

            Bundle params = new Bundle();
            if (keys != null && values != null) {
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    String value = values[i];

                    // Pairs with a null key or null value are skipped, while the other pairs are
                    // still added.
                    if (key == null || value == null) continue;

                    //normalize key and value
                    key = key.replace(" ", "_");
                    value = value.replace(" ", "_");
                    //truncate key and value to 40 characters
                    key = key.substring(0, Math.min(40, key.length()));
                    value = value.substring(0, Math.min(40, value.length()));
                    //add property to parameters
                    params.putString(key, value);
                }
            }

            FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
            // Leaves a trace of each sent event and its parameters in the Crashlytics log, at
            // error priority.
            logError("sendAnalyticsEvent: " + eventName + " params: " + params);
        } catch (Exception e) {
            logDebug("sendAnalyticsEvent: Error while sending analytics event: " + e.getMessage());
        }
    }

    /**
     * Output uses the pattern year-month-day hour:minute:second on a 24-hour clock, always in the
     * Europe/Istanbul zone, whatever the device zone is.
     */
    public static String formatDateIstanbul(Date date, boolean email) {
        DateFormat istDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        istDf.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));

        return istDf.format(date);
    }

    /**
     * Logs the message and records it as a non-fatal exception in Crashlytics without throwing, so
     * the caller keeps running.
     */
    public static void reportSoftFail(String msg) {
        AppUtils.logError("Util.softFail: ---> FAILURE: " + msg);
        FirebaseCrashlytics.getInstance().recordException(new RuntimeException(msg));
    }

    public static void rateApp(Context context) {
        try {
            String url = CategoryDefaults.marketUrl;
            if (url == null) {
                //market specific url is not set
                url = "market://details?id=";
            }

            Intent rateIntent = null;
            try {
                rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + context.getPackageName()));
                // Only the default URL requires the com.android.vending activity; a
                // market-specific URL is opened with whatever handler the system resolves.
                if (url.equals("market://details?id=")) {
                    //make sure the Play Store app is installed and open it directly
                    PackageManager pm = context.getPackageManager();
                    boolean playStoreFound = false;
                    for (ResolveInfo resolveInfo : pm.queryIntentActivities(rateIntent, 0)) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                            rateIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                            playStoreFound = true;
                            break;
                        }
                    }

                    if (!playStoreFound) {
                        // Thrown on purpose so that the catch block below opens the web page
                        // instead.
                        throw new Exception("Play Store app not found on device.");
                    }
                }

                // NEW_TASK is needed because the context may not be an Activity; the reset flags
                // keep the store screen from staying in this app's task.
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                context.startActivity(rateIntent);
            } catch (Exception e) {
                //fall back to opening the Play Store web page
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + context.getPackageName())));

                AppUtils.logError("Error while starting app rating activity: " + e.getMessage() + " handled by redirecting to play store web url.");
            }
        } finally {
            LocalDataManager.markAppRated(context);
        }
    }

    public static void showRateDialog(Activity activity) {
        AppRate.with(activity).showRateDialog(activity);
    }

    /**
     * The recipient comes from the app_support_email string resource. When no activity can handle
     * the chooser, the user sees a bottom-positioned toast instead of a crash.
     */
    public static void sendSupportEmail(Activity caller, String subject, String message) {
        //open email app in chooser mode to allow user choose from different email clients
        Intent emailIntent = EmailIntentBuilder.from(caller).to(caller.getString(R.string.app_support_email)).subject(subject).body(message).build();
        try {
            caller.startActivity(Intent.createChooser(emailIntent, caller.getString(R.string.email_app_chooser_title)));
        } catch (Exception e) {
            AppUtils.logError("Error while starting email activity: " + e.getMessage());
            Toast toast = Toast.makeText(caller, R.string.no_email_error, Toast.LENGTH_LONG);
            positionToast(toast);
            toast.show();
        }
    }

    public static Locale getDefaultLocale() {
        return supportedLocales[0];
    }

    /**
     * SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; older SDKs
     * fall back to the single CPU_ABI field.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getCpuAbi() {
        return AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /**
     * Requires both accessibility and touch exploration to be enabled. Each call that returns true
     * also sends an analytics event, so repeated checks send repeated events.
     */
    public static boolean isScreenReaderOn(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean screenReaderOn = accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
        if (screenReaderOn)
            sendAnalyticsEvent(context, "Screen_Reader_On_Detected", null, null);
        return screenReaderOn;
    }

    /**
     * Reads the is_tablet boolean resource once and keeps it for the life of the process, so later
     * configuration changes do not update the answer.
     */
    public static boolean isTablet(Context context) {
        if (tabletCache == -1) {
            tabletCache = context.getResources().getBoolean(R.bool.is_tablet) ? 1 : 0;
        }

        return tabletCache == 1;
    }

    public static boolean isSdkAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isAdFree(Context context) {
        return false;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The cast truncates rather than rounds: 3 dp at density 1.5 gives 4.5, which becomes 4.
     */
    public static int dpToPxInt(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Always posts to the main looper, so the runnable runs on the UI thread whichever thread
     * calls this.
     */
    public static void postDelayed(Runnable runnable, long delay) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /**
     * Returns a new list in the original order and leaves the input list unchanged; an empty input
     * gives an empty list.
     */
    public static <T> ArrayList<T> filter(ArrayList<T> all, Filter2<T> filter) {
        ArrayList<T> filtered = new ArrayList<>();

        for (T t : all) {
            if (filter.apply(t)) filtered.add(t);
        }

        return filtered;
    }

    public static String getBrandName(boolean shortName) {
        // The brand is fixed by CategoryDefaults.defaultBrand, and any constant without a case
        // here fails with an AssertionError.
        switch (CategoryDefaults.defaultBrand) {
            case KULE:
                return shortName ? "RK" : "Radyo Kulesi";
            case CAT:
                return shortName ? "RC" : "Radyo Kedisi";
            default:
                throw new AssertionError("Unknown brand: " + CategoryDefaults.defaultBrand);
        }
    }

    public enum Brand {
        KULE,
        CAT
    }

    /**
     * Matches on language code only, so a system locale of German in Austria returns the plain
     * German entry, and a language that is not listed returns the first supported locale.
     */
    public static Locale getAppLocale() {
        Locale sysDefLocale = Locale.getDefault();
        for (Locale supported : supportedLocales) {
            if (sysDefLocale.getLanguage().equals(supported.getLanguage()))
                return supported;
        }
        return getDefaultLocale();
    }

    public static String getVersionName() {
        return "1.2.0";
    }

    /**
     * Returns -1 when the package lookup fails, so callers must not read it as a real version
     * code.
     */
    public static int getVersionCode(Context context) {
        try {
            final PackageManager manager = context.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logError("getAppVersionCode exception while getting versionCode!");
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads the metrics of the default display through WindowManager; getScreenDensityDpi and
     * getScreenSize read the same snapshot in the same way.
     */
    public static float getScreenDensity(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    public static int getScreenDensityDpi(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }

    /**
     * Combines the device ID, version, model, screen, ABI, OS level, brand and a compact settings
     * signature into several lines of text. Any exception returns a fixed placeholder, so the
     * caller never gets null.
     */
    public static String getDeviceInfo(Context context) {
        try {
            int[] size = getScreenSize(context);
            String screenInfo = String.format(Locale.US, "%dx%d - (%d dpi) Tablet:%b", size[0], size[1], getScreenDensityDpi(context), isTablet(context));
            String arch = String.format("%s - %s", System.getProperty("os.arch"), getCpuAbi());
            // Each setting is written as short-key:value followed by "::", and the last pair has
            // no trailing separator.
            String signatureString = String.format("Signature: %s:%s::", "nm", LocalDataManager.isNightModeEnabled(context))
                    + String.format("%s:%s::", "ap", LocalDataManager.isAutoplayOnLaunch(context))
                    + String.format("%s:%s::", "smkil", LocalDataManager.isStopPlaybackWhenKilled(context))
                    + String.format("%s:%s::", "smunp", LocalDataManager.isStopPlaybackWhenUnplugged(context))
                    + String.format("%s:%s::", "dop", LocalDataManager.isOpeningPageOne(context))
                    + String.format("%s:%s::", "ex", LocalDataManager.isAlwaysUseExoplayer(context))
                    + String.format("%s:%s::", "wl", LocalDataManager.isExtraWakeLockEnabled(context))
                    + String.format("%s:%s", "psm", SessionManager.isPowerSaveMode(context));
            // Users who have rated this build get a marker appended to the signature line.
            signatureString = LocalDataManager.hasRatedBuild(context) ? signatureString + " (*** VIP User ***)" : signatureString;

            String value = getDeviceId(context) + " - v" + getVersionName() + " " + getVersionCode(context) + "\n" +
                    "Model: " + getDeviceModel() + " (" + screenInfo + ")" + "\n" +
                    arch + " - " + getOsVersion() + "\n" +
                    "Dist: " + AppUtils.getBrandName(false) + "-playstore" + "\n" +
                    signatureString + "\n";

            logDebug("getDeviceInfoString: " + value);
            return value;
        } catch (Exception e) {
            logError("Error while getting device info string " + e.getMessage());
            return "<NO DEVICE INFO>";
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * A model that already starts with the manufacturer, compared case-sensitively, is returned
     * as-is to avoid repeating the name; otherwise the two are joined with a space.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * Returns null when the Firebase call throws, after logging the error.
     */
    public static String getPushToken() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            logDebug("Device push token found to be: " + token);
            return token;
        } catch (Exception e) {
            logError("Error while getting device token for push: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    //element 2 of the stack trace is the caller of the public log method
    private static String getCallerTag() {
        // Index 0 is this method and index 1 is the public log helper. So the tag is right only
        // when the public helper is called directly from the code being logged and calls this
        // method itself.
        StackTraceElement[] trace = (new Throwable()).fillInStackTrace().getStackTrace();
        String className = trace[2].getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + trace[2].getMethodName() + ":" + trace[2].getLineNumber();
    }

    /**
     * Renders only hours and minutes on a 24-hour clock in the device zone; any formatting
     * exception yields "---".
     */
    public static String formatTime(long timeInLong) {
        try {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }

            Date timeDate = new Date(timeInLong);
            return timeFormat.format(timeDate);
        } catch (Exception e) {
            logError("Error while converting timestamp: " + e.getMessage());
            return "---";
        }
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds: 3723000 ms gives 1 h, then 2 min
     * from the remaining 123000, then 3 s, so "01:02:03". Hours are not wrapped at 24.
     */
    public static String formatDuration(long duration) {
        long hr = TimeUnit.MILLISECONDS.toHours(duration);
        long min = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        return String.format(Locale.US, "%02d:%02d:%02d", hr, min, sec);
    }

    public static String getOsVersion() {
        return String.format(Locale.US, "%d (%s)", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
    }

    /**
     * The first call builds an ID and saves it under the "UD" setting, and every later call
     * returns that saved value unchanged. The ID comes from a hash of device values, or from a
     * random UUID if building the hash fails.
     */
    public static String getDeviceId(Context context) {
        String uniqueID = LocalDataManager.getStringSetting(context, "UD");

        if (uniqueID != null) {
            logDebug("Found previously generated Device ID: " + uniqueID);
            return uniqueID;
        } else {
            logDebug("New installation! Generating Device ID...");
        }

        String combinedDeviceValues = null;

        try {
            // The string prefix turns every following + into string concatenation, so each Build
            // field adds one digit, the last digit of its length. For example, lengths 5 and 12
            // append "5" and then "2".
            String COMBINED = "35" + Build.BOARD.length() % 10 +
                    Build.BRAND.length() % 10 +

                    Build.CPU_ABI.length() % 10 +

                    Build.DEVICE.length() % 10 +

                    Build.DISPLAY.length() % 10 +

                    Build.HOST.length() % 10 +

                    Build.ID.length() % 10 +

                    Build.MANUFACTURER.length() % 10 +

                    Build.MODEL.length() % 10 +

                    Build.PRODUCT.length() % 10 +

                    Build.TAGS.length() % 10 +

                    Build.TYPE.length() % 10 +

                    Build.USER.length() % 10;

            String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String MAC = wifi.getConnectionInfo().getMacAddress();

            String BAD = BluetoothAdapter.getDefaultAdapter().getAddress();

            // String concatenation renders a null ANDROID_ID or address as the text "null" instead
            // of failing.
            String deviceValues = COMBINED + ANDROID_ID + MAC + BAD;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (null != messageDigest) {
                messageDigest.update(deviceValues.getBytes(), 0, deviceValues.length());

                byte[] bytes = messageDigest.digest();

                StringBuilder hexString = new StringBuilder();
                for (byte aByte : bytes) {
                    int b = (aByte & 0xFF);
                    // Pads single-digit bytes so that each byte gives exactly two hex characters,
                    // e.g. 0x0A becomes "0a". The 16-byte digest therefore gives 32 characters,
                    // uppercased below.
                    if (b <= 0xF) {//max f is 15
                        hexString.append("0");
                    }
                    hexString.append(Integer.toHexString(b));
                }

                combinedDeviceValues = hexString.toString().toUpperCase();
            }
        } catch (Exception e) {
            // Any exception while reading device values or hashing leaves the combined value null,
            // and the random fallback below is then used.
            logError("Error while generating device ID from device values: " + e.getMessage());
        }

        //use a random unique id if generating with device values did not work
        if (combinedDeviceValues == null) {
            logWarn("Generating random device ID...");
            combinedDeviceValues = UUID.randomUUID().toString();
        }

        logInfo("Generated new unique device ID for the device: " + combinedDeviceValues);
        //save the generated id on local storage
        LocalDataManager.putStringSetting(context, "UD", combinedDeviceValues);

        //return the generated id
        return combinedDeviceValues;
    }

    /**
     * Returns false when the connectivity service or the active network is missing, as well as
     * when the network exists but is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
