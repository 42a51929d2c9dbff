package com.teldefen.mdinativeshelllib;

import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

public interface INativeShellAppDelegate {
    void onNativeShellReady(NativeShellActivity activity);

    void onNativeShellResume(NativeShellActivity activity);

    void onNativeShellPause(NativeShellActivity activity);

    String getAppName(NativeShellAppModel model);

    String getGcmSenderId(NativeShellAppModel model);

    boolean shouldEnableDebugView();
}
