/*
 * Shows a summary of the booking from the shared view model, prices the selected services through
 * BasketInformationPresenter, sends the record and then offers payment. The total received in
 * updateBasketinformation goes into the record as orderSum and decides whether the pay button
 * appears. The record id returned by the server becomes the order's recordGUID, so payment is
 * reachable only after a successful record. The fragment passes itself as the loading view to the
 * presenter and the payment interactor, and its showLoading disables both buttons.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentInteractor;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models.PrepareInternetEntryBasketRequest;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.models.PrepareInternetEntryBasketRequestResponse;
import ru.jalnezo.simedpatientcommon.core.ILoadingView;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Last step of the record chain: the booking and its basket, the record sent to the server, and
 * payment of the order when the record has a cost.
 */
public class RecordConfirmationFragment extends BaseRecordFragment
        implements IBasketInformationView, OrderPaymentInteractor.IPaymentView {

    private ReceptionRecordViewModel vm;
    private UserDataModel user;
    /**
     * The patient's card for this clinic; it stays null when no user is logged in.
     */
    private String barcode;
    /**
     * Stays 0 until the basket is priced, and for a booking without services, so such a record is
     * sent with orderSum 0 and gets no pay button.
     */
    private double basketSum;
    /**
     * Set only by a successful record, and sent by payOrder as recordGUID.
     */
    private String recordId;

    private TextView mTvInfo, mTvSum, mTvStatus;
    private ProgressBar mPb;
    private Button mBtnRecord, mBtnPay;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_record_confirmation;
    }

    @Override
    protected void initUI(View rootView) {
        mTvInfo = rootView.findViewById(R.id.tv_record_info);
        mTvSum = rootView.findViewById(R.id.tv_basket_sum);
        mTvStatus = rootView.findViewById(R.id.tv_status);
        mPb = rootView.findViewById(R.id.pb_confirmation);
        mBtnRecord = rootView.findViewById(R.id.btn_record);
        mBtnPay = rootView.findViewById(R.id.btn_pay);
        // Hidden until the record succeeds and has a cost.
        mBtnPay.setVisibility(View.GONE);
        mPb.setVisibility(View.GONE);
        rootView.findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
        mBtnRecord.setOnClickListener(v -> sendRecord());
        mBtnPay.setOnClickListener(v -> payOrder());
    }

    @Override
    protected void initData(View rootView) {
        vm = getRecordViewModel();
        // May be null; the summary then shows "-" and sendRecord refuses to send.
        user = UserDataManager.getInstance(rootView.getContext()).getCurrentUser();
        if (user != null)
            barcode = UserDataManager.getInstance(rootView.getContext())
                    .getBarcodeObserver(vm.getMedorganizationId().getValue(), user.PatientId);

        StringBuilder info = new StringBuilder();
        info.append("Пациент: ").append(user == null ? "-" : user.FIO());
        if (vm.getSelectedDoctor().getValue() != null)
            info.append("\nСпециальность: ").append(vm.getSelectedDoctor().getValue().name);
        if (vm.getSelectedWorker().getValue() != null)
            info.append("\nВрач: ").append(vm.getSelectedWorker().getValue().name);
        // Reversing the three yyyy-MM-dd parts gives dd.MM.yyyy; the empty string splits into one
        // part and shows "-".
        String[] date = vm.getSelectedReceptionDate().getValue().split("-");
        info.append("\nДата: ").append(date.length == 3 ? date[2] + "." + date[1] + "." + date[0] : "-");
        // Only the first time is shown, since the date step stores exactly one.
        info.append("\nВремя: ").append(vm.getSelectedTimeList().getValue().get(0));
        for (ServiceModel service : vm.getSelectedServices().getValue())
            info.append("\n• ").append(service.name);
        mTvInfo.setText(info);

        // With no services there is nothing to price, so the basket request is skipped.
        if (vm.getSelectedServices().getValue().isEmpty()) {
            mTvSum.setText("Запись без услуг");
            return;
        }
        PrepareInternetEntryBasketRequest request = new PrepareInternetEntryBasketRequest();
        request.medorgId = vm.getMedorganizationId().getValue();
        // Built by the same method as the record's services, so the priced lines and the sent
        // lines match.
        request.services = recordServices();
        mTvSum.setText("Стоимость не рассчитана");
        new BasketInformationPresenter(this).startPreparingBasketInformation(rootView.getContext(), request);
    }

    private List<ReceptionRecordHTTPRequest.InternetRecordService> recordServices() {
        List<ReceptionRecordHTTPRequest.InternetRecordService> services = new ArrayList<>();
        List<ServiceModel> selected = vm.getSelectedServices().getValue();
        // The first argument is i + 1, so the first selected service gets 1, the second 2 and so
        // on.
        for (int i = 0; i < selected.size(); i++) services.add(selected.get(i).toInternetEntryModel(i + 1, 1));
        return services;
    }

    @Override
    public void updateBasketinformation(PrepareInternetEntryBasketRequestResponse response) {
        if (getView() == null) return;
        // Kept for sendRecord, which sends it as orderSum and uses it to decide on payment.
        basketSum = response.sum;
        mTvSum.setText(basketSum > 0 ? "Итого: " + basketSum + " ₽" : "Итого: бесплатно");
    }

    @Override
    public void showLoading() {
        if (getView() == null) return;
        mPb.setVisibility(View.VISIBLE);
        // Both buttons stay off while a request runs, so a second record or payment can't start
        // meanwhile.
        mBtnRecord.setEnabled(false);
        mBtnPay.setEnabled(false);
    }

    @Override
    public void hideLoading() {
        if (getView() == null) return;
        mPb.setVisibility(View.GONE);
        mBtnRecord.setEnabled(true);
        mBtnPay.setEnabled(true);
    }

    private void sendRecord() {
        // The record needs the patient's name and phone, so it is not sent without a user.
        if (user == null) {
            showStatus("Не выбран пациент");
            return;
        }
        ReceptionRecordHTTPRequest.InternetRecordModel record = new ReceptionRecordHTTPRequest.InternetRecordModel();
        record.clientCardNumber = barcode;
        record.Name = user.FIO();
        record.Phone = user.Phone;
        record.MEDORG_ID = vm.getMedorganizationId().getValue();
        record.BRA_ID = vm.getBranchId().getValue();
        record.DOCT_ID = vm.getDoctorId().getValue();
        record.WORK_ID = vm.getWorkerId().getValue();
        record.timeInterval = vm.getSelectedTimeList().getValue().get(0);
        // The server date-time is the stored date, "T", the time and ":00": time 09:30 gives
        // "...T09:30:00".
        record.Date = vm.getSelectedReceptionDate().getValue() + "T" + record.timeInterval + ":00";
        record.orderSum = basketSum;
        record.services = recordServices();
        new ReceptionRecordHTTPRequest(getContext(), new OnSimpleProcessingChangesListener<String>() {
            @Override
            public void onPreExecute() {
                showLoading();
            }

            @Override
            public void onPostExecute(String result) {
                hideLoading();
                // null: refused ("-1"), empty or no answer.
                if (result == null) {
                    showStatus("Не удалось записаться на приём: выбранное время недоступно или нет связи с сервером");
                    return;
                }
                // Stored before the view check, so the id is kept even if the screen is already
                // gone.
                recordId = result;
                if (getView() == null) return;
                // Hiding the button keeps the same record from being sent twice.
                mBtnRecord.setVisibility(View.GONE);
                mTvStatus.setText("Вы записаны на приём");
                // The pay button appears only when the basket was priced above zero.
                if (basketSum > 0) mBtnPay.setVisibility(View.VISIBLE);
            }
        }, record).execute();
    }

    private void payOrder() {
        OrderPaymentInteractor.CreateOrderRequest order = new OrderPaymentInteractor.CreateOrderRequest();
        order.medorgId = vm.getMedorganizationId().getValue();
        order.surname = user.Surname;
        order.name = user.Name;
        order.patronimic = user.Patronymic;
        order.sex = user.Gender;
        order.bornDate = user.Birthdate;
        order.phone = user.Phone;
        order.barcode = barcode;
        order.recordGUID = recordId;
        // The interactor reports back through onPaymentStart, onPaymentError and the loading view
        // of this fragment.
        new OrderPaymentInteractor().payOrder(this, order);
    }

    private void showStatus(String text) {
        // The toast appears even when the view is gone; the status text changes only while the
        // view exists.
        ToastMaster.Message(getContext(), text);
        if (getView() != null) mTvStatus.setText(text);
    }

    @Override
    public void onPaymentError(String message) {
        showStatus(message);
    }

    @Override
    public void onPaymentStart() {
        if (getView() != null) mTvStatus.setText("Переход к оплате заказа");
    }

    @Override
    public Context getViewContext() {
        // Throws if the fragment is no longer attached to an activity.
        return requireActivity();
    }

    @Override
    public FragmentManager getViewFragmentManager() {
        return getParentFragmentManager();
    }

    @Override
    public ILoadingView getloadingView() {
        return this;
    }
}
