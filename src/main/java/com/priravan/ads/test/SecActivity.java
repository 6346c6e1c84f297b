package com.priravan.ads.test;

import android.app.Activity;

/**
 * The second screen FirstActivity opens: a plain, empty screen.
 */
public class SecActivity extends Activity {
}
