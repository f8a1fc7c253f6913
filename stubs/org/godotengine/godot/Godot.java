/*
 * Stand-in for the Godot engine's Godot class, which can't run here: the engine is native code. It
 * holds the Activity the game runs in and hands the signals that its plugins emit on to one
 * listener, set by whoever does the engine's part (the example, a test).
 */
package org.godotengine.godot;

import android.app.Activity;

public class Godot {

    /** Receives each signal a plugin emits, as a script connected to it would. */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private final Activity activity;
    private volatile SignalListener signalListener;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void emitSignal(String pluginName, String signalName, Object[] args) {
        SignalListener listener = signalListener;
        if (listener != null) {
            listener.onSignal(pluginName, signalName, args);
        }
    }
}
