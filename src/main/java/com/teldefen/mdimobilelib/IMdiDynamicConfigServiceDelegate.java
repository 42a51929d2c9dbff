package com.teldefen.mdimobilelib;

public interface IMdiDynamicConfigServiceDelegate {
    String getUserAgentString(MdiDynamicConfigService service);

    void configUpdateInitiated();

    void configUpdateFailed();

    void configDataUpdated();
}
