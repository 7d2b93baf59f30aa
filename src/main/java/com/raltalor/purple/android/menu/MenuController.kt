package com.raltalor.purple.android.menu

/**
 * The presenter's menu.
 */
class MenuController
