package ru.jalnezo.simedpatientcommon.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What a push or a launch extra points at: ApplicationTargetViewType's codes and the document
 * sent for review.
 */
public enum ApplicationNotificationType {
    unknown(0),
    reception_record(1),
    SiMedMobileProblem(2),
    emr_documents(3),
    DocumentForReview(4),
    notification(100),
    Action(101);

    private final int typeCode;
    private static final Map<Integer, ApplicationNotificationType> map = new HashMap<>();

    static {
        for (ApplicationNotificationType type : ApplicationNotificationType.values()) {
            map.put(type.typeCode, type);
        }
    }

    ApplicationNotificationType(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Unlisted codes give null.
     */
    public static ApplicationNotificationType getValue(int typeCode) {
        return map.get(typeCode);
    }

    /**
     * Throws NumberFormatException for null or non-numeric text.
     */
    public static ApplicationNotificationType getValue(String typeCode) {
        return map.get(Integer.parseInt(typeCode));
    }

    public int getTypeCode() {
        return typeCode;
    }
}
