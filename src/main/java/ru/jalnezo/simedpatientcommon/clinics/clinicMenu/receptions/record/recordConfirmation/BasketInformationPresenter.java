/*
 * Asks the server to prepare an internet-entry basket and hands the response to a view.
 * startPreparingBasketInformation builds the endpoint from string resources and posts the request
 * through HttpAsyncHelper. The listener's callbacks drive the view: loading is shown before the
 * request and hidden after success, cancellation or error.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models.PrepareInternetEntryBasketRequest;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models.PrepareInternetEntryBasketRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class BasketInformationPresenter {
    /**
     * Null is allowed; every callback checks it before use.
     */
    private final IBasketInformationView view;


    public BasketInformationPresenter(IBasketInformationView view) {
        this.view = view;
    }

    /**
     * The context is only used to read URL resources and is not stored, so each call may pass a
     * different one.
     */
    public void startPreparingBasketInformation(Context context, PrepareInternetEntryBasketRequest request) {


        String endPoint = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.prepare_internet_entry_basket);
        HttpAsyncHelper<PrepareInternetEntryBasketRequestResponse> helper =
                new HttpAsyncHelper<>(endPoint, onPreparingBasketRequestStateChanging);
        helper.post(request, PrepareInternetEntryBasketRequestResponse.class
        );

    }


    private OnAsynchronousProcessingChangesListener<PrepareInternetEntryBasketRequestResponse> onPreparingBasketRequestStateChanging =
            new OnAsynchronousProcessingChangesListener<PrepareInternetEntryBasketRequestResponse>() {
                @Override
                public void onPreExecute() {
                    if (view != null) {
                        view.showLoading();
                    }
                }

                @Override
                public void onPostExecute(PrepareInternetEntryBasketRequestResponse result) {
                    if (view != null) {
                        // A null result leaves the view's basket data unchanged but still hides
                        // the loading indicator.
                        if (result != null) view.updateBasketinformation(result);
                        view.hideLoading();
                    }

                }

                @Override
                public void onCancelled() {
                    if (view != null)
                        view.hideLoading();

                }

                // Errors reach the view only as a hidden loading indicator; no message is shown.
                @Override
                public void onError(Exception ex) {
                    if (view != null)
                        view.hideLoading();
                }

                @Override
                public void doInBackground() {

                }
            };
}
