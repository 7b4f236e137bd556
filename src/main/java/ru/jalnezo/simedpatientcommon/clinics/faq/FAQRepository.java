/*
 * Builds the FAQ address from the server url and FAQ path resources, with the clinic id put in
 * place of {MEDORG_ID}, then sends a GET through HttpAsyncHelper asking for a FAQDataModel; the
 * result reaches the caller only through the listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class FAQRepository {

    public static void getFAQ(Context context, int medorgId, OnAsynchronousProcessingChangesListener<FAQDataModel> listener) {
        String url = context.getResources().getString(R.string.server_url) + context.getResources().getString(R.string.all_faq);
        // replace swaps every occurrence, so for clinic id 12 each "{MEDORG_ID}" becomes "12".
        url = url.replace("{MEDORG_ID}", medorgId + "");

        HttpAsyncHelper<FAQDataModel> http = new HttpAsyncHelper<>(url, listener);
        http.get(FAQDataModel.class);
    }
}
