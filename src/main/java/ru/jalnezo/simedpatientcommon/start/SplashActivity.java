package ru.jalnezo.simedpatientcommon.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: goes on to StartActivity with the extras it was opened with (a notification's
 * target), and closes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StartActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }
}
