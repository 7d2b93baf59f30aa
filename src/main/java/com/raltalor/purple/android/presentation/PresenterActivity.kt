package com.raltalor.purple.android.presentation

import androidx.appcompat.app.AppCompatActivity

/**
 * Presents the issues the kiosk opens.
 */
class PresenterActivity : AppCompatActivity()
