/*
 * Holds one clinic branch: the stored row fields plus data filled in later, such as clinic name,
 * authorization, logo, description, coordinates, email and working hours. IsEquals compares the
 * stored and descriptive fields. SetLogo fills the logo from Base64 text or from a bitmap, falling
 * back to a bundled image. getBranchForPoint finds a branch by its exact coordinates.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

/***
 * Модель, обобщающая данные о филиале клиники и хранящая данные из стандартной таблицы
 */
public class BranchDataModel {
    //Данные из стандартной таблицы
    public int branchId;
    public int medorgId;
    public String name;
    public String town;
    public String address;
    public String phone;

    //Данные, которые нужно считать и заполнить дополнительно
    public String clinicName;
    public boolean isAuthorized;
    public Bitmap clinicLogo;
    public String description;
    /***
     * Широта
     */
    public double latitude;
    /***
     * Долгота
     */
    public double longitude;

    /***
     * Email для связи со сотрудниками клиники
     */
    public String email;
    /***
     * Режим работы
     */
    public String working_period;

    /**
     * Compares the branch and medorg ids, the text fields through StringHelper.Equals, and both
     * coordinates with exact ==. clinicName, isAuthorized and clinicLogo are not compared. The
     * argument must be non-null.
     */
    public boolean IsEquals(BranchDataModel branch) {
        if (branchId != branch.branchId) return false;
        if (medorgId != branch.medorgId) return false;
        if (!StringHelper.Equals(name, branch.name)) return false;
        if (!StringHelper.Equals(town, branch.town)) return false;
        if (!StringHelper.Equals(address, branch.address)) return false;
        if (!StringHelper.Equals(phone, branch.phone)) return false;
        if (!StringHelper.Equals(description, branch.description)) return false;
        if (!StringHelper.Equals(email, branch.email)) return false;
        if (!StringHelper.Equals(working_period, branch.working_period)) return false;
        if (!(latitude == branch.latitude && longitude == branch.longitude)) return false;
        return true;
    }

    public void SetLogo(Context context, String picture) {
        // Null or whitespace-only text falls back to the bundled clinics drawable.
        if (StringHelper.IsNullOrWhiteSpace(picture))
            clinicLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.clinics);
        else {
            // Data-URI text such as "data:image/png;base64,AAAA" keeps only what follows the first
            // comma, "AAAA", which may be empty. Text without a comma is used whole.
            String clearBase64Bitmap = picture.contains(",") ? picture.split(",", -1)[1] : picture;
            // Base64.decode throws IllegalArgumentException on malformed input.
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, including an
            // empty array, so clinicLogo may end up null.
            byte[] decodedString = Base64.decode(clearBase64Bitmap, Base64.DEFAULT);
            this.clinicLogo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
    }

    public void SetLogo(Context context, Bitmap picture) {
        // A null bitmap falls back to the same bundled drawable as the text overload; otherwise
        // the given bitmap is kept as the logo.
        if (picture == null)
            this.clinicLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.clinics);
        else
            this.clinicLogo = picture;
    }

    /**
     * Returns the first branch whose latitude and longitude both equal the arguments exactly, so
     * 55.75 does not match 55.7500001. When nothing matches, it throws a RuntimeException that
     * names the point.
     */
    public static BranchDataModel getBranchForPoint(ArrayList<BranchDataModel> filials, double latitude, double longitude)
    {
        for (BranchDataModel i : filials)
        {
            if (i.latitude == latitude && i.longitude == longitude)
                return i;
        }
        throw new RuntimeException("BranchDataModel not found. latitude-" + latitude + " longitude " + longitude);
    }

    @Override
    public String toString() {
        // Coordinates are not part of this text.
        return "BranchDataModel{" +
                "branchId=" + branchId +
                ", medorgId=" + medorgId +
                ", name=" + name +
                ", town=" + town +
                ", address=" + address +
                ", phone=" + phone +
                ", clinicName=" + clinicName +
                ", isAuthorized=" + isAuthorized +
                ", clinicLogo=" + clinicLogo +
                ", description=" + description +
                ", email=" + email +
                ", working_period=" + working_period +
                '}';
    }
}
