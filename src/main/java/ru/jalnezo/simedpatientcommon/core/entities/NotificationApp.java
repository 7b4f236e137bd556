/*
 * Holds one notification for a clinic: its texts, start and end dates as strings, display and push
 * flags, type, a Base64 image, and the linked object and record fields. The start date is parsed
 * to milliseconds on demand for ordering. The image text is turned into a bitmap only when it is
 * asked for.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

public class NotificationApp {
    public int clinicId;
    public int notificationId;
    public String title;
    public String content;
    public String dateStart;
    public String dateEnd;
    public boolean isShown;
    public boolean isNeedPush;
    public NotificationType type;
    public String memorandumValue;
    public int remoteMessageId;
    public String userBarcode;
    public String image;
    public boolean isImageExist;

    public int objectType;
    public String objectId;
    public int recordObjectType;
    public boolean allowRecord;
    public int recordObjectID;

    public NotificationApp() {
    }

    /**
     * Sets every field except userBarcode, image and isImageExist, which keep their defaults of
     * null, null and false.
     */
    public NotificationApp(int clinicId, int notificationId, String title, String content, String dateStart,
                           String dateEnd, boolean isShown, boolean isNeedPush, NotificationType type,
                           String memorandumValue, int remoteMessageId, int objectType, String objectId, boolean allowRecord, int recordObjectType, int recordObjectID) {
        this.clinicId = clinicId;
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.isShown = isShown;
        this.isNeedPush = isNeedPush;
        this.type = type;
        this.memorandumValue = memorandumValue;
        this.remoteMessageId = remoteMessageId;
        this.objectId = objectId;
        this.objectType = objectType;
        this.allowRecord = allowRecord;
        this.recordObjectType = recordObjectType;
        this.recordObjectID = recordObjectID;
    }

    /**
     * Parses dateStart with a new DateTimeHelper on each call, so sorting many items pays the
     * parse cost on every comparison.
     */
    public long getDatetimeStartMillis() {
        DateTimeHelper dateTimeStart = new DateTimeHelper();
        dateTimeStart.Parce(dateStart);
        return dateTimeStart.getTimeInMillis();
    }

    @Override
    public String toString() {
        // Leaves out the image, barcode and record fields.
        return "NotificationId: " + notificationId +
                "; MedorganizationID: " + clinicId +
                "; TitleId: " + title +
                "; Content: " + content +
                "; DateStart: " + dateStart +
                "; DateEnd: " + dateEnd +
                "; IsShown: " + isShown +
                "; IsNeedPush: " + isNeedPush +
                "; Type: " + type +
                "; RemoteId: " + remoteMessageId +
                "; MemorandumValue: " + memorandumValue +
                ". ObjectType: " + objectType +
                ". ObjectId: " + objectId +
                ". ";
    }

    public Bitmap getImage() {
        // TextUtils.isEmpty treats null and "" alike, so both return null without decoding.
        if (TextUtils.isEmpty(image))
            return null;
        else
            return ImageHelper.Base64ToBitmap(image);
    }
}
