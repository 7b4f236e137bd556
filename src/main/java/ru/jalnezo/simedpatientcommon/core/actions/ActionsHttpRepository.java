/*
 * Posts the patient's action-check request to the server and returns the decoded reply, logging
 * any failure instead of throwing it.
 */
package ru.jalnezo.simedpatientcommon.core.actions;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ActionsHttpRepository {

    /**
     * Blocking: call it off the main thread. Null without a request, or when the check failed.
     */
    public static CheckActionsResponse checkActionsRequest(Context context, CheckActionsRequest request) {
        // A missing context also gives null, since the URL is built from its string resources.
        if (context == null || request == null)
            return null;
        // The address is the server_url resource followed by the records_check_actions path
        // resource.
        String url = context.getString(R.string.server_url) + context.getString(R.string.records_check_actions);
        ResponseModel<CheckActionsResponse> response =
                new HttpHelper<CheckActionsResponse>().SendPost(url, request, CheckActionsResponse.class);
        // A failure is logged, not thrown; the method still returns the response's data field.
        if (response.exception != null)
            SLogger.e("ActionsHttpRepository", "Проверка действий не выполнена: " + response.exception);
        return response.data;
    }
}
