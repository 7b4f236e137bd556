/*
 * An AsyncTask that POSTs a GetPromotionsRequest to the promotions_get_all endpoint and hands the
 * parsed GetPromotionsRequestResponse to an optional listener. The request runs in doInBackground
 * on a worker thread. AsyncTask then calls onPostExecute on the main thread, or onCancelled if the
 * task was cancelled, and each one forwards to the listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionHTTPLoader extends AsyncTask<Void, Void, GetPromotionsRequestResponse> {
    private final GetPromotionsRequest model;
    private final String url;
    private final static String TAG = "PromotionHTTPLoader";
    private final OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener;
    /**
     * The URL is built here from string resources, so the Context is needed only during
     * construction and is not kept.
     */
    public PromotionHTTPLoader(Context context, GetPromotionsRequest requestModel, OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> changesListener) {
        String baseUrl = context.getResources().getString(R.string.server_url);
        String path = context.getResources().getString(R.string.promotions_get_all);
        model = requestModel;
        url = baseUrl + path;
        listener = changesListener;
    }

    @Override
    protected GetPromotionsRequestResponse doInBackground(Void... params) {
        // The listener's doInBackground runs on the worker thread, not the main thread, so an
        // implementation must not touch views.
        if (listener != null) {
            listener.doInBackground();
        }
        ResponseModel responseModel = new HttpHelper<>()
                .SendPost(url, model, GetPromotionsRequestResponse.class);
        // Any exception that HttpHelper records becomes a null result, and the exception object
        // itself is dropped.
        if (responseModel.exception == null) {
            return (GetPromotionsRequestResponse) responseModel.data;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(GetPromotionsRequestResponse result) {
        super.onPostExecute(result);
        // A null result (the request or parse failed) is passed on, so the listener must check for
        // it; this class never calls onError.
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
