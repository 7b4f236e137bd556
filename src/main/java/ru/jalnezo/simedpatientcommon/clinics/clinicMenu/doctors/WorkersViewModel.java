/*
 * Loads the workers of one clinic branch and exposes them, with the distinct doctors drawn from
 * them, as LiveData for a screen and an optional IDoctorsView. Callers set the clinic and branch
 * ids, then start a load through the worker manager of ApplicationDataManager, passing this object
 * as the listener. The manager reports back through onPreExecute, onPostExecute, onCancelled or
 * onError, which update the loading flag, the error, the lists and the view. The needUpdate flag,
 * shared by the id setters, the load starters and onPostExecute, decides whether a conditional
 * load runs.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

public class WorkersViewModel extends ViewModel implements OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> {
    private IDoctorsView view;
    private MutableLiveData<List<WorkerDataModel>> workers;
    private MutableLiveData<Exception> exception;
    private MutableLiveData<Boolean> isLoading;
    private MutableLiveData<WorkerDataModel> selectedWorker;
    private MutableLiveData<Integer> selectedDoctorIndex;
    private MutableLiveData<List<DoctorModel>> doctors;
    /**
     * predefinedDoctorId is only stored and returned here, while clinicId and branchId are passed
     * to every load.
     */
    private int clinicId, branchId, predefinedDoctorId;
    /**
     * Starts true so the first conditional load always runs, and it is cleared only after a
     * successful load, so a cancelled or failed load is retried on the next conditional call.
     */
    private boolean needUpdate = true;

    public int getPredefinedDoctorId() {
        return predefinedDoctorId;
    }

    public void setPredefinedDoctorId(int predefinedDoctorId) {
        this.predefinedDoctorId = predefinedDoctorId;
    }

    public WorkersViewModel(){
        Init();
    }
    /**
     * Creates only the LiveData that are missing, but resets the selected doctor index to 0 on
     * every call, posted so it arrives later on the main thread.
     */
    public void Init(){
        if(workers ==null)
            workers =new MutableLiveData<>();
        if(isLoading==null){
            isLoading=new MutableLiveData<>();
            isLoading.postValue(false);
        }
        if(exception==null)
            exception=new MutableLiveData<>();
        if(selectedWorker==null)
            selectedWorker=new MutableLiveData<>();
        if(doctors==null)
            doctors =new MutableLiveData<>();
        if(selectedDoctorIndex==null)
            selectedDoctorIndex=new MutableLiveData<>();
        selectedDoctorIndex.postValue(0);
    }
    /**
     * Only a different id marks the data stale, so calling setClinicId(5) twice leads to one
     * reload, not two.
     */
    public void setClinicId(int clinicId) {
        if(this.clinicId!=clinicId) {
            this.clinicId = clinicId;
            needUpdate=true;
        }
    }

    public void setBranchId(int branchId) {
        if(this.branchId!=branchId) {
            this.branchId = branchId;
            needUpdate=true;
        }
    }
    /**
     * Uses postValue, so it may be called from any thread and observers see the list later.
     */
    public void setWorkers(List<WorkerDataModel> workers){
        this.workers.postValue(workers);
    }
    public void setView(IDoctorsView view){this.view=view;}
    /**
     * Each getter creates its LiveData on demand, so observers never get null even before Init has
     * run.
     */
    public LiveData<Boolean> getIsLoading() {
        if(isLoading==null)
            isLoading=new MutableLiveData<>();
        return isLoading;
    }
    public LiveData<Integer> getSelectedDoctorIndex() {
        if(selectedDoctorIndex==null)
            selectedDoctorIndex=new MutableLiveData<>();
        return selectedDoctorIndex;
    }
    public LiveData<Exception> getException() {
        if(exception==null)
            exception=new MutableLiveData<>();
        return exception;
    }
    public LiveData<List<WorkerDataModel>> getWorkers() {
        if(workers ==null)
            workers =new MutableLiveData<>();
        return workers;
    }

    public LiveData<List<DoctorModel>> getDoctors() {
        if(doctors==null)
            doctors=new MutableLiveData<>();
        return doctors;
    }

    /**
     * Uses setValue, so it must run on the main thread and observers see the worker at once.
     */
    public void setSelectedWorker(WorkerDataModel worker){
        if(selectedWorker==null)
            selectedWorker=new MutableLiveData<>();
        selectedWorker.setValue(worker);
    }
    public void setSelectedDoctorIndex(Integer index){
        if(selectedDoctorIndex==null)
            selectedDoctorIndex=new MutableLiveData<>();
        selectedDoctorIndex.setValue(index);
    }

    public LiveData<WorkerDataModel> getSelectedWorker(){
        if(selectedWorker==null)
            selectedWorker=new MutableLiveData<>();
        return selectedWorker;
    }

    /**
     * Reloads regardless of needUpdate, for example on an explicit refresh.
     */
    public void StartHTTPLoading(Context context){
        ApplicationDataManager.getInstance(context).getWorkerManager().StartHttpLoading(this,clinicId,branchId);
    }
    /**
     * Does nothing when the current clinic and branch were already loaded successfully.
     */
    public void StartHTTPLoadingIfNotExist(Context context){
        if(needUpdate)
            ApplicationDataManager.getInstance(context).getWorkerManager().StartHttpLoading(this,clinicId,branchId);
    }
    @Override
    public void onPreExecute() {
        isLoading.postValue(true);
        // Clears any earlier error so observers do not show a stale failure during the new load.
        exception.postValue(null);
        if(view!=null)
            view.onStartLoading();
    }
    @Override
    public void doInBackground() {

    }

    @Override
    public void onPostExecute(WorkerDataModel.WorkerListModel model) {
        // A null model or worker list gives empty lists, so observers receive empty lists rather
        // than null.
        List<WorkerDataModel> workerList=new ArrayList<>();
        List<DoctorModel> doctorList =new ArrayList<>();
        if(model!=null&& model.workers!=null) {
            workerList = model.workers;
            // Sorts the received list in place by surname, using String.compareTo, which is
            // case-sensitive.
            Collections.sort(workerList, new Comparator<WorkerDataModel>() {
                @Override
                public int compare(WorkerDataModel workerDataModel, WorkerDataModel t1) {
                    return workerDataModel.surname.compareTo(t1.surname);
                }
            });
            doctorList =getAllDoctors(workerList);
        }

        // Workers first: the doctors' observer selects the preset doctor, which filters the workers.
        workers.postValue(workerList);
        doctors.postValue(doctorList);
        if(view!=null) {
            view.setRVData(workerList);
        }
        if(view!=null)
            view.onStopLoading("");
        isLoading.postValue(false);
        needUpdate=false;
    }
    /**
     * Collects each doctor once by id, keeping the first occurrence, then sorts by name; for
     * workers with doctors [1, 2] and [2, 3] it returns doctors 1, 2 and 3 in name order.
     */
    private List<DoctorModel> getAllDoctors(List<WorkerDataModel> list){
        List<DoctorModel> allDoctors=new ArrayList<>();
        for(WorkerDataModel w: list){
            if(w.doctors!=null){
                for (DoctorModel d:w.doctors) {
                    boolean isEqual=false;
                    for(DoctorModel d2:allDoctors){
                        if(d.id==d2.id){
                            isEqual=true;
                            break;
                        }
                    }
                    if(!isEqual)
                        allDoctors.add(d);
                }
            }
        }
        Collections.sort(allDoctors, new Comparator<DoctorModel>() {
            @Override
            public int compare(DoctorModel doctorModel, DoctorModel t1) {
                return doctorModel.name.compareTo(t1.name);
            }
        });
        return allDoctors;
    }
    @Override
    public void onCancelled() {
        if(view!=null)
            view.onStopLoading("");
        isLoading.postValue(false);
    }

    @Override
    public void onError(Exception e) {
        if(view!=null)
            view.onStopLoading(e.toString());
        isLoading.postValue(false);
        exception.postValue(e);
    }

    /**
     * Implemented by the screen to show loading progress and the sorted worker list; the error
     * string is empty on success or cancel.
     */
    public interface IDoctorsView{
        void onStartLoading();
        void onStopLoading(String error);
        void setRVData(List<WorkerDataModel> l);
    }
}
