package ru.jalnezo.simedpatientcommon.core.entities.reception;

/**
 * A medical document of a reception record, a RECEPTION_DOCUMENT row (data may be null).
 */
public class ReceptionDocumentEntity {
    public int id;
    public String guid;
    public String receptionGuid;
    public String title;
    public String fileName;
    public byte[] data;
    public String hash;
    public String path;
}
