/*
 * Shows a web page in a full-screen native overlay above the Godot activity and reports its
 * lifecycle back to GDScript through signals. `open` builds the WebView, a close button and a
 * container on the UI thread and keeps them in `root` and `web`. `close`, the back key and
 * `onMainDestroy` all tear the overlay down through `destroyViews`. Links the `ours` check rejects
 * are handed to `openExternal` instead of loading in the overlay.
 */
package app.cyvara.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Android WebView overlay added as a native View on top of the Godot Activity,
 * with a close button and "closed" / "page_loaded" / "load_error" signals.
 */
public class CyvaraWebViewPlugin extends GodotPlugin {
    private static final String TAG = "CyvaraWebView";
    private static final String UA_SUFFIX = "CyvaraApp/1";

    private FrameLayout root;
    private WebView web;

    public CyvaraWebViewPlugin(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "CyvaraWebView"; }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Signal names and argument types here must match the `emitSignal` calls below:
        // `page_loaded` and `load_error` each carry one string, and `closed` carries none.
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("closed"));
        s.add(new SignalInfo("page_loaded", String.class));
        s.add(new SignalInfo("load_error", String.class));
        return s;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** True for https URLs on cyvara.app or one of its subdomains. */
    private static boolean ours(Uri u) {
        // The suffix check includes the leading dot, so a host that merely ends with the same
        // letters without a dot is rejected. Plain http on the same host also fails.
        String h = u.getHost(), s = u.getScheme();
        return h != null && s != null && s.equals("https")
            && (h.equals("cyvara.app") || h.endsWith(".cyvara.app"));
    }

    /**
     * Converts dp to pixels, with the cast truncating the result. At density 2.0, dp(18) gives 36
     * px, and at density 1.5, dp(18) gives 27 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            getActivity().getResources().getDisplayMetrics());
    }

    // ── GDScript API ─────────────────────────────────────────────────────────

    /** Open url in a full-screen overlay, replacing any overlay already open. */
    @UsedByGodot
    public void open(String url) {
        Activity act = getActivity();
        if (act == null) return;
        // The work is posted to the UI thread, so `isOpen` may still return false right after
        // `open` returns.
        runOnUiThread(new Runnable() { @Override public void run() {
            // Replacing an open overlay removes it without emitting `closed`, unlike `close`.
            if (root != null) destroyViews();

            web = new WebView(act);
            WebSettings st = web.getSettings();
            st.setJavaScriptEnabled(true);
            st.setDomStorageEnabled(true);
            st.setMediaPlaybackRequiresUserGesture(false);
            st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            st.setAllowFileAccess(false);
            st.setAllowContentAccess(false);
            // The default user agent is kept, with " CyvaraApp/1" appended.
            st.setUserAgentString(st.getUserAgentString() + " " + UA_SUFFIX);
            // Accept cookies in this webview, but no third-party cookies.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setBackgroundColor(Color.parseColor("#3a2a8b"));

            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    Uri uri = r.getUrl();
                    // The close-query check must run before the plain `ours` test, otherwise such
                    // a URL would simply load. Returning true cancels the navigation.
                    if (ours(uri) && uri.getQueryParameter("zx_close") != null) { close(); return true; }
                    if (ours(uri)) return false;
                    openExternal(uri.toString());
                    // Navigation to any other URL is cancelled here and handed to the system
                    // instead.
                    return true;
                }
                @Override public void onPageFinished(WebView v, String url) { emitSignal("page_loaded", url); }
                @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                    // Only main-frame failures are reported, so a failed image or script inside
                    // the page emits nothing.
                    if (r.isForMainFrame()) emitSignal("load_error", String.valueOf(e.getDescription()));
                }
            });

            root = new FrameLayout(act);
            // `Gravity.LEFT` below is absolute rather than START, so the button stays bottom-left
            // even in this RTL container.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setBackgroundColor(Color.parseColor("#3a2a8b"));
            root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView close = new TextView(act);
            close.setText("חזרה לזורטקס");
            close.setTextColor(Color.WHITE);
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            close.setTypeface(close.getTypeface(), Typeface.BOLD);
            close.setPadding(dp(18), dp(10), dp(18), dp(10));
            GradientDrawable pill = new GradientDrawable();
            // This is the same RGB as the background color, 0x3a/0x2a/0x8b, drawn with alpha 200
            // of 255 so the page shows through slightly.
            pill.setColor(Color.argb(200, 58, 42, 139));
            pill.setCornerRadius(dp(22));
            pill.setStroke(dp(2), Color.WHITE);
            close.setBackground(pill);
            close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close(); } });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
            lp.setMargins(dp(12), 0, 0, dp(12));
            root.addView(close, lp);

            // The overlay is added on top of the existing content view. `destroyViews` later
            // removes it from whatever parent holds it.
            act.addContentView(root,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web.requestFocus();
            web.loadUrl(url);
        }});
    }

    @UsedByGodot public boolean isOpen() { return root != null; }

    @UsedByGodot public void close() {
        runOnUiThread(new Runnable() { @Override public void run() {
            // Repeated calls are harmless: only the call that finds a live overlay emits `closed`,
            // so the signal fires once per overlay.
            if (root == null) return;
            destroyViews();
            emitSignal("closed");
        }});
    }

    /** Open url in the system browser or whichever app handles it. */
    @UsedByGodot public void openExternal(String url) {
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // `NEW_TASK` lets the handling app start in its own task. If no app handles the
                // URL, or it fails to parse into one, the exception is logged and nothing else
                // happens.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } catch (Exception e) { Log.w(TAG, "openExternal: " + e); }
        }});
    }

    /** Removes all WebView cookies and flushes the cookie store.
      * Safe to call when no webview was ever opened. */
    @UsedByGodot public void clearCookies() {
        runOnUiThread(new Runnable() { @Override public void run() {
            // The null callback means nothing waits for the removal to finish before `flush` is
            // called.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }});
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    private void destroyViews() {
        // The container is detached from the activity first and then the WebView is stopped,
        // blanked and destroyed. Clearing both fields afterwards is what makes `isOpen` false and
        // lets later calls treat the overlay as gone.
        if (root != null && root.getParent() instanceof ViewGroup)
            ((ViewGroup) root.getParent()).removeView(root);
        if (web != null) { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); }
        web = null; root = null;
    }

    /** Back navigates within the webview's history, or closes the overlay. */
    @Override
    public boolean onMainBackPressed() {
        // Returning false while no overlay is shown leaves the back key to the default handling.
        // Returning true below consumes it.
        if (root == null) return false;
        if (web != null && web.canGoBack()) web.goBack();
        else close();
        return true;
    }
    /**
     * Forwarding pause and resume lets the page's WebView pause and resume along with the
     * activity.
     */
    @Override public void onMainPause(){ if (web != null) web.onPause(); }
    @Override public void onMainResume(){ if (web != null) web.onResume(); }
    @Override public void onMainDestroy(){ if (root != null) destroyViews(); }
}
