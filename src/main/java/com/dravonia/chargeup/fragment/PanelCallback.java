package com.dravonia.chargeup.fragment;

import java.util.List;

/**
 * Callbacks the record list presenter uses to show items and errors, remove a deleted row and
 * swap the list for the add panel.
 */
public interface PanelCallback {
    public void showItems(List<Object> items, boolean summary);

    public void showDeleteError(String msg);

    public void showLoadError(String msg);

    public void hide();

    public void removeItem(int position);

    void showAddPanel();
}
