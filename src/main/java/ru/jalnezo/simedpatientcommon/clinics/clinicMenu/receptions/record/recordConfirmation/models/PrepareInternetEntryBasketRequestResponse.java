package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.ReceptionRecordHTTPRequest;

/**
 * The priced services (cost per line) and their total.
 */
public class PrepareInternetEntryBasketRequestResponse {
    public double sum;
    public List<ReceptionRecordHTTPRequest.InternetRecordService> services;
}
