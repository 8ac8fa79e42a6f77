package com.syvinor.shake.internal;

import android.content.Context;

/**
 * What the running SDK keeps: the app id, the access token, the server's address and the client
 * secret, the application context, the configuration and the report configuration, and the
 * requests Shake leaves for the host app.
 */
public final class ShakeSession {

    private static final ShakeState state = new ShakeState();
    private static volatile String appId;
    private static volatile String accessToken;
    private static volatile String serverUrl;
    private static volatile String socketUrl;
    private static volatile String clientSecret;
    private static volatile Context context;
    private static volatile ConfigStore configuration = new ConfigStore();
    private static volatile ShakeReportConfiguration reportConfiguration = new ShakeReportConfiguration();
    private static volatile boolean recordVideoRequested;
    private static volatile boolean screenshotRequested;

    private ShakeSession() {
    }

    public static ShakeState getState() {
        return state;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        ShakeSession.appId = appId;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        ShakeSession.accessToken = accessToken;
    }

    /** The server's base URL, ending in "/"; null while none is set, and reports then stay pending. */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        ShakeSession.serverUrl = serverUrl;
    }

    /** The chat socket's base URL, ending in "/"; the server's unless set. */
    public static String getSocketUrl() {
        return socketUrl != null ? socketUrl : serverUrl;
    }

    public static void setSocketUrl(String socketUrl) {
        ShakeSession.socketUrl = socketUrl;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static void setClientSecret(String clientSecret) {
        ShakeSession.clientSecret = clientSecret;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ShakeSession.context = context;
    }

    public static ConfigStore getConfiguration() {
        return configuration;
    }

    public static void setConfiguration(ConfigStore configuration) {
        ShakeSession.configuration = configuration;
    }

    public static ShakeReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public static boolean isShakeVisible() {
        return Boolean.TRUE.equals(state.getVisible().getValue());
    }

    public static void setIsShakeVisible(boolean visible) {
        state.getVisible().setValue(visible);
    }

    public static boolean isRecordVideoRequested() {
        return recordVideoRequested;
    }

    public static void setIsRecordVideoRequested(boolean requested) {
        recordVideoRequested = requested;
    }

    public static boolean isScreenshotRequested() {
        return screenshotRequested;
    }

    public static void setIsScreenshotRequested(boolean requested) {
        screenshotRequested = requested;
    }
}
