/*
 * Keeps the current access token as process-wide LiveData, shared through a lazily created
 * singleton. refresuToken posts this installation's client GUID from AuthPreferences to the
 * sign-in service's token endpoint and sets the update flag while the request runs. It then
 * publishes the received token, or a token rebuilt from the stored username and token when the
 * request gives nothing, or null.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * The access token of this device from the sign-in service. getIsUpdate is true while a refresh
 * runs and never null.
 */
public class AccountUtils {

    private static AccountUtils instance;

    private final MutableLiveData<TokenModel> mTokenModel = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsUpdate = new MutableLiveData<>(false);

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AccountUtils getInstance(Context context) {
        if (instance == null)
            instance = new AccountUtils();
        return instance;
    }

    public LiveData<TokenModel> getTokenModel() {
        return mTokenModel;
    }

    public LiveData<Boolean> getIsUpdate() {
        return mIsUpdate;
    }

    /**
     * Asks the sign-in service for a token for this device's client id. Without an answer the
     * token stored before is used; with none stored the user is told.
     */
    public void refresuToken(Context context) {
        final Context appContext = context.getApplicationContext();
        final AuthPreferences preferences = new AuthPreferences(appContext);
        ClientGUID client = new ClientGUID();
        client.GUID = preferences.getClientGuid();
        String url = appContext.getString(R.string.server_authorization_url) + appContext.getString(R.string.token_api);
        new HttpAsyncHelper<>(url, new OnSimpleProcessingChangesListener<TokenModel>() {
            @Override
            public void onPreExecute() {
                // LiveData.setValue must run on the main thread, so these callbacks are expected
                // to arrive there.
                mIsUpdate.setValue(true);
            }

            @Override
            public void onPostExecute(TokenModel token) {
                // When the server gives nothing but a token is stored, observers get the stored
                // token with its username, so an offline start still has credentials.
                if (token == null && !StringHelper.IsNullOrWhiteSpace(preferences.getAuthToken())) {
                    token = new TokenModel();
                    token.userName = preferences.getUsername();
                    token.access_token = preferences.getAuthToken();
                }
                // The user is warned only when neither the server nor storage has a token;
                // observers still receive null.
                if (token == null)
                    ToastMaster.Message(appContext, "Нет связи с сервером. Повторите попытку позже");
                mTokenModel.setValue(token);
                mIsUpdate.setValue(false);
            }

            @Override
            public void onError(Exception e) {
                // A network error is handled exactly like an empty response, including the
                // stored-token fallback and clearing the update flag.
                onPostExecute(null);
            }
        }).post(client, TokenModel.class);
    }
}
