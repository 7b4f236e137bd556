package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Удаление сообщения на сервере (remove_notification)
 */
public class DeleteMessageRequest {
    /** Id сообщения на сервере */
    public int messageId;
    public String phone;
    public int medorgId;
    public String barcode;
}
