/*
 * Part of the replacement of the app lock library senatorov.roman.simedpatient_security (see
 * LockManager): the PIN screen. Extra "type" ENABLE_PINLOCK (0) makes a PIN entered twice and
 * stores it; otherwise it lets the user on only with the stored PIN (back leaves the app). It
 * shows the lock's logo. Views are built in code (the library has no resources here): the logo is
 * android.R.id.icon, the prompt android.R.id.title, the PIN field android.R.id.edit.
 */
package senatorov.roman.simedpatient_security.managers;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AppLockActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = 4;

    private AppLock mAppLock;
    private int mType;
    private String mFirstPin;
    private TextView mTitle;
    private EditText mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppLock = LockManager.getInstance().getAppLock();
        mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setId(android.R.id.icon);
        if (mAppLock.getLogoId() != 0)
            logo.setImageResource(mAppLock.getLogoId());
        mTitle = new TextView(this);
        mTitle.setId(android.R.id.title);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(20);
        mTitle.setText(mType == AppLock.ENABLE_PINLOCK ? "Придумайте PIN-код" : "Введите PIN-код");
        mPin = new EditText(this);
        mPin.setId(android.R.id.edit);
        mPin.setGravity(Gravity.CENTER);
        mPin.setEms(PIN_LENGTH);
        mPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH)
                    onPinEntered(s.toString());
            }
        });
        root.addView(logo);
        root.addView(mTitle);
        root.addView(mPin);
        setContentView(root);
    }

    private void onPinEntered(String pin) {
        mPin.setText("");
        if (mType == AppLock.ENABLE_PINLOCK) {
            if (mFirstPin == null) {
                mFirstPin = pin;
                mTitle.setText("Повторите PIN-код");
                return;
            }
            if (!mFirstPin.equals(pin)) {
                mFirstPin = null;
                mTitle.setText("PIN-коды не совпадают. Придумайте PIN-код");
                return;
            }
            mAppLock.setPasscode(pin);
        } else if (!mAppLock.checkPasscode(pin)) {
            mTitle.setText("Неверный PIN-код");
            return;
        }
        mAppLock.onUnlocked();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mType == AppLock.ENABLE_PINLOCK)
            super.onBackPressed();
        else
            finishAffinity();
    }
}
