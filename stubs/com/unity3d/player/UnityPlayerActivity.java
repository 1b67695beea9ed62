// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity that would host the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
