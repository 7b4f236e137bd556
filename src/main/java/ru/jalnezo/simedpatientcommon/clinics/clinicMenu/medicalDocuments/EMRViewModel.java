/*
 * Holds the state behind the medical-documents screens: the records inherited from
 * ReceptionRecordsViewModel, the record picked in the list, and the progress of copying one
 * document to the cache directory. The constructor assigns fresh LiveData to the four inherited
 * fields it uses and to its own two. saveDocumentTmp first publishes a state built from the
 * document on the calling thread. It then writes the bytes on a worker thread and posts LOADING,
 * then LOADED or UNLOADED, on that same state object.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper;

public class EMRViewModel extends ReceptionRecordsViewModel {

    /**
     * Set from the list click through setSelectedRecord; getSelectedReceptionRecord hands it out
     * as read-only LiveData.
     */
    public MutableLiveData<ReceptionRecord> selectedReceptionRecord;
    /**
     * Each update of one save delivers the same SavingFileState instance, whose state field is
     * changed in place.
     */
    public MutableLiveData<SavingFileState> savingFileState;

    public EMRViewModel() {
        init();
    }

    private void init() {
        userRecords = new MutableLiveData<>();
        viewModelState = new MutableLiveData<>();
        isLoading = new MutableLiveData<>();
        error = new MutableLiveData<>();
        selectedReceptionRecord = new MutableLiveData<>();
        savingFileState = new MutableLiveData<>();
    }

    public void setSelectedRecord(ReceptionRecord receptionRecord) {
        // setValue must run on the main thread; the list's click listener calls it there.
        selectedReceptionRecord.setValue(receptionRecord);
    }

    public LiveData<ReceptionRecord> getSelectedReceptionRecord() {
        return selectedReceptionRecord;
    }

    public void saveDocumentTmp(final Context context, ReceptionDocumentEntity documentEntity) {
        final SavingFileState newState = new SavingFileState();
        newState.fileName = documentEntity.fileName;
        // The extension is the text after the last dot: "scan.report.pdf" gives "pdf", and a name
        // without a dot gets no extension text.
        String[] nameParts = documentEntity.fileName.split("\\.");
        newState.extension = nameParts.length > 1 ? nameParts[nameParts.length - 1] : "";
        newState.parentPath = context.getCacheDir();
        // Missing or empty data gives UNAVAILABLE; otherwise the file stays UNLOADED until the
        // write reports progress.
        if (documentEntity.data != null && documentEntity.data.length != 0) {
            newState.fileBytes = documentEntity.data;
            newState.state = SavingFileState.FileState.UNLOADED;
        } else newState.state = SavingFileState.FileState.UNAVAILABLE;
        // setValue is synchronous and must be called on the main thread. The worker below keeps
        // to this save's own state, even when another save replaces the value meanwhile.
        savingFileState.setValue(newState);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Writes into the app cache directory under the document's own file name.
                        FileHelper.writeFile(
                                newState.parentPath,
                                newState.fileBytes,
                                newState.fileName,
                                new OnSimpleProcessingChangesListener<File>() {
                                    @Override
                                    public void onPreExecute() {
                                        // Posted from the worker, so observers may see LOADING
                                        // before the value posted when writing finishes.
                                        newState.state = SavingFileState.FileState.LOADING;
                                        savingFileState.postValue(newState);
                                    }

                                    @Override
                                    public void onPostExecute(File result) {
                                        // A null File from writeFile means no file was produced,
                                        // and the state falls back to UNLOADED.
                                        if (result != null) {
                                            newState.state = SavingFileState.FileState.LOADED;
                                        } else
                                            newState.state = SavingFileState.FileState.UNLOADED;
                                        savingFileState.postValue(newState);
                                    }
                                },
                                true
                        );
                    }
                }
        ).start();
    }

}
