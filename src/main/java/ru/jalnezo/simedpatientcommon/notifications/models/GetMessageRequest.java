/*
 * Request body for loading one message, which is named by its server id, for the patient given by
 * phone, clinic id and barcode.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Запрос данных одного сообщения (get_message)
 */
public class GetMessageRequest {
    /** Id сообщения на сервере */
    public int messageId;
    public String phone;
    public int medorgId;
    public String barcode;

    public GetMessageRequest(int messageId, String phone, int medorgId, String barcode) {
        this.messageId = messageId;
        this.phone = phone;
        this.medorgId = medorgId;
        this.barcode = barcode;
    }
}
