package ru.jalnezo.simedpatientcommon.core.basicComponents;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Start activity: shows its layout, then initUI and StartBusinessLogic; its screens go into
 * getViewFrameContainerId(). The string extras it was launched with are kept for the main activity.
 */
public abstract class BaseStartActivity extends AppCompatActivity {

    protected abstract void initUI();

    protected abstract void StartBusinessLogic();

    protected abstract int getActivityLayoutId();

    protected abstract int getViewFrameContainerId();

    protected abstract Fragment getAuthorizationFragment();

    public abstract Class getMainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayoutId());
        initUI();
        StartBusinessLogic();
    }

    public void ChangeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(getViewFrameContainerId(), fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Starts the activity with the map's entries as string extras (none for a null map).
     */
    public void StartActivity(Class activityClass, Map<String, String> extras) {
        Intent intent = new Intent(this, activityClass);
        if (extras != null)
            for (Map.Entry<String, String> entry : extras.entrySet())
                intent.putExtra(entry.getKey(), entry.getValue());
        startActivity(intent);
    }

    /**
     * The launching intent's string extras (e.g. a notification's target), never null.
     */
    public Map<String, String> getMainActivityExtras() {
        Map<String, String> extras = new HashMap<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            for (String key : bundle.keySet())
                if (bundle.get(key) instanceof String)
                    extras.put(key, bundle.getString(key));
        return extras;
    }
}
