package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;

import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;

/**
 * The clinic of this app and the clinics stored on the device.
 */
public class ClinicDataManager {

    private static ClinicDataManager instance;
    private Context mContext;

    private ClinicDataManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ClinicDataManager getInstance(Context context) {
        if (instance == null)
            instance = new ClinicDataManager(context);
        else
            instance.mContext = context.getApplicationContext();
        return instance;
    }

    /**
     * The clinic_identificator resource.
     */
    public int getApplicationClinicId() {
        return DataPathDefault.clinicIdLoadFromXml(mContext);
    }

    /**
     * The stored clinic with this id, or null.
     */
    public ClinicDataModel getLocalClinic(int clinicId) {
        return new DBHelper(mContext).ReadClinic(clinicId);
    }

    /**
     * The stored clinic at this position, or null.
     */
    public ClinicDataModel getLocalClinicNum(int index) {
        List<ClinicDataModel> clinics = new DBHelper(mContext).ReadClinics();
        return index >= 0 && index < clinics.size() ? clinics.get(index) : null;
    }
}
