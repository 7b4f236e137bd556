/*
 * Either builds the description screen from a record already in hand, or first fetches one record
 * from the server and then switches to that screen through the host activity. The record travels
 * as GSON JSON in the arguments and is parsed back in initData, so the screen can be rebuilt from
 * its arguments alone. The request reuses ReceptionRecordsFragment's patient lookup and adds only
 * the reception id.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecordDescriptionRequest;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsViewModelState;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * The description of one reception record: date and time, worker, doctor, branch, services, cost
 * and the number of its medical documents.
 */
public class ReceptionRecordDescriptionFragment extends BaseFragment {

    private static final String ARG_RECORD = "record";
    private static final String TAG = "ReceptionRecordDescription";

    public static ReceptionRecordDescriptionFragment newInstance(ReceptionRecord record) {
        ReceptionRecordDescriptionFragment fragment = new ReceptionRecordDescriptionFragment();
        Bundle args = new Bundle();
        // Stored as a JSON string, so the whole record, including services and documents, fits in
        // a Bundle as one string.
        args.putString(ARG_RECORD, HttpHelper.GSON.toJson(record));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the record under a loading dialog, then opens its description.
     */
    public static void preLoadWithDialog(FragmentActivity activity, int receptionId, String barcode) {
        // Not cancelable, so the user cannot dismiss it while the request runs. Only the result
        // callback closes it.
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Загрузка записи на прием...")
                .setCancelable(false)
                .create();
        dialog.show();
        preLoad(activity, receptionId, barcode, dialog);
    }

    /**
     * Loads the record, then opens its description.
     */
    public static void preLoadAndStart(FragmentActivity activity, int receptionId, String barcode) {
        preLoad(activity, receptionId, barcode, null);
    }

    /**
     * The record is asked for the current patient of the app's clinic; a blank barcode is taken
     * from the current patient. The activity must be an IFragmentChangingObserver.
     */
    private static void preLoad(final FragmentActivity activity, int receptionId, String barcode, final Dialog dialog) {
        ReceptionRecordDescriptionRequest request = new ReceptionRecordDescriptionRequest();
        // Clinic 0 and user 0 select the app's clinic and the current patient. With no current
        // patient, phone and barcode stay null, and only a passed barcode fills the request.
        UserRecordsViewModelState patient = ReceptionRecordsFragment.getViewModelState(activity, 0, 0);
        request.medorgId = patient.medorgId;
        request.phone = patient.phone;
        // A caller's barcode is used unless it is null or whitespace; for example " " falls back
        // to the patient's barcode.
        request.barcode = StringHelper.IsNullOrWhiteSpace(barcode) ? patient.barcode : barcode;
        request.receptionId = receptionId;
        String url = activity.getString(R.string.server_url) + activity.getString(R.string.records_description);

        new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<ReceptionRecord>() {
            @Override
            public void onPostExecute(ReceptionRecord record) {
                // Dismissed first in every outcome, since onError also ends up here with null.
                if (dialog != null)
                    dialog.dismiss();
                // On success the switch is skipped while the activity is finishing, so no fragment
                // is handed to an activity that is going away.
                if (record == null) {
                    ToastMaster.Message(activity, "Не удалось загрузить запись на прием");
                } else if (!activity.isFinishing())
                    ((IFragmentChangingObserver) activity).ChangeFragment(newInstance(record), TAG, true);
            }

            @Override
            public void onError(Exception e) {
                // Sends every exception down the null path, so the dialog closes and the same
                // failure toast appears.
                onPostExecute(null);
            }
        }).post(request, ReceptionRecord.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reception_record_description;
    }

    @Override
    protected void initUI(View view) {
    }

    @Override
    protected void initData(View view) {
        // Parsed with the same GSON instance that wrote it in newInstance. requireArguments throws
        // if the fragment was created without arguments.
        ReceptionRecord record = HttpHelper.GSON.fromJson(requireArguments().getString(ARG_RECORD), ReceptionRecord.class);
        StringBuilder services = new StringBuilder();
        // Each service becomes one line such as "Name — 1500.00 ₽", with the decimal separator
        // taken from the device locale. trim later drops the last newline.
        if (record.services != null)
            for (ReceptionRecord.Service service : record.services)
                services.append(service.name).append(String.format(Locale.getDefault(), " — %.2f ₽\n", service.cost));
        setText(view, R.id.tv_date, record.getDateTime());
        setText(view, R.id.tv_worker, record.workerName);
        setText(view, R.id.tv_doctor, record.doctorName);
        setText(view, R.id.tv_branch, record.branchName);
        setText(view, R.id.tv_patient, record.patientName);
        setText(view, R.id.tv_services, services.toString().trim());
        // The total is shown with two decimals; for example, 2500 becomes "Стоимость: 2500.00 ₽"
        // in a locale that uses a point.
        setText(view, R.id.tv_cost, String.format(Locale.getDefault(), "Стоимость: %.2f ₽", record.cost));
        setText(view, R.id.tv_documents, "Медицинских документов: " + record.medicalDataCount);
    }

    /**
     * Maps null to an empty string before setting. The id must name a TextView in the layout, or
     * the cast throws.
     */
    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text == null ? "" : text);
    }
}
