package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.ReceptionRecordHTTPRequest;

/**
 * The services of a record to be priced by the clinic.
 */
public class PrepareInternetEntryBasketRequest {
    public int medorgId;
    public List<ReceptionRecordHTTPRequest.InternetRecordService> services;
}
