/*
 * The launcher activity: a WebView showing origin/apk/index.html from the APK's assets, with the
 * server-managed paths left to the network, the reminder and offline bridges attached, and the
 * device sign-in started when no session cookie is stored. Links that a navigation filter accepts
 * leave for an outside app; other pages off the origin are refused.
 */
package ru.zenvora.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

public final class MainActivity extends Activity {
    private static final String ORIGIN = "https://app.example";

    private WebView web;
    private AndroidLogin login;
    private MenuReminderBridge reminders;
    private OfflineBridge offline;

    /**
     * True when the Cookie header, which may be null, holds the session cookie that AndroidLogin
     * stores: __Host-zenvora_session with a 43-character base64url value.
     */
    static boolean hasStandaloneSessionCookie(String cookieHeader) {
        return cookieHeader != null && cookieHeader.matches(
                "(.*;\\s*)?__Host-zenvora_session=[A-Za-z0-9_-]{43}(;.*)?");
    }

    private static boolean signedIn() {
        return hasStandaloneSessionCookie(CookieManager.getInstance().getCookie(ORIGIN));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout pane = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        pane.addView(web);
        pane.setOnApplyWindowInsetsListener((view, insets) -> {
            // The cutout's span on the axis the screen is laid along; none gives an empty span.
            boolean sideBySide = view.getWidth() > view.getHeight();
            Rect span = new Rect();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? insets.getDisplayCutout() : null;
            if (cutout != null) for (Rect rect : cutout.getBoundingRects()) span.union(rect);
            int[] fit = ScreenPane.fit(view.getWidth(), view.getHeight(),
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom(),
                    sideBySide, sideBySide ? span.left : span.top, sideBySide ? span.right : span.bottom);
            view.setPadding(fit[0], fit[1], fit[2], fit[3]);
            return insets.consumeSystemWindowInsets();
        });
        setContentView(pane);

        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .setDomain(Uri.parse(ORIGIN).getHost())
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath() == null ? "" : url.getPath().replaceFirst("^/", "");
                // Account deletion is served by the server only in the build made for Play review.
                if (url.toString().startsWith(ORIGIN + "/")
                        && WebAssetRoute.serverManaged(path, BuildConfig.PLAY_REVIEW)) return null;
                return assets.shouldInterceptRequest(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                boolean main = request.isForMainFrame();
                boolean gesture = request.hasGesture();
                boolean redirected = request.isRedirect();
                String method = request.getMethod();
                // The trainer's support bot is offered outside the build made for Play review.
                if (TrainerSupportNavigation.accepts(
                                main, gesture, !BuildConfig.PLAY_REVIEW, redirected, method, url)
                        || TelegramLinkQaNavigation.accepts(main, gesture, redirected, method, url)
                        || RobokassaNavigation.accepts(main, gesture, redirected, method, url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
                return !url.startsWith(ORIGIN + "/");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (signedIn()) return;
                // The session is gone, so nothing of the signed-out account may stay.
                if (reminders != null) reminders.clear();
                try {
                    if (offline != null) offline.forget();
                } catch (SecurityException ignored) {
                }
            }
        });

        if (BuildConfig.MENU_REMINDERS) reminders = MenuReminderBridge.attach(this, web, ORIGIN);
        offline = OfflineBridge.attach(this, web, ORIGIN);
        login = new AndroidLogin(this, web::reload);
        web.loadUrl(ORIGIN + "/apk/index.html");
        if (BuildConfig.STANDALONE_RELEASE && !signedIn()) login.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        login.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (reminders != null) reminders.permissionResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        login.close();
        if (offline != null) offline.close();
        web.destroy();
        super.onDestroy();
    }
}
