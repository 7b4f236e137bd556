/*
 * An AsyncTask that POSTs a GetPromotionRequest to the promotions_get_one endpoint and delivers
 * the parsed Promotion to an optional listener. Both constructors build the URL from string
 * resources. The first takes a ready request object; the second builds one from the ids and the
 * current user's data. doInBackground calls listener.doInBackground on the worker thread, sends
 * the request and turns any recorded exception into null. onPostExecute and onCancelled then
 * forward to the listener on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionOneHttpLoader extends AsyncTask<Void, Void, Promotion> {
    private static final String TAG = "PromotionHTTPLoader";
    private final OnAsynchronousProcessingChangesListener<Promotion> listener;
    private GetPromotionRequest model;
    private final String url;
    /***
     * Инициализировать экземпляр способом 1
     * @param context
     * @param requestModel
     * @param changesListener
     */
    public PromotionOneHttpLoader(Context context, GetPromotionRequest requestModel, OnAsynchronousProcessingChangesListener<Promotion> changesListener) {
        String baseUrl = context.getResources().getString(R.string.server_url);
        String path = context.getResources().getString(R.string.promotions_get_one);
        url = baseUrl + path;
        model = requestModel;
        listener = changesListener;
    }
    /***
     * Инициализировать экземпляр способом 2
     * @param context
     * @param medorgId
     * @param promoId
     * @param changesListener
     */
    public PromotionOneHttpLoader(Context context, int medorgId, int promoId, OnAsynchronousProcessingChangesListener<Promotion> changesListener) {
        String baseUrl = context.getResources().getString(R.string.server_url);
        String path = context.getResources().getString(R.string.promotions_get_one);
        url = baseUrl + path;
        listener = changesListener;
        GetPromotionRequest requestModel = new GetPromotionRequest();
        requestModel.medorgId = medorgId;
        requestModel.promoId = promoId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        requestModel.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        requestModel.phone = userDataModel.Phone;
        model = requestModel;
    }

    @Override
    protected Promotion doInBackground(Void... params) {
        if (listener != null) {
            listener.doInBackground();
        }
        ResponseModel responseModel = new HttpHelper<>()
                .SendPost(url, model, Promotion.class);
        // On failure the listener receives null and cannot see which exception caused it.
        if (responseModel.exception == null) {
            return (Promotion) responseModel.data;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Promotion result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
