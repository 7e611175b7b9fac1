/*
 * Declares native methods, implemented outside Java, for polling controller data and for Wi-Fi
 * traffic: air mouse, accelerometer, touchpad, gamepad and gesture packets, keep-alives, mode
 * changes and connect or disconnect requests. Most take a ctrl value first and return an int. This
 * class loads no library itself, so the native library must already be loaded before any call.
 */
package com.torvonix.softcontroller.lib.core;

public class JniHandler {
    public native int startSoftControllerDataPollJni();
    public native int wifiSendAirMousePacketJni(int ctrl, int dx, int dy);
    public native int wifiSendAirMouseButtonPacketJni(int ctrl, int left, int right);
    public native int wifiCreateSoftControllerClientSocketJni();
    public native void wifiCloseSoftControllerClientSocketJni();
    public native void resetIsCurrentAppChangedJni();
    /**
     * Takes a caller-supplied int array that the native code can read or write.
     */
    public native int checkAppSupportChangedJni(int button[]);
    public native int wifiSendAccelPacketJni(int ctrl, float x, float y, float z);
    public native int wifiSendTouchpadPacketJni(int ctrl, int dx, int dy);
    public native int wifiSendTouchpadButtonPacketJni(int ctrl, int left, int right);
    public native int wifiSendGamepadPacketJni(int ctrl, int buttons, int axis);
    public native int wifiSendConnectRequestJni(int ctrl);
    public native int wifiSendDisconnectRequestJni(int ctrl);
    public native int wifiGetSoftControllerServerIPAddrJni();
    public native int wifiGetConnectedKeepAliveCountJni();
    public native int wifiSendKeepAliveJni(int ctrl);
    public native int wifiSendGestureMotionPacketJni(int ctrl, int gesture);
    public native int wifiSendSetModeRequestJni(int ctrl, int mode);
}
