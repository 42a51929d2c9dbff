package com.teldefen.mdinativeshelllib.models;

public interface INativeShellAppModelDelegate {
    String getUserAgentBase(NativeShellAppModel model);

    String getAppName(NativeShellAppModel model);

    String getGcmSenderId(NativeShellAppModel model);

    /** The name of the bundled raw config to load; "" for the default, "config". */
    String willLoadConfigData(NativeShellAppModel model);

    /** The name of the bundled raw static config to load; "" for the default, "static_config". */
    String willLoadStaticConfigData(NativeShellAppModel model);

    void stateChanged(NativeShellAppModel model);

    void resourcesUpdated(NativeShellAppModel model);
}
