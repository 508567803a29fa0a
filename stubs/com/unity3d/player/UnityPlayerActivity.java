package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's host activity (the engine is not served). It only gives the
 * launcher activity an empty game view; the engine's C# side is played by the callers of the
 * unity3d wrappers.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's own activity shows its player view here instead.
        setContentView(new FrameLayout(this));
    }
}
