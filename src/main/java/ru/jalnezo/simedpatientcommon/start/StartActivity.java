/*
 * Runs the start-up authorization flow that leads to MainIntentAndListener. initUI observes the
 * token and the update flag published by AccountUtils, and StartBusinessLogic asks AccountUtils to
 * refresh the token. The first non-null token is saved to AuthPreferences and leads, only once
 * because of mIsShownNecFragment, to showFirstNecessaryFragment. That method wraps a welcome
 * fragment carrying the main-activity extras in AndromedaPrivateAccessFragmentManager and shows a
 * PrivateFragment. The chain then reports back through onSuccessfulCompletion or
 * onFailedCompleteon, and showAnotherActivity hands over to the main activity with the same
 * extras.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences;
import ru.jalnezo.simedpatientcommon.clinics.authentication.PrivateFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseStartActivity;
import ru.jalnezo.simedpatientcommon.core.basicComponents.IInnerActivityConductor;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.log.AddToLogAsync;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.AndromedaPrivateAccessFragmentManager;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.PhoneConfirmationFragment;
import ru.jalnezo.simedpatientcommon.start.authorizationChain.WelcomeFragment;

import senatorov.roman.simedpatient_security.managers.AppLock;

public class StartActivity extends BaseStartActivity implements IChainManager, IInnerActivityConductor {

    private final String  TAG = "StartActivity";
    private AccountManager mAccountManager;

    private TokenModel mToken;
    /**
     * Null until a true value arrives; the update observer only ever assigns true.
     */
    private Boolean mIsUpdate;

    private ViewModelProvider vmProvider;
    private AndromedaPrivateAccessFragmentManager mPrivateAccessFragmentManager;

    /**
     * Set at the start of showFirstNecessaryFragment so neither observer shows the first fragment
     * twice.
     */
    private boolean mIsShownNecFragment = false;

    @Override
    protected void initUI() {
        vmProvider = new ViewModelProvider(this);
        // Each non-null token overwrites the stored user name and auth token, while the first
        // fragment is shown only for the first one.
        AccountUtils.getInstance(this).getTokenModel().observe(this, new Observer<TokenModel>() {
            @Override
            public void onChanged(TokenModel token) {
                mToken = token;
                if (token != null) {
                    AuthPreferences authPreferences = new AuthPreferences(StartActivity.this);
                         authPreferences.setUsername(mToken.userName);
                         authPreferences.setAuthToken(mToken.access_token);
                    if (!mIsShownNecFragment)
                        showFirstNecessaryFragment();
                }
            }
        });
        AccountUtils.getInstance(this).getIsUpdate().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean booleanValue) {
                // A false value shows the fragment when it differs from mIsUpdate. Since mIsUpdate
                // is only null or true, that holds either way, so the outcome rests on the token
                // being present and the flag not yet set.
                if (booleanValue)
                    mIsUpdate = booleanValue;
                else {
                    if ((mIsUpdate != booleanValue) && (!mIsShownNecFragment) &&
                            (mToken != null))
                        showFirstNecessaryFragment();
                }
            }
        });
    }

    @Override
    protected void StartBusinessLogic() {
        AccountUtils.getInstance(this).refresuToken(this);

    }

    @Override
    public void showAnotherActivity() {

        // Posted to the UI thread so the chain may call this from a background thread before
        // starting the activity and finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartActivity(getMainActivityClass(), getMainActivityExtras());
                finish();
            }
        });
    }

    private void showFirstNecessaryFragment() {
        mIsShownNecFragment = true;
        ConfirmationViewModel confirmationViewModel = vmProvider.get(ConfirmationViewModel.class);
        // The clinic id comes from a string resource; a non-numeric value makes parseInt throw
        // here.
        int siMedClinicId = Integer.parseInt(getResources().getString(R.string.clinic_identificator));
        Fragment createdFragment = new WelcomeFragment();
        // Extras are copied into the welcome fragment's arguments only when there are any, each as
        // a string under its own key.
        if (getMainActivityExtras().size() > 0) {
            Bundle args = new Bundle();
            Iterator it = getMainActivityExtras().entrySet().iterator();
            while(it.hasNext()){
                Map.Entry entry = (Map.Entry)it.next();
                Log.i(TAG, "MapExtras = " + (String)entry.getKey() + " " + (String)entry.getValue());
                args.putString((String)entry.getKey(), (String)entry.getValue());
            }
            createdFragment.setArguments(args);
        }
        mPrivateAccessFragmentManager =
                new AndromedaPrivateAccessFragmentManager(
                        this, createdFragment, confirmationViewModel);
        mPrivateAccessFragmentManager.setClinicId(siMedClinicId);

        PrivateFragment privateFragment = PrivateFragment.newInstance(siMedClinicId, 0);
        privateFragment.setPrivateFragmentManager(mPrivateAccessFragmentManager);
        // Shown without a back-stack entry, so back does not return to an earlier start screen.
        ChangeFragment(privateFragment, TAG, false);
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected int getViewFrameContainerId() {
        return R.id.start_frame;
    }

    @Override
    public Class getMainActivityClass() {
        return MainIntentAndListener.class;
    }

    @Override
    public void openPinCreation() {
        Intent i = new Intent(this, CustomPinActivity.class);
        i.putExtra("type", AppLock.ENABLE_PINLOCK);
        startActivityForResult(i, 11);
    }

    @Override
    protected Fragment getAuthorizationFragment() {
        return new PhoneConfirmationFragment();
    }

    @Override
    public void onSuccessfulCompletion(String targetActivity, HashMap<String, String> data) {
        // Only an on_start value equal to exactly "True" restarts through SplashActivity; "true"
        // or a missing key takes the other branch.
        if ((data != null) && (data.containsKey("on_start") && "True".equals(data.get("on_start")))) {
            StartActivity(SplashActivity.class, null);
            finish();
        }
        else {
            // The patient id is reset before the manager picks the next fragment, which then
            // replaces the current one without a back-stack entry.
            mPrivateAccessFragmentManager.ResetPatientId();
            Fragment frg = mPrivateAccessFragmentManager.GetNecessaryFragment();
            ChangeFragment(frg, TAG, false);

            AddToLogAsync.addToLog(this, AddToLogAsync.WARNING, "StartActivity onAuthorizationReceive",
                    "targetFragment - " + frg.getTag() + " from" + targetActivity);

            // After the profile-creation step the pin setup opens on top of the chosen fragment.
            if (targetActivity.equals("NewProfileFragment"))
                openPinCreation();

        }

    }

    @Override
    public void onFailedCompleteon(String targetActivity, String message) {
        // A failure only shows the message as a long toast; the current screen stays.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
