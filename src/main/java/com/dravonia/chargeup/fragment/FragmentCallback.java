package com.dravonia.chargeup.fragment;

/**
 * onFailure and onSuccess take the string resource of their message; onError takes the message.
 */
public interface FragmentCallback {

    void onFailure(int resId);

    void onSuccess(int resId);

    void onError(String info);
}
