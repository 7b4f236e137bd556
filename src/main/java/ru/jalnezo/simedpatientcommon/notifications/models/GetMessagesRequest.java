package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Тело запроса сообщений пользователя (get_messages)
 */
public class GetMessagesRequest {
    /** Только непрочитанные */
    public boolean onlyNew;
    /** 0 - сообщения любого типа */
    public int messageType;
    public String phone;
    public int medorgId;
    public String barcode;
}
