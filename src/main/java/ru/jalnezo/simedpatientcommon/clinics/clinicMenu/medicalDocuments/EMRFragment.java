/*
 * Shows the documents of the record selected in the activity-scoped EMRViewModel as a list of
 * titles and lets the user open one. A tap sets the request flags and asks the view model to save
 * the document. The view model's savingFileState then drives the status text, and on LOADED the
 * file is handed to a viewer through the app's FileProvider.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

/**
 * The medical documents of the record selected in EMRListFragment (activity-scoped EMRViewModel).
 * A tap writes the document into the cache, reports how that went, and opens it in a viewer.
 */
public class EMRFragment extends BaseFragment {

    private EMRViewModel mViewModel;
    private TextView mTvRecord;
    private TextView mTvState;
    private ListView mLvDocuments;
    private List<ReceptionDocumentEntity> documents = new ArrayList<>();
    // Set by a tap, so that only the document just asked for is opened in a viewer; isStarting
    // while saveDocumentTmp reports its first state synchronously.
    private boolean isOpeningRequested;
    private boolean isStarting;

    public static EMRFragment newInstance() {
        return new EMRFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_e_m_r;
    }

    @Override
    protected void initUI(View view) {
        mTvRecord = view.findViewById(R.id.tv_record);
        mTvState = view.findViewById(R.id.tv_state);
        mLvDocuments = view.findViewById(R.id.lv_documents);
        mViewModel = new ViewModelProvider(requireActivity()).get(EMRViewModel.class);
        mLvDocuments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isOpeningRequested = true;
                isStarting = true;
                // position indexes documents directly because the adapter's titles are built from
                // that same list in the same order.
                mViewModel.saveDocumentTmp(requireContext(), documents.get(position));
                isStarting = false;
            }
        });
    }

    @Override
    protected void initData(View view) {
        mViewModel.getSelectedReceptionRecord().observe(getViewLifecycleOwner(), new Observer<ReceptionRecord>() {
            @Override
            public void onChanged(ReceptionRecord record) {
                mTvRecord.setText(record.getDateTime() + "\n" + record.getWorkerAndDoctor());
                // A record with no received documents yields an empty list, so the title list is
                // cleared and the "not yet received" notice is shown.
                documents = record.medicalData != null ? record.medicalData : new ArrayList<ReceptionDocumentEntity>();
                List<String> titles = new ArrayList<>();
                for (ReceptionDocumentEntity document : documents)
                    titles.add(document.title);
                mLvDocuments.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
                mTvState.setText(documents.isEmpty() ? "Документы еще не получены" : "");
            }
        });
        mViewModel.savingFileState.observe(getViewLifecycleOwner(), new Observer<SavingFileState>() {
            @Override
            public void onChanged(SavingFileState state) {
                // States that arrive without a pending tap are ignored, such as the last value
                // LiveData redelivers when the view is recreated, so an old LOADED state does not
                // reopen a file.
                if (isOpeningRequested)
                    showState(state);
            }
        });
    }

    /**
     * UNAVAILABLE, LOADED and a failure in the default branch end the request by clearing
     * isOpeningRequested. LOADING keeps the request open, so the next state is still shown.
     */
    private void showState(SavingFileState state) {
        switch (state.state) {
            case UNAVAILABLE:
                mTvState.setText("Документ недоступен");
                isOpeningRequested = false;
                break;
            case LOADING:
                mTvState.setText("Загрузка документа...");
                break;
            case LOADED:
                mTvState.setText("Документ сохранен: " + state.fileName);
                isOpeningRequested = false;
                // The flag is cleared before opening, so a later redelivery of this LOADED state
                // does not start a second viewer.
                openFile(new File(state.parentPath, state.fileName), state.extension);
                break;
            default:
                // Any other state counts as a failure only after the tap handler has returned. If
                // it arrives during the call it is shown as loading, and the request stays open.
                if (isStarting) {
                    mTvState.setText("Загрузка документа...");
                } else {
                    mTvState.setText("Не удалось сохранить документ");
                    isOpeningRequested = false;
                }
        }
    }

    /**
     * Needs the app's FileProvider (authority <package>.fileprovider) and a viewer for the type.
     */
    private void openFile(File file, String extension) {
        Context context = requireContext();
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type != null ? type : "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            mTvState.setText("Документ сохранен: " + file.getName() + ". Нет приложения для просмотра");
        }
    }
}
