/*
 * Tests CyvaraWebViewPlugin under Robolectric against a real Activity. Each test builds a fresh
 * Activity, a stub Godot and the plug-in, then calls the plug-in's public methods. It then checks
 * the views added to the content frame, the Robolectric shadows of the WebView and Activity, and
 * the signals list that the Godot stub records. The WebView client is taken from its shadow and
 * driven by hand, so page events and link decisions run without any network. GodotStart supplies
 * the manifest lookup and the tree search that finds the WebView.
 */
package app.cyvara.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class CyvaraWebViewPluginTest {
    /**
     * The page most tests open; its host is one the client keeps inside the overlay, as the link
     * test shows.
     */
    private static final String PLAY = "https://cyvara.app/play";
    private Activity act;
    private ViewGroup content;
    private Godot godot;
    private CyvaraWebViewPlugin plugin;

    @Before
    public void start() {
        // setup() takes the Activity through create, start and resume, so its content frame exists
        // with no children before the plug-in adds any.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        content = act.findViewById(android.R.id.content);
        godot = new Godot(act);
        // Built directly here; the manifest route to the plug-in is checked on its own in
        // manifestRegistersThePlugin.
        plugin = new CyvaraWebViewPlugin(godot);
    }

    /**
     * Returns null when no overlay is showing, and the search finds the WebView however deep the
     * overlay nests it.
     */
    private WebView web() { return GodotStart.findWeb(content); }

    /** A request for url; its other member asked, isForMainFrame(), gives mainFrame. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Any call other than getUrl answers with the Boolean, so only getUrl and isForMainFrame
        // give usable results.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void manifestRegistersThePlugin() throws Exception {
        // Reads src/main/AndroidManifest.xml, so this fails if the meta-data entry or the name the
        // plug-in reports drifts from "CyvaraWebView".
        assertEquals("CyvaraWebView", GodotStart.plugins(godot).get("CyvaraWebView").getPluginName());
    }

    @Test
    public void openLaysTheOverlayOverTheActivity() {
        plugin.open(PLAY);
        assertEquals(1, content.getChildCount());
        // The overlay is one container: the WebView at index 0 and the close button at index 1.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals(PLAY, shadowOf(web).getLastLoadedUrl());
        WebSettings st = web.getSettings();
        assertTrue(st.getJavaScriptEnabled());
        assertTrue(st.getDomStorageEnabled());
        assertFalse(st.getAllowFileAccess());
        assertFalse(st.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, st.getMixedContentMode());
        // The default user agent is kept and " CyvaraApp/1" is appended to it.
        assertTrue(st.getUserAgentString().endsWith(" CyvaraApp/1"));
        TextView close = (TextView) root.getChildAt(1);
        assertEquals("חזרה לזורטקס", close.getText().toString());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) close.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, lp.gravity);
        // With the xxhdpi qualifier above, the density is 3, so 36 px here is 12 dp.
        assertEquals(36, lp.leftMargin);
        assertEquals(36, lp.bottomMargin);
        assertTrue(plugin.isOpen());

        // A second open reuses the overlay: the child count stays 1, the new URL loads, and
        // opening emits no signal.
        plugin.open("https://cyvara.app/news");
        assertEquals(1, content.getChildCount());
        assertEquals("https://cyvara.app/news", shadowOf(web()).getLastLoadedUrl());
        assertTrue(godot.signals.isEmpty());
    }

    @Test
    public void linksStayOnOurHttpsHostsAndGoElsewhereToTheSystem() {
        plugin.open(PLAY);
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Main-frame https requests to cyvara.app or a subdomain return false, so the WebView
        // loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cyvara.app/shop", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://help.cyvara.app/", true)));
        // A foreign host (even with zx_close), a look-alike host, plain http on the app's own host
        // and mailto all return true and go out as ACTION_VIEW intents with the unchanged URL.
        for (String url : new String[] {"https://example.org/?zx_close=1", "https://notcyvara.app/",
                "http://cyvara.app/", "mailto:team@cyvara.app"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent i = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        assertTrue(godot.signals.isEmpty());

        // zx_close=1 on the app's own https host closes the overlay instead: no intent and exactly
        // one "closed" signal.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://cyvara.app/?zx_close=1", true)));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(plugin.isOpen());
        assertEquals(List.of(List.of("closed")), godot.signals);
    }

    @Test
    public void pageEventsBecomeSignals() {
        plugin.open(PLAY);
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, PLAY);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed sub-resource (mainFrame false) must emit nothing; only the main-frame failure
        // yields load_error, which is why the expected list has just two entries.
        client.onReceivedError(web, request("https://cyvara.app/logo.png", false), error);
        client.onReceivedError(web, request(PLAY, true), error);
        assertEquals(List.of(List.of("page_loaded", PLAY), List.of("load_error", "net::ERR_NAME_NOT_RESOLVED")),
            godot.signals);
    }

    @Test
    public void closeByCallOrButtonRemovesTheOverlayOnce() {
        // close() with nothing open emits no "closed" signal.
        plugin.close();
        assertTrue(godot.signals.isEmpty());

        plugin.open(PLAY);
        WebView web = web();
        plugin.close();
        assertEquals(0, content.getChildCount());
        // Closing destroys the WebView as well as detaching it.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(plugin.isOpen());
        assertEquals(List.of(List.of("closed")), godot.signals);

        plugin.open(PLAY);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0, content.getChildCount());
        assertEquals(2, godot.signals.size());
    }

    @Test
    public void openExternalHandsTheUrlToTheSystem() {
        plugin.openExternal("https://example.org/");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent; openExternal must not let that escape, and no intent is recorded.
        shadowOf(act.getApplication()).checkActivities(true);
        plugin.openExternal("nosuchapp://x");
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void clearCookiesRemovesThem() {
        CookieManager.getInstance().setCookie("https://cyvara.app", "session=1");
        plugin.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("https://cyvara.app"));
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        // With nothing open, back returns false and is left to Godot.
        assertFalse(plugin.onMainBackPressed());
        plugin.open(PLAY);
        WebView web = web();
        // Two history entries make canGoBack true, so the first back press calls goBack once; the
        // second finds no history left and closes.
        shadowOf(web).pushEntryToHistory(PLAY);
        shadowOf(web).pushEntryToHistory("https://cyvara.app/shop");
        assertTrue(plugin.onMainBackPressed());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(plugin.isOpen());
        assertTrue(plugin.onMainBackPressed());
        assertFalse(plugin.isOpen());
        assertEquals(List.of(List.of("closed")), godot.signals);
    }

    @Test
    public void lifecycleReachesTheWebView() {
        plugin.open(PLAY);
        WebView web = web();
        plugin.onMainPause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        plugin.onMainResume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // onMainDestroy removes and destroys the overlay but, unlike close(), emits no "closed"
        // signal.
        plugin.onMainDestroy();
        assertEquals(0, content.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(godot.signals.isEmpty());
    }
}
