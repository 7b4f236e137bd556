/*
 * Shows the page at the given URL in a WebView, with an optional notice about the clinic's
 * original document, and reports the yes or no choice to a listener. The setters must be called
 * before the view is created, because onCreateView reads the fields only once.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.jalnezo.simedpatientcommon.R;

/**
 * Shows a document (a contract) from a URL and asks the user to agree to it.
 */
public class UserConsentDialog extends DialogFragment {

    public interface OnYesNoButtonClicListener {
        void onYesButtonClick();

        void onNoButtonClick();
    }

    /**
     * Held in plain fields rather than fragment arguments, so a recreated dialog starts with a
     * null url, a hidden notice and no listener.
     */
    private String url;
    private boolean originalDocumentInClinicVisible;
    private OnYesNoButtonClicListener listener;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnYesNoBtnClickListener(OnYesNoButtonClicListener listener) {
        this.listener = listener;
    }

    public void setOriginalDocumentInClinicTextVisibility(boolean visible) {
        originalDocumentInClinicVisible = visible;
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the host has saved its state.
     */
    public void closeDialog() {
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_user_consent, container, false);
        WebView webView = view.findViewById(R.id.wv_document);
        webView.getSettings().setAllowFileAccess(true);
        // Without a url the WebView stays blank.
        if (url != null) webView.loadUrl(url);
        view.findViewById(R.id.tv_original_document)
                .setVisibility(originalDocumentInClinicVisible ? View.VISIBLE : View.GONE);
        // Yes leaves dismissing to the listener, for example through closeDialog.
        view.findViewById(R.id.btn_yes).setOnClickListener(v -> {
            if (listener != null) listener.onYesButtonClick();
        });
        view.findViewById(R.id.btn_no).setOnClickListener(v -> {
            // No closes the dialog itself only when no listener is set; a set listener takes over
            // the dismissal.
            if (listener != null) listener.onNoButtonClick();
            else closeDialog();
        });
        return view;
    }
}
