package com.p1splatform.core;

import android.app.Activity;

/**
 * Stand-in for the platform's activity that hosts the engine's player: a plain Activity and
 * nothing more.
 */
public class CustomActivity extends Activity {
}
