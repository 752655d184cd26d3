/*
 * Empty subclass of Activity that adds no behaviour of its own.
 */
package com.lanrifen.bitel.auth;

import android.app.Activity;

public class BaseActivity extends Activity {
}
