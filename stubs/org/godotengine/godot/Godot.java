// Stand-in for Godot's engine (org.godotengine:godot): it binds plug-ins to the game's Activity
// and keeps the signals that the engine would hand to GDScript.
package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Godot {
    private final Activity activity;
    /** Each signal the plug-ins emitted: its name, then its arguments. */
    public final List<List<Object>> signals = new ArrayList<>();

    public Godot(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }
}
