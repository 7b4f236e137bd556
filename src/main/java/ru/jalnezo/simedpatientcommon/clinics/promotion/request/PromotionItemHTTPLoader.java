/*
 * An AsyncTask that fetches one promotion content item. The constructor fills a
 * GetPromotionContentItem with the ids, the current user's phone and the barcode for that
 * organisation and patient. doInBackground posts it to the promotion_get_contentItem endpoint. The
 * parsed PromotionContentItem, or null on failure, goes to the optional listener from
 * onPostExecute on the main thread, and a cancellation goes to its onCancelled.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.PromotionContentItem;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionItemHTTPLoader extends AsyncTask<Void, Void, PromotionContentItem> {
    private GetPromotionContentItem model;
    private final String url;
    private final OnAsynchronousProcessingChangesListener<PromotionContentItem> listener;
    private static final String TAG = "PromotionItemHTTPLoader";

    /**
     * The current user is read at construction, so the request carries the user signed in when the
     * task was created, not when it runs. A current user must exist, because its PatientId and
     * Phone are read here.
     */
    public PromotionItemHTTPLoader(Context context, int medorgId, int promoContId, OnAsynchronousProcessingChangesListener<PromotionContentItem> changesListener) {
        String baseUrl = context.getResources().getString(R.string.server_url);
        String path = context.getResources().getString(R.string.promotion_get_contentItem);
        url = baseUrl + path;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model = new GetPromotionContentItem();
        model.medorgId = medorgId;
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        model.promoContId = promoContId;
        listener = changesListener;
    }

    /**
     * Unlike PromotionHTTPLoader and PromotionOneHttpLoader, this method does not call
     * listener.doInBackground before sending.
     */
    @Override
    protected PromotionContentItem doInBackground(Void... params) {
        ResponseModel responseModel = new HttpHelper<>()
                .SendPost(url, model, PromotionContentItem.class);
        // A recorded exception yields null, and the exception itself is not passed on to the
        // listener.
        if (responseModel.exception == null) {
            return (PromotionContentItem) responseModel.data;
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(PromotionContentItem result) {
        super.onPostExecute(result);
        // As in the other loaders, null is passed on, so the listener must handle a null item
        // on failure.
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
