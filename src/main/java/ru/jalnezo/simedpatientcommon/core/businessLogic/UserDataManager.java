/*
 * Keeps the app's patients in a process-wide singleton that mirrors the patient table read through
 * DBHelper. The rows are held in an in-memory list and in two LiveData holders, one for the
 * current patient and one for the whole list. Most read methods call LoadFromDB first; it re-reads
 * every row, makes the row flagged as last selected the current user, and posts the list.
 * Selecting a patient writes that flag through DBHelper, reloads, and registers the device's
 * Firebase token for that patient. Callers get the instance through getInstance, which also stores
 * the latest Context passed in.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.repository.RegisterDeviceHttp;
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService;

public class UserDataManager {

    private static final String TAG = "UserDataManager";
    public static final int ID_MAIN_USER_IN_BD = 1;
    private Context mContext;
    /**
     * Cached rows from the last LoadFromDB call; null until the first load and replaced as a whole
     * on each reload.
     */
    private List<UserDataModel> mUsers;
    /**
     * Observable current patient, set from the last-selected flag in LoadFromDB or posted directly
     * by setCurrentUserAt.
     */
    private MutableLiveData<UserDataModel> mCurrentUser;
    private MutableLiveData<List<UserDataModel>> usersDataModels;
    private UserDataModel mainUser;
    private static UserDataManager instance = null;
    /**
     * Becomes true the first time LoadFromDB reads a non-empty table; nothing here resets it.
     */
    public boolean isAllUsersLoaded = false;
    private UserDataManager() {}

    private UserDataManager(Context context) {
        mContext = context;
        mCurrentUser = new MutableLiveData<>();
        usersDataModels = new MutableLiveData<>();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; a later call with a
     * different Context replaces the stored one, so database access uses the most recently passed
     * Context.
     */
    public static synchronized UserDataManager getInstance(Context context)
    {

        if (instance == null)
            instance = new UserDataManager(context);
        else
        {
            if (instance.mContext != context) {
                instance.mContext = context;
            }
        }
        return instance;
    }

    private void doubleAction(Integer operationCode) {}

    /**
     * Reloads when nothing is current, then falls back to getMainUser when no row carries the
     * last-selected flag; with an empty table the result is null.
     */
    public UserDataModel getCurrentUser() {
        if (mCurrentUser == null || mCurrentUser.getValue() == null) LoadFromDB();
        if (mCurrentUser != null && mCurrentUser.getValue() != null) return mCurrentUser.getValue();
        return getMainUser();
    }


    public LiveData<List<UserDataModel>> getUsersDataLD() { return usersDataModels; }

    public LiveData<UserDataModel> getLiveCurrentUser() { return mCurrentUser; }

    public String getBarcodeObserver(Context context, int clinicId, int patientId){
        return AuthorizationManager.getUserBarcode(context, clinicId, patientId);
    }

    public String getBarcodeObserver(int clinicId, int patientId){
        return AuthorizationManager.getUserBarcode(mContext, clinicId, patientId);
    }

    /**
     * Re-reads the table on every call, so the returned list is whatever DBHelper.ReadPatients
     * produced on this call.
     */
    public List<UserDataModel> getUsers()
    {
        LoadFromDB();
        return this.mUsers;
    }

    /**
     * Reloads only when the cache is null or empty, then scans linearly by PatientId and returns
     * null when nothing matches.
     */
    public UserDataModel getLocalUser(int patientId) {
        if (mUsers == null || mUsers.size() == 0)
            LoadFromDB();

        for (UserDataModel user : mUsers) {
            if (user.PatientId == patientId) return user;
        }
        return null;
    }


    /**
     * The cached main user is reused only while findPatient still finds an equal row in the
     * database, which reads the whole table. Otherwise the first cached row is used; if the cache
     * is empty, it reloads and returns the first row without storing it.
     */
    public UserDataModel getMainUser()
    {
        if (mainUser != null && mainUserIsCorrect()) return mainUser;

        UserDataModel newMainUser = getFirstUser();
        if (newMainUser == null)
        {
            LoadFromDB();
            return getFirstUser();
        }
        this.mainUser = newMainUser;
        return newMainUser;
    }

    private boolean mainUserIsCorrect()
    {
        return mainUser != null && (findPatient(mainUser));
    }

    /**
     * Returns the element at index 0 of the cached list, or null when the cache is null or empty;
     * it never touches the database.
     */
    public UserDataModel getFirstUser()
    {
        if (mUsers == null || mUsers.size() == 0)
            return null;
        else
        {
            UserDataModel firstUser = mUsers.get(0);
            int maxId = firstUser.PatientId;
            for (UserDataModel user : mUsers)
            {
                int patientId = user.PatientId;
                if (patientId > maxId)
                {
                    maxId = patientId;
                }
            }
            return firstUser;
        }
    }

    /**
     * Deletes each row returned by a fresh getUsers read; the cache and both LiveData holders keep
     * their old contents until the next load.
     */
    public void DeleteAllUser()
    {
        DBHelper dbHelper = new DBHelper(mContext);
        for (UserDataModel user: getUsers())
        {
            dbHelper.DeletePatientData(user.PatientId);
        }
    }

    /**
     * Replaces the cache with the table contents and makes the first row flagged isLastSelected
     * the current user. It sets that user only when the row differs by equals, so observers are
     * not re-notified for the same user. setValue throws off the main thread, and the catch then
     * falls back to postValue. The list LiveData is posted only when isEquallyList reports a
     * difference, and the method returns this so calls can be chained.
     */
    public UserDataManager LoadFromDB()
    {
        DBHelper dbHelper = new DBHelper(mContext);
        this.mUsers = dbHelper.ReadPatients();
        if (mUsers != null && mUsers.size() > 0){
            isAllUsersLoaded = true;
            for (int i = 0; i < mUsers.size(); i++) {
                if (!mUsers.get(i).isLastSelected()) continue;
                if (!Objects.equals(mCurrentUser.getValue(), mUsers.get(i))) {
                    try {
                        mCurrentUser.setValue(mUsers.get(i));
                    } catch (Exception e) {

                        mCurrentUser.postValue(mUsers.get(i));
                    }
                }
                break;
            }
            if (!isEquallyList(this.mUsers))
                usersDataModels.postValue(mUsers);
        }

        return this;
    }

    /**
     * A failed cast of either list to ArrayList is caught and counted as a difference, so the list
     * gets posted.
     */
    private boolean isEquallyList(List<UserDataModel> checkedUsersList)
    {
        ArrayList<UserDataModel> a;
        ArrayList<UserDataModel> b;
        try {
            a = (ArrayList<UserDataModel>) usersDataModels.getValue();
            b = (ArrayList<UserDataModel>) checkedUsersList;
        } catch (Exception e) {
            return false;
        }

        if (a != null && b.size() > 0) {
            if (a.size() != b.size() && b != null)
                return false;
        }
        if (b != null && b.size() > 0) return false;

        for (int i = 0; i < b.size(); i++) {
            if (!b.get(i).equals(a.get(i)))
                return false;
        }
        return true;
    }

    private void deleteAction()
    {
        Runnable newRunnable = new Runnable() {
            @Override
            public void run() {
                CheckActionsRequest request =
                        ActionsRepositoryManager.getCheckActionsRequestModel(mContext);
                CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(mContext, request);

                if (response != null && response.NotFoundedActions !=null){
                    ActionsRepositoryManager.deleteAction(response, mContext);
                }
            }};

            new Thread(newRunnable).start();
    }

    /**
     * Inserts through its own DBHelper and closes it, then reloads so the cache and LiveData
     * include the new row; returns the model that AddPatient gave back.
     */
    public UserDataModel AddToDB(UserDataModel newUser)
    {
        DBHelper dbHelper = new DBHelper(mContext);
        UserDataModel addedUser = dbHelper.AddPatient(newUser);
        dbHelper.close();
        LoadFromDB();
        return addedUser;
    }

    /**
     * Reads the whole table on each call and matches with UserDataModel.equals; the in-memory
     * cache is not consulted.
     */
    public boolean findPatient(UserDataModel user)
    {
        DBHelper dbHelper = new DBHelper(mContext);
        for (UserDataModel patient : dbHelper.ReadPatients())
            if (patient.equals(user)) return true;

        return false;
    }

    /**
     * Add new UserDataModel into DB
     * @param newUser of UserDataModel
     * @return newUser, or null if the patient already exists
     */
    public UserDataModel addPatientElseNotUser(UserDataModel newUser) {
        // Unlike AddToDB this does not reload, so mUsers and the LiveData keep their old contents
        // until the next LoadFromDB. It returns the argument itself, not the result of AddPatient.
        DBHelper dbHelper = new DBHelper(mContext);
        if (!findPatient(newUser)) {
            dbHelper.AddPatient(newUser);
            return newUser;
        }
        return null;
    }

    /**
     * Marks the patient selected, then reloads, so mUsers carries the new selection flags. On
     * success the row read back is posted and replaces the cached entry. Returns false when the
     * select fails or the row is missing.
     */
    public boolean setCurrentUserAt(int id)
    {
        DBHelper dbHelper = new DBHelper(mContext);
        if (dbHelper.SelectUser(id))
        {
            LoadFromDB();
            UserDataModel user = dbHelper.ReadPatient(id);
            if (user != null)
            {
                // postValue delivers on the main thread later, so observers see the row read back
                // right after selection even if LoadFromDB already set a value.
                mCurrentUser.postValue(user);
                if (mUsers != null)
                    for (int i = 0; i < mUsers.size(); i++ )
                    {
                        if (mUsers.get(i).PatientId == id)
                        {
                            // Replaces the cached entry so that the list and mCurrentUser hold the
                            // same object.
                            mUsers.set(i, user);
                            break;
                        }
                    }
                // Token fetch and registration failures are caught and logged inside
                // registerFirebaseToken, so they do not change the true result.
                registerFirebaseToken(mContext, id);
                return true;
            }
        }
        return false;
    }

    public void registerFirebaseToken(Context context, int patientId) {
        // The clinic id is parsed outside the try, so a non-numeric clinic_identificator resource
        // throws to the caller; only the token steps below are caught.
        int clinicId = Integer.parseInt(context.getResources().getString(R.string.clinic_identificator));
        try {
            String firebaseToken = new FirebaseMessageService().getFirebaseToken(mContext);
            new RegisterDeviceHttp().RegisterDevice(mContext, clinicId, patientId, firebaseToken);
            SLogger.i("Firebase ", "firebase token :" + firebaseToken);
        } catch (Exception e) {
            SLogger.e("Firebase ", "firebase token : error");
            e.printStackTrace();
        }
    }

    public List<UserDataModel> getPatientAtClinicId(int id) {
        return (new DBHelper(mContext)).ReadPatientsAtClinicId(id);
    }

    /**
     * Unlike setCurrentUserAt, this ignores whether SelectUser succeeded and leaves the choice of
     * current user to LoadFromDB's last-selected scan. user must be non-null because FIO and
     * PatientId are read from it.
     */
    public void setCurrentUser(UserDataModel user)
    {
        Log.d(TAG, "Выбран пользователь " + user.FIO());
        DBHelper dbHelper = new DBHelper(mContext);
        dbHelper.SelectUser(user.PatientId);
        LoadFromDB();
        registerFirebaseToken(mContext, user.PatientId);
    }

    /**
     * Loads only when the cache was never filled; an empty cached list is returned as false
     * without re-reading.
     */
    public boolean IsUsersExists()
    {
        if (mUsers == null) LoadFromDB();
        if (mUsers == null) return false;
        return mUsers.size() > 0;
    }

    /**
     * Удаление пользователя по идентификатору клиники и идентификатору пациента
     * @param idClinic идентификатор клиники в бд
     * @param patientId идентификатор пациента в бд
     */
    public void removeUserAndAuthorization(int idClinic, int patientId)
    {
        DBHelper dbHelper = new DBHelper(mContext);
        dbHelper.DeletePatientData(patientId);
        dbHelper.DeleteAuthenticationInformation(idClinic, patientId);
        // getUsers reloads after the deletes, so the posted list no longer has the removed
        // patient; postValue delivers it later on the main thread.
        usersDataModels.postValue(getUsers());
    }

    /**
     * Scans the cached list without reloading, so mUsers must already be loaded; each patient's
     * barcode is computed and compared, and getCurrentUser is the fallback when none matches.
     */
    public UserDataModel getUserFromBarcode(int idClinic, String codeBar) {
        for (UserDataModel user: mUsers) {
            if (getBarcodeObserver(mContext, idClinic, user.PatientId).equals(codeBar)) {
                return user;
            }
        }
        return getCurrentUser();
    }

    public void setUserFromBarcode(int idClinic, String codeBar) {
        setCurrentUser(getUserFromBarcode(idClinic, codeBar));
    }

    /**
     * Uses setValue, so it must run on the main thread; it clears only the LiveData, while mUsers
     * and the database rows stay as they are.
     */
    public void removeAccount() {
        mCurrentUser.setValue(null);
        usersDataModels.setValue(new ArrayList<>());
    }
}
