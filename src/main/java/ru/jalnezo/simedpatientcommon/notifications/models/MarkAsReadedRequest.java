/*
 * Request body that marks one server message as read. The message is named by its server id, and
 * the patient by phone, clinic id and barcode.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Отметка сообщения прочитанным (mark_message_as_readed)
 */
public class MarkAsReadedRequest {
    /** Id сообщения на сервере */
    public int messageId;
    public String phone;
    public int medorgId;
    public String barcode;

    public MarkAsReadedRequest(int messageId, String phone, int medorgId, String barcode) {
        this.messageId = messageId;
        this.phone = phone;
        this.medorgId = medorgId;
        this.barcode = barcode;
    }
}
