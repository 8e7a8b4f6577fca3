package com.lorlalor.radyokulesi.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ads.AdmobBannerAd;
import app.ads.BannerAd;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.bluespiresoftware.aRadioCat.R;

public class WebViewActivity extends AppCompatActivity {
    private String intentUrl;
    private String title;
    private boolean showBanner;
    private WebView webView;
    private ProgressBar progressBar;
    private ViewGroup bannerContainer;
    /**
     * Defaults to true when the launching intent omits the extra, while media blocking and the
     * banner both default to false.
     */
    private boolean showDisclaimerOnFirstTime;
    private boolean blockMediaRequests;
    private BannerAd bannerAd;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.title = intent.getStringExtra("title");
        this.showDisclaimerOnFirstTime = intent.getBooleanExtra("show_content_disclaimer_alert_if_first_time", true);
        this.blockMediaRequests = intent.getBooleanExtra("block_media_requests", false);
        this.showBanner = intent.getBooleanExtra("show_banner", false);
        // The title must be read before setupViews, because the toolbar uses it; webView must
        // exist before the settings and client below are applied to it.
        setupViews();
        readUrlFromIntent(intent);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // Enable JavaScript

        WebViewClient myWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                AppUtils.logDebug("[WebView] onPageFinished: " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                AppUtils.logDebug("[WebView] onPageStarted: " + url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A render-process loss reported for some other WebView is still claimed as
                // handled. For this activity's own view the activity finishes, because a WebView
                // whose renderer is gone cannot be used again. Returning true keeps the system
                // from killing the app.
                if (view != webView) {
                    return true;
                }

                // RenderProcessGoneDetail can only be queried on API 26 and above, so older
                // devices log a plain message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    AppUtils.logWarn("[WebView] WebView render process gone: Did crash: "+ detail.didCrash() + ", Renderer priority: " + detail.rendererPriorityAtExit());
                else
                    AppUtils.logWarn("[WebView] WebView render process gone.");
                finish();

                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the UI thread, which is why startRedirectedIntent posts
                // its toast with runOnUiThread. The checks run in order: WhatsApp scheme, then
                // Facebook scheme, then media. The first one that claims the URL answers with the
                // placeholder, so WebView never fetches the custom-scheme URL itself.
                String requestUrl = request.getUrl().toString();
                if (requestUrl.startsWith("whatsapp://")) {
                    boolean willBlock = handleWhatsAppUrl(requestUrl);
                    if (willBlock)
                        return createBlockedResponse(request);
                }
                if (requestUrl.startsWith("fb://")) {
                    boolean willBlock = handleFacebookUrl(requestUrl);
                    if (willBlock)
                        return createBlockedResponse(request);
                }
                if (blockMediaRequests) {
                    boolean willBlock = isMediaUrl(requestUrl);
                    if (willBlock) {
                        return createBlockedResponse(request);
                    }
                }

                // Continue with the default request handling
                return super.shouldInterceptRequest(view, request);
            }
        };

        webView.setWebViewClient(myWebViewClient);
    }

    @Override
    protected void onDestroy() {
        // The banner is released while bannerContainer and the activity are still valid, before
        // the WebView is torn down.
        if (this.bannerAd != null) {
            this.bannerAd.release(this, this.bannerContainer);
            this.bannerAd = null;
        }
        webView.destroy();
        webView = null;

        AppUtils.logDebug("[WebView] WebViewActivity: onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        determineBannerContainerVisibility();
        // The banner is handled first, so even an activity that is about to finish for lack of a
        // URL has its banner state settled.
        if (intentUrl == null) {
            finish();
            return;
        }
        AppUtils.logDebug("[WebView] onResume: intentShowContentDisclaimerAlertIfFirstTime: "+showDisclaimerOnFirstTime);
        // showContentDisclaimerAlertIfNotShownBefore keeps its own stored flag, so across launches
        // the dialog appears at most once even when this is true on every resume.
        if (showDisclaimerOnFirstTime) {
            showContentDisclaimerAlertIfNotShownBefore();
        }
        // Only the first resume loads the page; later ones keep where the user has navigated.
        if (webView.getUrl() == null) loadUrl(intentUrl);
    }

    private void setupViews() {
        // Set the content view
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        bannerContainer = findViewById(R.id.wv_banner_container);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // A null or empty title hides the title area instead of showing an empty string.
        if (this.title != null && !this.title.isEmpty()) {
            getSupportActionBar().setTitle(title);
        }
        else {
            // no title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
     }

    private void readUrlFromIntent(Intent intent) {
        this.intentUrl = intent.getStringExtra("url");
        if (this.intentUrl == null) {
            AppUtils.logWarn("[WebView] No URL provided in intent.");
            return;
        }
        if (!this.intentUrl.startsWith("http://") && !this.intentUrl.startsWith("https://")) {
            intentUrl = "http://" + intentUrl;
        }

    }

    private void onNavigationClick(View view) {
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * The stored flag is set right after show(), not when the button is pressed, so backing out of
     * the dialog still counts as seen. The null button listener just dismisses the dialog.
     */
    private void showContentDisclaimerAlertIfNotShownBefore() {
        AppUtils.logDebug("[WebView] showContentDisclaimerAlertIfNotShownBefore");
        if (!LocalDataManager.isDstPromptShown(this)) {
            AppUtils.logDebug("[WebView] showing content disclaimer alert");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.disclaimer);
            builder.setIcon(R.drawable.ic_warning_amber_24dp);
            builder.setMessage(Html.fromHtml(getString(R.string.station_website_content_disclaimer)));
            builder.setPositiveButton(R.string.anladim, null);

            AlertDialog alert = builder.create();
            alert.show();
            LocalDataManager.setDstPromptShown(this);
        }
    }

    /**
     * Stands in for the real response with a short text/plain body, so the page gets an answer and
     * nothing is fetched from the network.
     */
    private WebResourceResponse createBlockedResponse(WebResourceRequest request) {
        AppUtils.logInfo("[WebView] Choking request: " + request.getUrl());
        return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream("Loading...".getBytes(StandardCharsets.UTF_8)));
    }

    private boolean handleWhatsAppUrl(String url) {
        if (!url.startsWith("whatsapp://")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String phone = uri.getQueryParameter("phone");
        if (phone != null) {
            AppUtils.logDebug("[WebView] handleWhatsAppIntentUrl: Found phone number in whatsapp:// url: " + phone);
            return handleWhatsAppPhoneUrl(phone);
        }
        if (url.contains("channel")) {
            String path = uri.getLastPathSegment();
            if (path != null) {
                AppUtils.logDebug("[WebView] handleWhatsAppIntentUrl: Found channel code in whatsapp:// url: " + path);
                return handleWhatsAppChannelUrl(url);
            }
        }
        AppUtils.logWarn("[WebView] handleWhatsAppIntentUrl: Couldn't handle whatsapp:// url: " + url);
        return false;
    }

    /**
     * setPackage limits the intent to that one package. When it is not installed, startActivity
     * throws, and startRedirectedIntent reports the error. Either way the method returns true, so
     * the request is always replaced by the placeholder.
     */
    private boolean handleWhatsAppChannelUrl(String url) {
        String expectPrefix = "whatsapp://";
        if (!url.startsWith(expectPrefix)) {
            return false;
        }
        AppUtils.logInfo("[WebView] handleWhatsAppIntentUrl: This is a whatsapp link: " + url+" Handling.");
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage("com.whatsapp");
        startRedirectedIntent(intent, getString(R.string.xapp_doesn_t_seem_to_be_installed, "WhatsApp"));
        return true;
    }

    private boolean handleWhatsAppPhoneUrl(String phone) {
        Intent sendIntent = new Intent(Intent.ACTION_MAIN);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "LoveNess");
        sendIntent.setComponent(new ComponentName("com.whatsapp",
                "com.whatsapp.Conversation"));
        sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phone) + "@s.whatsapp.net");

        startRedirectedIntent(sendIntent, getString(R.string.xapp_doesn_t_seem_to_be_installed, "WhatsApp"));
        return true;
    }

    private boolean handleFacebookUrl(String url) {
        String expectPrefix = "fb://";
        if (!url.startsWith(expectPrefix)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage("com.facebook.katana");
        startRedirectedIntent(intent, getString(R.string.xapp_doesn_t_seem_to_be_installed, "Facebook"));

        return true;
    }

    /**
     * The finally block finishes the activity whether or not the launch succeeded, so every
     * handled scheme link closes this page. A failure also shows a toast and sends an analytics
     * event that carries the title, the intent URL, the error message and the intent.
     */
    private void startRedirectedIntent(Intent intent, String errorMessage) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            runOnUiThread(() -> showToast(errorMessage));
            AppUtils.logWarn("[WebView] tryStartingRedirectedIntent: Error while starting redirected intent: " + e.getMessage() + " Intent: " + this.title + ". Finishing webview activity gracefully.");
            AppUtils.sendAnalyticsEvent(getApplicationContext(),
                    "WebView_RedirectedIntent_Error",
                    new String[]{"Title", "OriginalUrl", "Error", "Intent"},
                    new String[]{this.title, this.intentUrl, e.getMessage(), intent.toString()}
            );
        }
        finally {
            // Discard the activity whether or not the intent could be started
            finish();
        }
    }
    private void showToast(String message) {
        // Show a short toast message
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    /**
     * The common headers from ServiceManager are passed with this navigation request.
     */
    private void loadUrl(String url) {
        AppUtils.logDebug("[WebView] loadUrl: "+url);

        HashMap<String, String> headers = ServiceManager.getCommonRequestHeaders();
        webView.loadUrl(url, headers);
    }

    private static boolean isMediaUrl(String url) {
        Uri uri = Uri.parse(url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        String[] blockedExtensions = new String[]{
                "m3u8",   // HLS
                "mpd",    // MPEG-DASH
                "mp4",
                "webm",
                "ogg",
                "flac",
                "opus",
                "wav",
                "mp3",
                "aac",
                "wma",
                "flv",
                "avi",
                "mov",
                "wmv",
                "mkv",
                "m4a",    // AAC in an MP4 container
                "m4v",
                "3gp",
                "m3u8",   // HLS playlist
                "ts",     // MPEG transport stream
                "pls"
        };

        String[] blockedMimeTypes = new String[]{
                "audio/",
                "video/"
        };

        if (mimeType!= null) {
            for( String blockedMimeTypePrefix: blockedMimeTypes) {
                if (mimeType.startsWith(blockedMimeTypePrefix)) {
                    // Blocking this request
                    AppUtils.logWarn("[WebView] WebView will block "+url+" as it is found to be media. (mimeType: " + mimeType+")");
                    return true;
                }
            }
        }

        // The path from Uri excludes the query, so a trailing "?token=..." does not hide the
        // extension.
        String path = uri.getPath();
        for (String blockedExtension : blockedExtensions) {
            if (path != null && path.endsWith("." + blockedExtension)) {
                // Blocking this request
                AppUtils.logWarn("[WebView] WebView will block "+url+" as it is found to be media. (path: " + path+")");
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on each resume. When banners are enabled, adaptive type 1 first sizes the placeholder
     * view to the adaptive ad height, converted from dp to px, and a banner is created only if
     * none exists, so resuming keeps the current ad. Otherwise any banner is released and the
     * container is hidden.
     */
    private void determineBannerContainerVisibility() {
        AppUtils.logDebug("WebViewActivityBanner: determineBannerContainerVisibility");
        if (isBannerEnabled()) {
            int adType = DataManager.getBannerType();
            // Banner type 1 is the adaptive banner
            if (adType == 1) {
                View container = this.bannerContainer.findViewById(R.id.banner_ad_backgroundlogo);
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                int adaptiveBannerHeightDp = AdmobBannerAd.getAdSize(this).getHeight();
                layoutParams.height = AppUtils.dpToPxInt(this, adaptiveBannerHeightDp);
                container.setLayoutParams(layoutParams);
                AppUtils.logDebug("WebViewActivityBanner: did set adaptive banner height to "+adaptiveBannerHeightDp);
            }

            this.bannerContainer.setVisibility(View.VISIBLE);
            // Initialize the banner view
            if (this.bannerAd == null) {
                setupBannerAdView();
            }
        }
        else {
            removeBannerAd();
            this.bannerContainer.setVisibility(View.GONE);
        }
    }

    private boolean isBannerEnabled() {
        // Both switches must be on: the app-wide banner setting from DataManager and this launch's
        // "show_banner" extra.
        return DataManager.hasBanners() && this.showBanner;
    }

    /**
     * Returns the removed ad view's layout params, or null when nothing was removed. If
     * bannerContainer is null, bannerAd is kept and not released.
     */
    private ViewGroup.LayoutParams removeBannerAd() {
        ViewGroup.LayoutParams currentLayoutParams = null;
        if (this.bannerAd != null) {
            if (this.bannerContainer != null) {
                currentLayoutParams = this.bannerAd.getAdView().getLayoutParams();
                this.bannerAd.release(this, this.bannerContainer);
                this.bannerAd = null;
            }
            AppUtils.logDebug("WebViewActivityBanner: Banner ad scrapped.");
        }
        return currentLayoutParams;
    }

    /**
     * Removing first keeps at most one banner attached. When banners are off, the container's
     * minimum height drops to 0 so it takes no space.
     */
    private void setupBannerAdView() {
        removeBannerAd();
        AppUtils.logDebug("WebViewActivityBanner: setupBannerAdView");
        if (isBannerEnabled()) {
            showBannerAd(null);
        }
        else {
            if (this.bannerContainer != null) {
                bannerContainer.setMinimumHeight(0);
            }
        }
    }

    /**
     * BannerAd.create returns null for an unknown type; that case is logged and leaves the
     * container without a reserved height. On success, the container's minimum height becomes the
     * ad's preferred height, which reserves the space before the ad loads.
     */
    private void showBannerAd(ViewGroup.LayoutParams currentLayoutParams) {
        if (this.bannerAd == null) {
            int adType = DataManager.getBannerType();
            if (bannerContainer == null) {
                throw new AssertionError("no banner parent view in layout?");
            }
            this.bannerAd = BannerAd.create(adType);
            if (bannerAd == null) {
                AppUtils.logWarn("UNKNOWN BANNER AD TYPE " + adType + " COULDN'T INITIALIZE AD BANNER.");
                return;
            }

            this.bannerAd.setup(this, BannerAd.Placement.Detail, this.bannerContainer, currentLayoutParams);
            bannerContainer.setMinimumHeight(this.bannerAd.getPreferredHeight(this));
        }

    }
}
