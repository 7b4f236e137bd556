/*
 * Holds the doctor list of a clinic or branch for the UI and serves as listener for both doctor
 * loaders, turning their callbacks into LiveData for the loading flag, the error text and the
 * sorted list. Each StartHttpLoadingIfNotLoaded overload starts AsyncDoctorsHTTPLoader or
 * AsyncBranchDoctorsHTTPLoader with this object as listener. Some callbacks arrive on the loader's
 * worker thread, so every update goes through postValue. SelectedDoctor is a plain public field,
 * which ClinicServiceFragment reads to show the chosen doctor's name.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;

public class ClinicDoctorsViewModel extends ViewModel implements OnAsynchronousProcessingChangesListener
{
    private MutableLiveData<List<DoctorModel>> doctors;

    private MutableLiveData<Boolean> isLoading;
    private MutableLiveData<String> exception;
    public DoctorModel SelectedDoctor;
    private MutableLiveData<String> filterText;

    public ClinicDoctorsViewModel()
    {
        Init();
    }

    /**
     * Creates each LiveData only when it is absent. The getters repeat the same lazy check, so
     * observers keep getting the instance made here.
     */
    public void Init()
    {
        if (doctors == null)
            doctors = new MutableLiveData<List<DoctorModel>>();
        if (isLoading == null)
            isLoading = new MutableLiveData<Boolean>();
        if (exception == null)
            exception = new MutableLiveData<String>();
        if (filterText == null)
            filterText = new MutableLiveData<String>();
    }

    public void setFilterText(String text)
    {
        filterText.postValue(text);
    }

    public LiveData<String> getFilterText()
    {
        if (filterText == null)
            filterText = new MutableLiveData<String>();
        return filterText;
    }

    public LiveData<List<DoctorModel>> getDoctors()
    {
        if (doctors == null)
            doctors = new MutableLiveData<List<DoctorModel>>();

        return doctors;
    }
    public LiveData<Boolean> getIsLoading()
    {
        if (isLoading==null) isLoading = new MutableLiveData<Boolean>();
        return isLoading;
    }
    public LiveData<String> getException()
    {
        if (exception==null) exception = new MutableLiveData<String>();
        return exception;
    }

    public int getMedorgId()
    {
        return medorgId;
    }
    private int medorgId = 0;

    /**
     * Загружает врачей медицинской организации
     * @param context - контекст приложения
     * @param medorganizationId - идентификатор медицинской организации
     * @param receptionKind  - тип приема
     */
    public boolean StartHttpLoadingIfNotLoaded(Context context, int medorganizationId, int receptionKind)
    {
        // Starts a new load on every call, whatever was loaded before, and returns true. medorgId
        // is overwritten at once, before any response arrives.
        this.medorgId = medorganizationId;
        AsyncDoctorsHTTPLoader loader = new AsyncDoctorsHTTPLoader(context, this, medorganizationId, receptionKind);
        loader.execute();
        return true;
    }


    /**
     * Загружает врачей филиала медицинской организации
     * @param context - контекст приложения
     * @param medorganizationId - идентификатор медицинской организации
     * @param branchId - идентификатор филиала (подразделения)
     * @param receptionKind - тип приема
     */
    public boolean StartHttpLoadingIfNotLoaded(Context context, int medorganizationId, int branchId, int receptionKind)
    {
        this.medorgId = medorganizationId;
        AsyncBranchDoctorsHTTPLoader loader = new AsyncBranchDoctorsHTTPLoader(context, this, medorganizationId, branchId, receptionKind);
        loader.execute();
        return true;
    }

    @Override
    public void onPreExecute()
    {
        isLoading.postValue(true);
        exception.postValue("");
    }

    @Override
    public void onPostExecute(Object result)
    {
        // The unchecked cast holds because both doctor loaders deliver List<DoctorModel>. A failed
        // load delivers null, which skips sorting and posting and leaves the previous list in
        // doctors.
        List<DoctorModel> loadedDoctors = (List<DoctorModel>) result;

        // String.compareTo orders by character code, so the sort is case-sensitive: "B…" sorts
        // before "a…".
        if (loadedDoctors!=null) Collections.sort(loadedDoctors, new Comparator<DoctorModel>()
        {
            @Override
            public int compare(DoctorModel doctorModel, DoctorModel t1)
            {
                return doctorModel.name.compareTo(t1.name);
            }
        });

        this.isLoading.postValue(false);
        if (loadedDoctors!=null) doctors.postValue(loadedDoctors);
    }

    @Override
    public void onCancelled()
    {
        isLoading.postValue(false);
    }

    @Override
    public void onError(Exception e)
    {
        
        // Called from the loader's worker thread. It clears the loading flag and posts the
        // message, and then onPostExecute with a null result posts false once more.
        isLoading.postValue(false);
        if (e != null)
        {
            exception.postValue(e.getMessage());
        }
    }

    @Override
    public void doInBackground()
    {
    }
}
