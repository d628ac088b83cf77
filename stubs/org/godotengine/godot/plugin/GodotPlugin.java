// Stand-in for Godot's GodotPlugin (org.godotengine:godot), with the members this plug-in uses.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public abstract String getPluginName();

    /**
     * This stub makes getPluginSignals abstract, so every plug-in must declare its signals;
     * Godot's own GodotPlugin returns an empty set by default.
     */
    public abstract Set<SignalInfo> getPluginSignals();

    protected Activity getActivity() { return godot.getActivity(); }

    protected void runOnUiThread(Runnable action) {
        Activity act = getActivity();
        if (act != null) act.runOnUiThread(action);
    }

    /** Hands the signal on only when getPluginSignals() declares it with these argument types. */
    protected void emitSignal(String name, Object... args) {
        for (SignalInfo s : getPluginSignals()) {
            if (!s.name.equals(name) || s.argumentTypes.length != args.length) continue;
            for (int i = 0; i < args.length; i++)
                if (!s.argumentTypes[i].isInstance(args[i]))
                    throw new IllegalArgumentException(name + ": argument " + i);
            List<Object> signal = new ArrayList<>(Arrays.asList(args));
            signal.add(0, name);
            godot.signals.add(signal);
            return;
        }
        throw new IllegalArgumentException("Undeclared signal " + name);
    }

    public boolean onMainBackPressed() { return false; }

    public void onMainPause() {}

    public void onMainResume() {}

    public void onMainDestroy() {}
}
