package com.dravonia.chargeup.fragment;

import java.util.List;

/**
 * Callbacks a panel uses to push items, messages, hints and tab changes to its host.
 */
public interface PanelCallback {
    public void showItems(List<Object> items, boolean switchToMark);

    public void showMessage(String msg);

    public void showHint(String hint);

    public void hide();

    public void selectTab(int tabIndex);

    void reset();
}
