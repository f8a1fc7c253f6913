/*
 * Stand-in for the Godot engine's GodotPlugin, the base of an Android plugin: it gives the plugin
 * the game's Activity and delivers the signals it declares through its Godot instance.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public abstract List<String> getPluginMethods();

    public abstract Set<SignalInfo> getPluginSignals();

    /** Delivers a declared signal; an undeclared name or arguments of other types are refused. */
    protected void emitSignal(String signalName, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) {
                continue;
            }
            Class<?>[] types = signal.getParamTypes();
            if (args.length != types.length) {
                throw new IllegalArgumentException("Signal " + signalName + " takes " + types.length + " arguments");
            }
            for (int i = 0; i < types.length; i++) {
                if (!types[i].isInstance(args[i])) {
                    throw new IllegalArgumentException("Argument " + i + " of " + signalName + " is not a " + types[i].getSimpleName());
                }
            }
            godot.emitSignal(getPluginName(), signalName, args);
            return;
        }
        throw new IllegalArgumentException("Signal " + signalName + " is not declared by " + getPluginName());
    }

    /** Called when the game's main Activity is destroyed. */
    public void onMainDestroy() {
    }
}
