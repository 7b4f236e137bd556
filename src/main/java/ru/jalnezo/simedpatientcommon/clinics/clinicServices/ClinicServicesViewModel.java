/*
 * Keeps the service list, a loading flag, the last load error and the search text as LiveData,
 * plus the chosen service as a plain field, shared by the fragments of one activity.
 * StartHttpLoadingIfNotLoaded starts an AsyncServiceHTTPLoader with this object as its listener,
 * and the loader's callbacks post the results back. Each update uses postValue, which may be
 * called from any thread and reaches observers later on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

public class ClinicServicesViewModel extends ViewModel implements OnAsynchronousProcessingChangesListener {
    private MutableLiveData<List<ServiceModel>> services;
    private MutableLiveData<Boolean> isLoading;
    private MutableLiveData<String> exception;
    public ServiceModel SelectedService;
    /**
     * The ids start at 0, so a first call with clinic, doctor and branch 0 never loads.
     */
    private int medorgId = 0;
    private int doctorId;
    private int branchId;
    private MutableLiveData<String> filterText;

    public ClinicServicesViewModel() {
        Init();
    }

    /**
     * Each holder is created only when missing; the getters repeat the check, so they never return
     * null.
     */
    public void Init() {
        if (services == null) {
            services = new MutableLiveData<>();
        }
        if (isLoading == null) {
            isLoading = new MutableLiveData<>();
        }
        if (exception == null) {
            exception = new MutableLiveData<>();
        }
        if (filterText == null) {
            filterText = new MutableLiveData<>();
        }
    }

    public LiveData<List<ServiceModel>> getServices() {
        if (services == null) {
            services = new MutableLiveData<>();
        }
        return services;
    }

    public LiveData<Boolean> getIsLoading() {
        if (isLoading == null) {
            isLoading = new MutableLiveData<>();
        }
        return isLoading;
    }

    public void setFilterText(String filterText) {
        // postValue delivers later; if several posts come before delivery, observers see only the
        // last one.
        this.filterText.postValue(filterText);
    }

    public LiveData<String> getFilterText() {
        if (this.filterText == null) {
            this.filterText = new MutableLiveData<>();;
        }
        return this.filterText;
    }

    public LiveData<String> getException() {
        if (exception == null) {
            exception = new MutableLiveData<>();
        }
        return exception;
    }

    /**
     * Returns true only when a load was started. After a call with clinic 5, doctor 0, branch 1, a
     * call with branch 2 saves the new ids, loads and returns true; repeating that call returns
     * false.
     */
    public boolean StartHttpLoadingIfNotLoaded(Context context, int medorg_id, int doctor_id, int branch_id) {
        boolean res = false;
        // The ids are saved before the load runs; a failed load clears the clinic id, so the
        // next call retries it.
        if (medorg_id != medorgId || doctor_id != doctorId || branch_id != branchId) {
            medorgId = medorg_id;
            doctorId = doctor_id;
            branchId = branch_id;
            AsyncServiceHTTPLoader loader = new AsyncServiceHTTPLoader(context, this, medorg_id, doctor_id, 0, 0, branch_id);
            res = true;
            loader.execute();
        }
        return res;
    }

    @Override
    public void doInBackground() {

    }

    @Override
    public void onPreExecute() {
        isLoading.postValue(true);
        // Clearing the old error makes the fragment's error observer see an empty message, which
        // shows no toast.
        exception.postValue("");
    }

    @Override
    public void onPostExecute(Object o) {
        List<ServiceModel> list = (List<ServiceModel>) o;
        isLoading.postValue(false);
        if (list != null) {
            services.postValue(list);
        } else {
            // Resetting the clinic id makes the next call with the same ids look new, so it loads
            // again, unless the clinic id is itself 0.
            medorgId = 0;
        }
    }

    @Override
    public void onCancelled() {
        isLoading.postValue(false);
    }

    @Override
    public void onError(Exception e) {
        isLoading.postValue(false);
        // A null exception leaves the empty message posted at the start.
        if (e != null) {
            exception.postValue(e.getMessage());
        }
    }
}
