package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection.DateTimeSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.RecordConfirmationFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceSelection.ServiceSelectionFragment;

/**
 * The record chain: doctor (specialty) -> services -> date and time (with the worker when none is
 * chosen) -> confirmation with the basket and payment.
 */
public class ReceptionFragments {

    /**
     * The first step whose choice is still empty.
     */
    public static Fragment getReceptionFragment(ReceptionRecordViewModel vm) {
        if (vm.getDoctorId().getValue() <= 0)
            return DoctorSelectionFragment.newInstance(vm.getMedorganizationId().getValue());
        if (vm.getSelectedServices().getValue().isEmpty() && !vm.getNoServicesFlag())
            return new ServiceSelectionFragment();
        if (vm.getSelectedReceptionDate().getValue().isEmpty() || vm.getSelectedTimeList().getValue().isEmpty())
            return new DateTimeSelectionFragment();
        return new RecordConfirmationFragment();
    }
}
