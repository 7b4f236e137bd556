package ru.jalnezo.simedpatientcommon.core.actions;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.action.medicalData.NecessityUpdateReceptionDocuments;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * The patient actions between this device and the clinic: what to ask about, what the clinic
 * delivered, and what it no longer knows.
 */
public class ActionsRepositoryManager {
    private static final String TAG = "ActionsRepositoryManager";

    /**
     * The current patient of the app's clinic with the GUIDs of its unfinished actions; null when
     * no patient is stored.
     */
    public static CheckActionsRequest getCheckActionsRequestModel(Context context) {
        if (context == null)
            return null;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        if (user == null)
            return null;
        CheckActionsRequest request = new CheckActionsRequest();
        request.medorgId = DataPathDefault.clinicIdLoadFromXml(context);
        request.phone = user.Phone;
        request.barcode = UserDataManager.getInstance(context).getBarcodeObserver(request.medorgId, user.PatientId);
        request.GUIDs = new ArrayList<>();
        for (ActionEntity entity : new ActionsDBHelper(context).readAllUnfinishedActions(clinicPatientId(context, request)))
            request.GUIDs.add(entity.guid);
        return request;
    }

    /**
     * Deletes the local actions the clinic reported as not found, with the documents they brought.
     */
    public static void deleteAction(CheckActionsResponse response, Context context) {
        if (response == null || response.NotFoundedActions == null || context == null)
            return;
        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(context);
        ReceptionRecordDocumentsDBHelper documentsDBHelper = new ReceptionRecordDocumentsDBHelper(context);
        for (String guid : response.NotFoundedActions) {
            actionsDBHelper.deleteActionsAtGUID(guid);
            documentsDBHelper.deleteDocumentsAtGUID(guid);
        }
    }

    /**
     * Carries out one action of the clinic. A reception document is stored (its GUID is the
     * action's) together with the action, then the documents screens are told by broadcast.
     * Synchronized: checks running at once would otherwise store a document twice.
     */
    public static synchronized void processingServerAction(Context context, PatientAction action, CheckActionsRequest request) {
        if (PatientActionType.getValue(action.actionType) != PatientActionType.reception_document) {
            SLogger.w(TAG, "Действие не обрабатывается: " + action.actionType + " " + action.ActionGUID);
            return;
        }
        ReceptionDocumentEntity document = HttpHelper.GSON.fromJson(action.data, ReceptionDocumentEntity.class);
        if (document == null)
            return;
        document.guid = action.ActionGUID;
        document.receptionGuid = action.objectId;
        new ReceptionRecordDocumentsDBHelper(context).writeDocument(document);

        ActionsDBHelper actionsDBHelper = new ActionsDBHelper(context);
        actionsDBHelper.deleteActionsAtGUID(action.ActionGUID);
        actionsDBHelper.writeAction(new ActionEntity(0, clinicPatientId(context, request), action.actionType, 0,
                action.ActionGUID, "", new DateTimeHelper().setDateTimeNow().toString(), "server", false, action.objectId));

        context.sendBroadcast(new Intent(NecessityUpdateReceptionDocuments.ACTION).setPackage(context.getPackageName()));
    }

    private static int clinicPatientId(Context context, CheckActionsRequest request) {
        return new DBHelper(context).ReadClinic_Patient(request.medorgId,
                request.barcode == null ? "" : request.barcode).Id;
    }
}
