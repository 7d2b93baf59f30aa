/*
 * An activity that adds nothing to the platform Activity.
 */
package com.raltalor.purple.android.ui.splash

import android.app.Activity

class SplashActivity : Activity()
