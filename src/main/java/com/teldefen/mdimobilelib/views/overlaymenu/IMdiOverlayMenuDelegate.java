package com.teldefen.mdimobilelib.views.overlaymenu;

public interface IMdiOverlayMenuDelegate {
    void buttonEngaged(MdiOverlayMenu menu, String linkUri);

    void debugEngaged(MdiOverlayMenu menu);

    void menuWillShow(MdiOverlayMenu menu);

    void menuDidShow(MdiOverlayMenu menu);

    void menuWillHide(MdiOverlayMenu menu);

    void menuDidHide(MdiOverlayMenu menu);
}
