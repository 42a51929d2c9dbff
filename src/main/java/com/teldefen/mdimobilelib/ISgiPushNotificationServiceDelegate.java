package com.teldefen.mdimobilelib;

import java.util.HashMap;

public interface ISgiPushNotificationServiceDelegate {
    String getUserAgentString(SgiPushNotificationService service);

    String getDeviceUdid(SgiPushNotificationService service);

    HashMap<String, String> getExtraParams(SgiPushNotificationService service);

    String getCookies(SgiPushNotificationService service);

    void registerDeviceSucceeded(SgiPushNotificationService service, String gcmDeviceId);

    void registerDeviceFailed(SgiPushNotificationService service, int code, String message);
}
