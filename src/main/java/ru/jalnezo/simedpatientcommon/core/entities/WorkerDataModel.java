package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

/**
 * A worker (doctor) of the clinic, as the worker list of the server sends it.
 */
public class WorkerDataModel {
    public int workerId;
    public int medorgId;
    public List<Integer> branchIDs;
    /** Specialties of the worker. */
    public List<DoctorModel> doctors;
    public String surname;
    public String name;
    public String patronymic;
    public String specialization;
    public String qualification;
    public String description;
    /** Services, one a line. */
    public String services;
    public String workWith;
    /** Base64 picture, may be empty. */
    public String photo;
    /** Nearest free day as shown (dd.MM.yyyy); not sent by the server. */
    private String freeDay;

    public String GetFIO() {
        StringBuilder fio = new StringBuilder();
        for (String part : new String[]{surname, name, patronymic})
            if (part != null && !part.trim().isEmpty())
                fio.append(fio.length() > 0 ? " " : "").append(part.trim());
        return fio.toString();
    }

    /**
     * The worker's photo or null when there is none; a small copy unless fullSize.
     */
    public Bitmap GetLogoNotDefault(Context context, boolean fullSize) {
        Bitmap logo = ImageHelper.Base64ToBitmap(photo);
        if (logo == null || fullSize || logo.getWidth() <= 160)
            return logo;
        return Bitmap.createScaledBitmap(logo, 160, logo.getHeight() * 160 / logo.getWidth(), true);
    }

    /**
     * The photo, or the no-photo picture when the photo is empty or no image.
     */
    public static Bitmap GetLogo(Context context, boolean fullSize, String photo) {
        WorkerDataModel w = new WorkerDataModel();
        w.photo = photo;
        Bitmap logo = w.GetLogoNotDefault(context, fullSize);
        return logo != null ? logo : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_photo);
    }

    public String getFreeDay() {
        return freeDay;
    }

    public void setFreeDay(String freeDay) {
        this.freeDay = freeDay;
    }

    /** The server's answer to the worker list request. */
    public static class WorkerListModel {
        public List<WorkerDataModel> workers;
    }
}
