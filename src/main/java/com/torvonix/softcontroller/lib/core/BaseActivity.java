package com.torvonix.softcontroller.lib.core;

import android.app.Activity;

/**
 * Common base of the library's screens. GamepadActivity uses only what Activity itself offers.
 */
public class BaseActivity extends Activity {
}
