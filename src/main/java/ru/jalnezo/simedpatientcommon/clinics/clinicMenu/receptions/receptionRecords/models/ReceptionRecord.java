package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

/**
 * One reception record of the patient. medicalDataCount is the number of documents the clinic has
 * for it; medicalData holds those already received on this device.
 */
public class ReceptionRecord {
    public int id;
    public String internetEntryGUID;
    public String date;
    public String timeInterval;
    public String patientName;
    public String workerName;
    public String doctorName;
    public String branchName;
    public List<Service> services;
    public double cost;
    public int medicalDataCount;
    public List<ReceptionDocumentEntity> medicalData;

    public static class Service {
        public String name;
        public double count;
        public double cost;
    }

    /**
     * Date and time, e.g. "15.03.2024 10:00-10:30".
     */
    public String getDateTime() {
        return (date == null ? "" : date) + (TextUtils.isEmpty(timeInterval) ? "" : " " + timeInterval);
    }

    /**
     * The worker and, after a dash, the doctor (specialty) when there is one.
     */
    public String getWorkerAndDoctor() {
        return (workerName == null ? "" : workerName)
                + (TextUtils.isEmpty(doctorName) ? "" : " — " + doctorName);
    }

    public String getServicesNames() {
        List<String> names = new ArrayList<>();
        if (services != null)
            for (Service service : services)
                names.add(service.name);
        return TextUtils.join(", ", names);
    }
}
