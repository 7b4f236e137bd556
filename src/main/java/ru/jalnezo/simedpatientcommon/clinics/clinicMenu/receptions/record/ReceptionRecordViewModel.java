/*
 * Holds the state of one booking as LiveData and plain fields, so each step of the record chain
 * reads what the earlier steps chose. setPredefinedValues first wipes everything through init,
 * then seeds the four ids and the reception kind from the starting screen, so a new booking never
 * inherits an old doctor, service, date or time. The steps then change single values through the
 * setters, and the confirmation step reads them all back to build the record and the order. Every
 * setter uses LiveData.setValue, so it must be called on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

/**
 * The state of one booking, shared by the steps of the record chain (activity scope). The ids are
 * never null: 0 (or -1 for a doctor reset on back) means "not chosen".
 */
public class ReceptionRecordViewModel extends ViewModel {

    /**
     * What the screen that starts the booking already knows.
     */
    public static class PredefinedValues {
        public int medorgId;
        public int branchId;
        public int doctorId;
        /**
         * A positive value makes the date step skip the worker list and load this worker's free
         * days at once.
         */
        public int workerId;
        /**
         * Copied into receptionKind by setPredefinedValues and passed to every loader of the
         * chain.
         */
        public int reception_kind;
        /**
         * Doctor ids of the predefined worker; the doctor step offers only these, or every doctor
         * when the list is empty.
         */
        public List<Integer> workerDoctors = new ArrayList<>();
        public List<Integer> services = new ArrayList<>();
    }

    /**
     * Null until setPredefinedValues runs; the steps read null as "nothing predefined".
     */
    private PredefinedValues predefinedValues;
    private int receptionKind;
    private boolean noServicesFlag;
    /**
     * Starts at 0, the "not chosen" value, so the steps can unbox the ids without a null check.
     */
    private final MutableLiveData<Integer> medorgId = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> branchId = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> doctorId = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> workerId = new MutableLiveData<>(0);
    private final MutableLiveData<WorkersHTTPLoader.WORKER> selectedWorker = new MutableLiveData<>();
    private final MutableLiveData<DoctorModel> selectedDoctor = new MutableLiveData<>();
    /**
     * Starts empty rather than null, because the date and confirmation steps iterate it and call
     * isEmpty on it unchecked.
     */
    private final MutableLiveData<List<ServiceModel>> selectedServices = new MutableLiveData<>(new ArrayList<>());
    /**
     * The confirmation step splits this on "-" and shows "-" unless it gets three parts, so ""
     * displays as "-".
     */
    private final MutableLiveData<String> selectedReceptionDate = new MutableLiveData<>("");
    /**
     * The confirmation step reads element 0, so a time must be stored before that step opens.
     */
    private final MutableLiveData<List<String>> selectedTimeList = new MutableLiveData<>(new ArrayList<>());

    /**
     * Forgets the whole booking.
     */
    public void init() {
        predefinedValues = null;
        receptionKind = 0;
        noServicesFlag = false;
        medorgId.setValue(0);
        branchId.setValue(0);
        doctorId.setValue(0);
        workerId.setValue(0);
        selectedWorker.setValue(null);
        selectedDoctor.setValue(null);
        // Fresh lists, so observers never hold the previous booking's list instance.
        selectedServices.setValue(new ArrayList<>());
        selectedReceptionDate.setValue("");
        selectedTimeList.setValue(new ArrayList<>());
    }

    /**
     * Starts a new booking from these values: the earlier choices are forgotten.
     */
    public void setPredefinedValues(PredefinedValues values) {
        // init runs first so the earlier booking's worker, doctor, services, date and times are
        // cleared; it also nulls predefinedValues, which is set again just below.
        init();
        predefinedValues = values;
        // Copying the ids into LiveData lets the steps read them through one getter, whether they
        // were predefined or chosen later.
        medorgId.setValue(values.medorgId);
        branchId.setValue(values.branchId);
        doctorId.setValue(values.doctorId);
        workerId.setValue(values.workerId);
        receptionKind = values.reception_kind;
    }

    public PredefinedValues getPredefinedValues() {
        return predefinedValues;
    }

    public LiveData<Integer> getMedorganizationId() {
        return medorgId;
    }

    public LiveData<Integer> getBranchId() {
        return branchId;
    }

    public void setBranchId(int id) {
        // Called by the doctor step after a branch is settled, and by the date step when the
        // chosen free day names a branch.
        branchId.setValue(id);
    }

    public LiveData<Integer> getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(int id) {
        doctorId.setValue(id);
    }

    public LiveData<Integer> getWorkerId() {
        return workerId;
    }

    public void setWorkerId(int id) {
        workerId.setValue(id);
    }

    public int getReceptionKind() {
        return receptionKind;
    }

    public LiveData<WorkersHTTPLoader.WORKER> getSelectedWorker() {
        return selectedWorker;
    }

    public void setSelectedWorker(WorkersHTTPLoader.WORKER worker) {
        selectedWorker.setValue(worker);
    }

    public LiveData<DoctorModel> getSelectedDoctor() {
        return selectedDoctor;
    }

    public void setSelectedDoctor(DoctorModel doctor) {
        selectedDoctor.setValue(doctor);
    }

    public LiveData<List<ServiceModel>> getSelectedServices() {
        return selectedServices;
    }

    /**
     * Stored as given; the confirmation step numbers the services in this order.
     */
    public void setSelectedServices(List<ServiceModel> services) {
        selectedServices.setValue(services);
    }

    public boolean getNoServicesFlag() {
        return noServicesFlag;
    }

    public void setNoServicesFlag(boolean flag) {
        noServicesFlag = flag;
    }

    /**
     * yyyy-MM-dd, or "" while no day is chosen.
     */
    public LiveData<String> getSelectedReceptionDate() {
        return selectedReceptionDate;
    }

    public void setSelectedReceptionDate(String date) {
        selectedReceptionDate.setValue(date);
    }

    /**
     * The chosen times (HH:mm) of that day.
     */
    public LiveData<List<String>> getSelectedTimeList() {
        return selectedTimeList;
    }

    public void setSelectedTimeList(List<String> times) {
        selectedTimeList.setValue(times);
    }
}
