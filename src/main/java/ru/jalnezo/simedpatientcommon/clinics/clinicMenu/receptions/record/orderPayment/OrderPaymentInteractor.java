/*
 * Creates a payment order on the server, shows the returned contract document in a consent dialog,
 * and opens the payment screen once the user agrees. Both payOrder overloads capture the view's
 * context, fragment manager and loading view into fields, clear any earlier order, and post to
 * their own endpoint through HttpAsyncHelper. Control then runs from onPostExecute, which stores
 * the response and writes its HTML to a local file, to showDocumentDialog, and on the yes button
 * to showOrderPayment. Errors, cancellation and null results hide the loading indicator and report
 * through view.onPaymentError.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import java.io.File;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.UserConsentDialog;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.models.CreateOrderRequestResponse;
import ru.jalnezo.simedpatientcommon.core.ILoadingView;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * All per-call state lives in fields, so one instance serves one order flow at a time; calling
 * payOrder again before the response arrives replaces the view and clears the stored order.
 */
public class OrderPaymentInteractor {

    private IPaymentView view;
    private FragmentManager fragmentManager;
    private Context context;
    private ILoadingView loadingView;
    /**
     * Set in onPostExecute; showDocumentDialog and showOrderPayment do nothing unless it and the
     * part they read (document or order) are non-null.
     */
    private CreateOrderRequestResponse orderinformation;
    /**
     * Kept so the yes/no callbacks can close the dialog they belong to.
     */
    private UserConsentDialog dialog;

    public void payOrder(IPaymentView view, CreateOrderRequest orderRequestModel) {
        this.view = view;
        this.context = view.getViewContext();
        this.fragmentManager = view.getViewFragmentManager();
        this.loadingView = view.getloadingView();
        // Cleared so dialog callbacks see no order until this request's response arrives.
        this.orderinformation = null;
        String url = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.create_order_at_guid);
        HttpAsyncHelper<CreateOrderRequestResponse> helper = new HttpAsyncHelper<>(url, onPayOrderResponseListener);
        helper.post(orderRequestModel, CreateOrderRequestResponse.class);

    }

    /**
     * Same flow as the other overload; only the endpoint resource and the request body differ.
     */
    public void payOrder(IPaymentView view, CreateOrderIdrRequest orderIDRRequestModel) {
        this.view = view;
        this.context = view.getViewContext();
        this.loadingView = view.getloadingView();
        this.orderinformation = null;
        this.fragmentManager = view.getViewFragmentManager();
        String url = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.create_order_at_idr);
        HttpAsyncHelper<CreateOrderRequestResponse> helper = new HttpAsyncHelper<>(url, onPayOrderResponseListener);
        helper.post(orderIDRRequestModel, CreateOrderRequestResponse.class);
    }

    /**
     * Shared by both payOrder overloads, so it reads the context, view and loading view from
     * whichever call set them last.
     */
    OnAsynchronousProcessingChangesListener<CreateOrderRequestResponse> onPayOrderResponseListener = new OnAsynchronousProcessingChangesListener<CreateOrderRequestResponse>() {
        @Override
        public void onPreExecute() {
            if (loadingView != null)
                loadingView.showLoading();

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(CreateOrderRequestResponse result) {
            if (result != null)
                try {
                    orderinformation = result;
                    String fileName = "doc.html";

                    // A null document throws here and lands in the catch below, so it is treated
                    // as a service failure.
                    String html = result.document.content;

                    FileHelper.writeFile(context, fileName, html);
                    if (loadingView != null)
                        loadingView.hideLoading();
                    showDocumentDialog();


                } catch (Exception e) {
                    if (loadingView != null)
                        loadingView.hideLoading();
                    // Any failure while storing the document is reported as a localized message
                    // that the payment service is temporarily unavailable.
                    view.onPaymentError("Сервис оплаты временно недоступен. Попробуйте позднее");
                }
            else {
                if (loadingView != null)
                    loadingView.hideLoading();
                view.onPaymentError("Сервис оплаты временно недоступен. Попробуйте позднее");
            }

        }

        @Override
        public void onCancelled() {
            if (loadingView != null)
                loadingView.hideLoading();
            // Reports a localized "Cancelled" message.
            view.onPaymentError("Отменено");
        }

        @Override
        public void onError(Exception ex) {
            // The raw message goes to a debug toast, the localized one to the view.
            ToastMaster.Debug(context, ex.getMessage());
            view.onPaymentError(ex.getLocalizedMessage());
            if (loadingView != null)
                loadingView.hideLoading();

        }
    };


    UserConsentDialog.OnYesNoButtonClicListener onYesNoButtonClicListener = new UserConsentDialog.OnYesNoButtonClicListener() {
        @Override
        public void onYesButtonClick() {
            // On consent the dialog closes, the view is told payment is starting, and the payment
            // screen opens with the stored order.
            dialog.closeDialog();
            view.onPaymentStart();
            showOrderPayment();
        }

        @Override
        public void onNoButtonClick() {
            if (dialog != null)
                dialog.closeDialog();

        }
    };

    private void showOrderPayment() {
        if (orderinformation != null && orderinformation.order != null) {
            Intent paymentIntent = new Intent(context, OrderPaymentActivity.class);
            // The payment URL travels under the extra key payment_url; whatever reads this intent
            // must use the same key.
            paymentIntent.putExtra("payment_url", orderinformation.order.paymentUrl);
            context.startActivity(paymentIntent);
        }
    }

    private void showDocumentDialog() {
        try {
            if (orderinformation != null && orderinformation.document != null) {
                dialog = new UserConsentDialog();
                dialog.setUrl("file://" + context.getFilesDir() + File.separator + "doc.html");
                dialog.setOnYesNoBtnClickListener(onYesNoButtonClicListener);
                dialog.setOriginalDocumentInClinicTextVisibility(true);
                // Any exception while building or showing the dialog becomes a toast saying the
                // service agreement could not be opened, and the order is not paid.
                dialog.show(fragmentManager, "OrderPaymentDocument");

            }
        } catch (Exception ex) {
            ToastMaster.Message(context, "Не удалось открыть договор на оказание услуг. ");
        }
    }

    /**
     * Body for the GUID endpoint, identifying the patient by personal data, phone, barcode and the
     * appointment record.
     */
    public static class CreateOrderRequest {
        public int medorgId;
        public String surname;
        public String name;
        public String patronimic;
        public String sex;
        public String bornDate;
        public String phone;
        public int sourceType;
        public String barcode;
        public String recordGUID;
    }

    /**
     * Body for the idr endpoint; it carries an idr value in place of phone, source type, barcode
     * and record GUID.
     */
    public static class CreateOrderIdrRequest {
        public int medorgId;
        public String surname;
        public String name;
        public String patronimic;
        public String sex;
        public String bornDate;
        public String idr;
    }

    /**
     * Implemented by the screen: it supplies the context, fragment manager and loading view read
     * on each payOrder call, and receives start and error callbacks.
     */
    public interface IPaymentView {
        void onPaymentError(String message);


        Context getViewContext();

        FragmentManager getViewFragmentManager();

        void onPaymentStart();

        ILoadingView getloadingView();
    }
}
