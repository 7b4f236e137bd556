/*
 * Pairs a notification with its clinic and orders the pairs by notification start time, newest
 * first.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class NotificationAppViewModel implements Comparable<NotificationAppViewModel> {
    public NotificationApp notificationData;
    public ClinicDataModel clinicData;

    @Override
    public int compareTo(NotificationAppViewModel o) {
        // Missing notification data sorts last. Otherwise a start of 2000 ms against 1000 ms
        // returns -1, which places the later one first.
        if ((o == null || o.notificationData == null) && notificationData == null)
            return 0;

        if (o == null || o.notificationData == null)
            return -1;

        if (notificationData == null)
            return 1;

        long otherStart = o.notificationData.getDatetimeStartMillis();
        long thisStart = notificationData.getDatetimeStartMillis();

        if (thisStart == otherStart) return 0;
        if (thisStart > otherStart) return -1;
        return 1;
    }
}
