/*
 * Supplies the Godot side of the tests. plugins() builds each plug-in from the manifest's
 * meta-data, and findWeb() searches a view tree depth-first for the WebView. run() reads the calls
 * system property as a space-separated list of @UsedByGodot method names, each followed by its
 * argument when the method takes one, and invokes them in order on one plug-in over one Activity.
 * After every call it fakes a finished page load when a new WebView appears or its URL changes. It
 * then prints and clears the recorded signals and drains the started intents.
 */
package app.cyvara.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The start: does Godot's part under Robolectric (see README). Its name keeps it out of plain test runs. */
@RunWith(RobolectricTestRunner.class)
public class GodotStart {
    /**
     * Meta-data names starting with this mark plug-ins, and the remainder is the map key:
     * "org.godotengine.plugin.v2.CyvaraWebView" gives "CyvaraWebView".
     */
    private static final String PREFIX = "org.godotengine.plugin.v2.";

    /** The manifest's plug-ins by name, created as Godot does. */
    static Map<String, GodotPlugin> plugins(Godot godot) throws Exception {
        Map<String, GodotPlugin> plugins = new HashMap<>();
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        NodeList meta = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data");
        for (int i = 0; i < meta.getLength(); i++) {
            Element e = (Element) meta.item(i);
            String name = e.getAttribute("android:name");
            // The parser is not namespace-aware by default, so attributes are looked up by their
            // literal "android:" names; each listed class needs a public constructor taking Godot,
            // and any reflection failure propagates.
            if (name.startsWith(PREFIX)) plugins.put(name.substring(PREFIX.length()), (GodotPlugin)
                Class.forName(e.getAttribute("android:value")).getConstructor(Godot.class).newInstance(godot));
        }
        return plugins;
    }

    static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        // The instanceof test in the loop condition lets a plain View fall through to null without
        // a cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(act);
        GodotPlugin plugin = plugins(godot).get("CyvaraWebView");
        View content = act.findViewById(android.R.id.content);
        // With the property unset, the split yields one empty word, which matches no method and
        // throws below.
        String[] words = System.getProperty("calls", "").trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            Method call = null;
            for (Method m : plugin.getClass().getMethods())
                if (m.getName().equals(words[i]) && m.isAnnotationPresent(UsedByGodot.class)) call = m;
            if (call == null) throw new IllegalArgumentException("No @UsedByGodot method " + words[i]);
            Object[] args = call.getParameterCount() == 1 ? new Object[] {words[++i]} : new Object[0];
            System.out.println("> " + call.getName() + (args.length == 1 ? " " + args[0] : ""));
            WebView before = findWeb(content);
            String url = before == null ? null : shadowOf(before).getLastLoadedUrl();
            Object result = call.invoke(plugin, args);
            if (call.getReturnType() != void.class) System.out.println(result);
            WebView web = findWeb(content);
            String loading = web == null ? null : shadowOf(web).getLastLoadedUrl();
            // Opening the same URL twice on the same WebView leaves both the WebView and the URL
            // unchanged, so no second onPageFinished is faked.
            if (web != null && (web != before || !Objects.equals(url, loading))) {
                System.out.println("loading " + loading);
                shadowOf(web).getWebViewClient().onPageFinished(web, loading);
            }
            for (List<Object> s : godot.signals) System.out.println("signal " + s);
            // Clearing after each call makes every call print only its own signals.
            godot.signals.clear();
            for (Intent it; (it = shadowOf(act).getNextStartedActivity()) != null; )
                System.out.println("intent " + it.getAction() + " " + it.getDataString());
        }
    }
}
