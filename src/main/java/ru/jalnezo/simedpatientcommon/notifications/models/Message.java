package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Сообщение сервера клиники
 */
public class Message {
    public int id;
    public String message;
    public String title;
    public String creationDate;
    public String expiryDate;
    /** 1 - уведомление, иначе рассылка */
    public int type;
    public boolean readed;
    public boolean imageExists;
    public int objectType;
    public String objectId;
    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;
    /** base64, только в ответе get_message */
    public String image;
}
