package com.zaltero.wqzsClient;

import android.app.Activity;

// SHELL: compile-only; the app issue fills it.
public class MainActivity extends Activity {
}
