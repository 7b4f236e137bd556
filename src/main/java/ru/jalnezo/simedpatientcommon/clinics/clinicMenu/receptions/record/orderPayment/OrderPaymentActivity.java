package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ru.jalnezo.simedpatientcommon.R;

/**
 * The payment service's page for an order (extra "payment_url"), opened inside the app.
 */
public class OrderPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_payment);
        WebView webView = findViewById(R.id.wv_payment);
        webView.getSettings().setJavaScriptEnabled(true);
        // The payment pages and their redirects stay in this view.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("payment_url");
        if (url != null) webView.loadUrl(url);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
    }
}
