/*
 * Sends a GetPromotionsRequest to the promotions_get_all endpoint through HttpAsyncHelper as soon
 * as the object is constructed, and results go to the supplied listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * Получить список доступных акций доступных для текущего пользователя
 */
public class RequestGetAllPromotion {
    /**
     * All the work happens in the constructor, so creating the object is the call itself. The
     * instance holds no state and need not be kept, and the Context is used only to build the URL.
     */
    public RequestGetAllPromotion(GetPromotionsRequest model, Context context, OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> changesListener) {
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.promotions_get_all);
        HttpAsyncHelper<GetPromotionsRequestResponse> helper = new HttpAsyncHelper<>(url, changesListener);
        helper.post(model, GetPromotionsRequestResponse.class);
    }
}
