package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import java.util.List;

/**
 * Asks for the workers who perform all of these services (0 in an id: any).
 */
public class GetAllMedicForServiceRequest {
    public int medorgId;
    public int doctId;
    public int branchId;
    public int receptionKind;
    public List<Integer> services;
}
