package com.raltalor.purple.android.presentation

class PresenterContext(val component: PresenterComponent)
