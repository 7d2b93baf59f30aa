package com.raltalor.purple.android.kiosk

interface KioskNavigator
