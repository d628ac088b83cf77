// Stand-in for Godot's SignalInfo (org.godotengine:godot): a signal's name and argument types.
package org.godotengine.godot.plugin;

public class SignalInfo {
    final String name;
    final Class<?>[] argumentTypes;

    /**
     * This stub accepts any name unchecked, whereas Godot's SignalInfo rejects an empty signal
     * name.
     */
    public SignalInfo(String name, Class<?>... argumentTypes) {
        this.name = name;
        this.argumentTypes = argumentTypes;
    }
}
