/*
 * Stand-in for the sign-in service's login screen (not rebuilt): an empty screen that keeps the mode it was asked for.
 */
package com.raltalor.purple.android.entitlement;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class LoginFragment extends Fragment {

    public static LoginFragment newInstance(LoginMode loginMode) {
        LoginFragment fragment = new LoginFragment();
        Bundle arguments = new Bundle();
        arguments.putString("login_mode", loginMode.name());
        fragment.setArguments(arguments);
        return fragment;
    }

    public LoginMode getLoginMode() {
        return LoginMode.valueOf(requireArguments().getString("login_mode"));
    }
}
