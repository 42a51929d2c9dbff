package com.teldefen.mdimobilelib;

public interface ISgiMobileGatewayServiceDelegate {
    String getUserAgentString(SgiMobileGatewayService service);

    String getDeviceUdid();

    void getNativeShellConfigUriSucceeded(String uri);

    void getNativeShellConfigUriFailed(int code, String message);
}
