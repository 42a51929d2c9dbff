package com.teldefen.mdimobilelib.views.revealmenu;

public interface IMdiRevealMenuDelegate {
    void buttonEngaged(MdiRevealMenu menu, String linkUri, String label);

    void nativeShellMenuOpened();

    void nativeShellMenuWillClose();

    void nativeShellMenuClosed();
}
