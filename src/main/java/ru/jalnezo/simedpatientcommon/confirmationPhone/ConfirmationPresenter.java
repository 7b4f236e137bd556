/*
 * Drives the phone confirmation screen and turns each task's outcome into calls on
 * IConfirmationView. It loads the patient's phone through ConfirmationRepository, requests a
 * confirmation code with SendPhoneToConfirm, and submits the typed code with SendCodeToConfirm.
 * Both requests share one listener, which tells the replies apart by result type and keeps
 * isCodeReceived and isConfirmationSuccess across calls. A countdown re-enables the resend button,
 * but it only starts while no code has been received. ConfirmUserPhone stores the final confirmed
 * state through the repository.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import android.content.Context;
import android.os.CountDownTimer;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.PatientIdentificationModel;

public class ConfirmationPresenter {

    String TAG = "ConfirmationPresenter";

    private final int medorgId;
    private boolean isConfirmationSuccess;
    private boolean isCodeReceived = false;
    private String mPhone;
    IConfirmationView view;
    ConfirmationRepository repository;

    private final Context mContext;
    private int patientId;

    private CountDownTimer mTimer;

    /**
     * The constructor is private, so instances come only from NewInstance. It looks up the phone
     * for patientId before any request can be sent.
     */
    private ConfirmationPresenter(
            IConfirmationView view,
            Context context,
            int patientId) {

        this.view = view;
        mContext = context;

        repository = new ConfirmationRepository();

        setPatientId(patientId);
        setPhone(repository.getPatientPhone(context, patientId));

        // The clinic_identificator resource is parsed as an int. If it is not an integer,
        // Integer.parseInt throws NumberFormatException and the presenter is not created.
        medorgId = Integer.parseInt(context.getResources().getString(R.string.clinic_identificator));
    }

    public static ConfirmationPresenter NewInstance(IConfirmationView view,
                                                    Context context,
                                                    int patientId) {
        return new ConfirmationPresenter(view, context, patientId);
    }

    private void setPhone(String phone) {
        this.mPhone = phone;
    }

    private void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    public void onResendButtonClick() {
        SLogger.d(TAG, "onResendButtonClick не реализован");
    }

    public void onConfirmButtonClick(String code) {
        if (repository != null) {
            // SendCodeToConfirm is static, so the repository field only decides whether the call
            // happens. A non-null return is error text that is shown at once, without waiting for
            // any task callback.
            String err = ConfirmationRepository.SendCodeToConfirm(mContext, mAsyncSendListener, mPhone, code, medorgId);
            if (err != null) {

                view.onConfirmationFailure(err);
            }
        }
    }

    public void onConfirmationStart() {
        if (repository != null) {
            String err = ConfirmationRepository.SendPhoneToConfirm(mContext, mAsyncSendListener, mPhone, medorgId);
            if (err != null) {
                view.onConfirmationFailure(err);
            }
        }
    }

    public void ConfirmUserPhone(boolean confirmed) {
        repository.confirmPhone(mContext, confirmed, patientId);
    }


    /**
     * One listener serves both AsyncPhoneSender and AsyncCodeSender, so each callback must cope
     * with either request's result.
     */
    OnAsynchronousProcessingChangesListener mAsyncSendListener = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
            view.onResendButtonEnabled(false);
            SLogger.w(TAG, "onPreExecute");

            // Every request disables the resend button. After a code has arrived, no new countdown
            // starts, so nothing in this listener re-enables the button.
            if (!isCodeReceived) {
                // The countdown runs 60000 ms with a tick every 1000 ms. Integer division drops
                // the fraction, so 59400 ms remaining shows as 59. onFinish turns resend back on.
                mTimer = new CountDownTimer(60000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        view.onMessageChange("seconds remaining: " + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        view.onResendButtonEnabled(true);
                    }
                }.start();
            }
        }

        @Override
        public void doInBackground() {
            SLogger.w(TAG, "doInBackground");
        }

        @Override
        public void onPostExecute(Object result) {
            if (result != null) {
                if (result instanceof PatientIdentificationModel.ConfirmationCode) {
                    PatientIdentificationModel.ConfirmationCode confirmationCode =
                            (PatientIdentificationModel.ConfirmationCode) result;

                    // An httpCode of 0 is shown as a connection failure. Any other status,
                    // including an error status, counts as a received code. The code text, or an
                    // empty string when it is null, is put into the view.
                    if (confirmationCode.httpCode == 0) {
                        view.onConfirmationFailure("Ошибка. Проверьте подключение к интернету");
                    } else {
                        isCodeReceived = true;
                        String code = confirmationCode.code != null ? confirmationCode.code : "";
                        view.setCode(code);
                        view.onMessageChange("Введите код из SMS сообщения");
                    }
                } else if (result instanceof PatientIdentificationModel.ConfirmationCodeResult) {
                    // AsyncCodeSender sets result true only for an HTTP 200 reply, so any other
                    // reply reaches the wrong-code message.
                    isConfirmationSuccess = ((PatientIdentificationModel.ConfirmationCodeResult) result).result;
                    if (!isConfirmationSuccess)
                        view.onConfirmationFailure("Введён неверный код");
                }
            } else {
                view.onConfirmationFailure("Ошибка. Проверьте подключение к интернету");
            }

            // isConfirmationSuccess is a field, so this check sees the latest code check result
            // even when the current callback comes from the phone request.
            if (isConfirmationSuccess) {
                view.onConfirmationSuccess();
            }
        }

        @Override
        public void onCancelled() {
            SLogger.w(TAG, "onCancelled");
            // mTimer is created only in onPreExecute while no code has been received. Both
            // onCancelled and onError stop the most recently started countdown.
            mTimer.cancel();
        }

        @Override
        public void onError(Exception e) {
            SLogger.w(TAG, e.toString());
            mTimer.cancel();
        }
    };
}
