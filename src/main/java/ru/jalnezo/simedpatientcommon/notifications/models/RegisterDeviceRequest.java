/*
 * Request body that registers a device token for push notifications under an app name, clinic,
 * barcode and phone; toString lists all five fields as name-value pairs.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Регистрация устройства для push-уведомлений (register_device)
 */
public class RegisterDeviceRequest {
    public String appName;
    public int medorgId;
    public String barcode;
    public String phone;
    public String token;

    @Override
    public String toString() {
        return "appName: " + appName + "; medorgId: " + medorgId + "; barcode: " + barcode
                + "; phone: " + phone + "; token: " + token;
    }
}
