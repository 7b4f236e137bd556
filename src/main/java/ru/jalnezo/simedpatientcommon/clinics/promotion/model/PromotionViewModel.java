/*
 * Holds LiveData for a promotion list and for a single promotion content item, and starts POST
 * requests through HttpAsyncHelper for one promotion or one content item. Each request method
 * fills a request object with the medical organisation id, the current user's phone and the
 * barcode UserDataManager returns for that organisation and patient. It then posts the object to
 * server_url joined with an endpoint path string. The methods that take a listener hand results
 * straight to the caller. The three-argument startHttpLoaderOneItem routes its result into
 * promotionContentItem through onProcessingItem.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class PromotionViewModel extends ViewModel {

    private MutableLiveData<List<Promotion>> promotions;
    private MutableLiveData<PromotionContentItem> promotionContentItem;

    public PromotionViewModel() {
        Init();
    }

    /**
     * Replaces both LiveData holders. If it is called again after observers have subscribed, those
     * observers stay attached to the old instances and stop receiving values, because later posts
     * go to the new ones.
     */
    public void Init() {
        promotions = new MutableLiveData<>();
        promotionContentItem = new MutableLiveData<>();
    }

    /**
     * Creates the holder only if it is absent, so callers share the instance made by Init until
     * Init runs again.
     */
    public MutableLiveData<List<Promotion>> getPromotions() {
        if (promotions == null) {
            promotions = new MutableLiveData<>();
        }
        return promotions;
    }

    public MutableLiveData<PromotionContentItem> getPromotionContentItem() {
        if (promotionContentItem == null) {
            promotionContentItem = new MutableLiveData<>();
        }
        return promotionContentItem;
    }

    /**
     * Posts medorgId and promoId to the promotions_get_one endpoint and parses the reply as a
     * Promotion. The result goes to listener, not to the promotions LiveData. A current user must
     * exist, because its PatientId and Phone are read. The method returns true regardless of how
     * the request turns out.
     */
    public boolean startHttpLoadingOnePromotion(Context context, int medorgId, int promoId, OnAsynchronousProcessingChangesListener<Promotion> listener) {
        GetPromotionRequest model = new GetPromotionRequest();
        model.medorgId = medorgId;
        model.promoId = promoId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotions_get_one);
        HttpAsyncHelper<Promotion> helper = new HttpAsyncHelper<>(url, listener);
        helper.post(model, Promotion.class);
        return true;
    }

    /**
     * Works like startHttpLoadingOnePromotion, but fills promoContId instead of promoId and
     * targets promotion_get_contentItem, so the given listener receives a PromotionContentItem.
     */
    public boolean startHttpLoaderOneItem(Context context, int medorgId, int promoContId, OnAsynchronousProcessingChangesListener<PromotionContentItem> listener) {
        GetPromotionRequest model = new GetPromotionRequest();
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotion_get_contentItem);
        model.medorgId = medorgId;
        model.promoContId = promoContId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        HttpAsyncHelper<PromotionContentItem> helper = new HttpAsyncHelper<>(url, listener);
        helper.post(model, PromotionContentItem.class);
        return true;
    }

    /**
     * This overload takes no listener. It builds a GetPromotionsRequest body and passes
     * onProcessingItem, so the parsed item lands in promotionContentItem for observers rather than
     * going back to the caller.
     */
    public boolean startHttpLoaderOneItem(Context context, int medorgId, int promoContId) {
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        GetPromotionsRequest requestModel = new GetPromotionsRequest();
        requestModel.medorgId = medorgId;
        requestModel.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        requestModel.phone = userDataModel.Phone;
        requestModel.promoContId = promoContId;
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotion_get_contentItem);
        HttpAsyncHelper<PromotionContentItem> requestAsync = new HttpAsyncHelper<>(url, onProcessingItem);
        requestAsync.post(requestModel, PromotionContentItem.class);
        return true;
    }

    /**
     * Declared without a type argument, so onPostExecute receives Object and has to cast it.
     */
    OnAsynchronousProcessingChangesListener onProcessingItem = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Object result) {
            try {
                // postValue may be called from any thread, and LiveData delivers the value on the
                // main thread. A null result passes the cast and is posted as null. A result of
                // another type throws ClassCastException, which is swallowed, so the previous
                // value stays.
                promotionContentItem.postValue((PromotionContentItem) result);
            } catch (Exception ignored) {}
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onError(Exception e) {

        }
    };
}
