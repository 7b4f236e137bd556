package ru.jalnezo.simedpatientcommon.core.entities;

public class NotificationAppViewModel implements Comparable<NotificationAppViewModel> {
    public NotificationApp notificationData;
    public ClinicDataModel clinicData;

    @Override
    public int compareTo(NotificationAppViewModel o) {
        // Sorts newest start first, and entries without notification data go last. Example: starts
        // at 1000 and 2000 ms compare so the 2000 one comes first.
        if ((o == null || o.notificationData == null) && notificationData == null)
            return 0;

        if (o == null || o.notificationData == null)
            return -1;

        if (notificationData == null)
            return 1;

        long zncN = o.notificationData.getDatetimeStartMillis();
        long zncM = notificationData.getDatetimeStartMillis();

        if (zncM == zncN) return 0;
        if (zncM > zncN) return -1;
        return 1;
    }
}
