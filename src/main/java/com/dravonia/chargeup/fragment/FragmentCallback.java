package com.dravonia.chargeup.fragment;

/**
 * Each callback takes a list position, except onError, which receives a message.
 */
public interface FragmentCallback {

    void onSelect(int position);

    void onRemove(int position);

    void onError(String info);
}
