/*
 * Reports three kinds of promotion event to the server: a promotion being shown, a move to booking
 * from a promotion, and a booking record created from a promotion. Each method fills a request
 * with the medical organisation id, the promotion id, the current user's phone and the barcode for
 * that organisation and patient. It then posts the request through HttpAsyncHelper to its own
 * endpoint string and expects a String reply. The replies go to three listeners that only log
 * them, so callers get nothing back.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.util.Log;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.OnCreateRecordFromPromotionRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.OnShowPromotionRequest;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class StatisticPromotion {
    public static final String TAG = "StatisticPromotion";
    private Context context;

    public StatisticPromotion(Context context) {
        this.context = context;
    }

    /**
     * Posts to the promotion_show endpoint through testStatisticListener, which logs replies at
     * info level and errors at error level.
     */
    public void startHttpPromotionShow(Context context, int medorgId, int promoId) {
        OnShowPromotionRequest model = new OnShowPromotionRequest();
        model.promoId = promoId;
        model.medorgId = medorgId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotion_show);
        HttpAsyncHelper<String> helper = new HttpAsyncHelper<>(url, testStatisticListener);
        helper.post(model, String.class);
    }

    /**
     * Sends the same OnShowPromotionRequest body as startHttpPromotionShow, but to the
     * promotion_record_from_promotion endpoint; its listener logs replies and leaves errors
     * unlogged.
     */
    public void startStatisticHttpRecordFromPromotion(Context context, int medorgId, int promoId) {
        OnShowPromotionRequest model = new OnShowPromotionRequest();
        model.promoId = promoId;
        model.medorgId = medorgId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotion_record_from_promotion);
        HttpAsyncHelper<String> helper = new HttpAsyncHelper<>(url, testStatisticListener2);
        helper.post(model, String.class);
    }

    /**
     * Adds idr to the body and posts an OnCreateRecordFromPromotionRequest to
     * promotion_create_record. Like the other two methods, it needs a current user, because its
     * PatientId and Phone are read.
     */
    public void startHttpCreateRecordFromPromotion(Context context, int medorgId, int promoId, int idr) {
        OnCreateRecordFromPromotionRequest model = new OnCreateRecordFromPromotionRequest();
        model.promoId = promoId;
        model.medorgId = medorgId;
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, userDataModel.PatientId);
        model.phone = userDataModel.Phone;
        model.idr = idr;
        System.out.println(model);
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotion_create_record);
        HttpAsyncHelper<String> helper = new HttpAsyncHelper<>(url, testStatisticListener3);
        helper.post(model, String.class);
    }

    OnAsynchronousProcessingChangesListener<String> testStatisticListener = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(String result) {
            // String concatenation turns a null reply into the text "null", so a failed parse logs
            // as "OnShow :null" rather than throwing.
            Log.i(TAG, "OnShow :" + result);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            // toString gives the exception class name followed by its message, if it has one.
            Log.e(TAG, e.toString());
        }
    };

    OnAsynchronousProcessingChangesListener<String> testStatisticListener2 = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(String result) {
            // A null reply is logged as "OnGoRecordFromPromotion :null".
            Log.i(TAG, "OnGoRecordFromPromotion :" + result);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
        }
    };

    OnAsynchronousProcessingChangesListener<String> testStatisticListener3 = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(String result) {
            // The server's reply to record creation is only logged here; nothing forwards it to
            // the caller of startHttpCreateRecordFromPromotion.
            Log.i(TAG, "CreateRecordFromPromotion :" + result);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
        }
    };

}
