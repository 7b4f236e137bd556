/*
 * Handles Firebase Cloud Messaging callbacks for the patient app: received pushes, delivered
 * intents and token refreshes. Every received message first starts a fetch of the current user's
 * new messages and is then routed by its payload. Data-only messages, and bodiless ones with
 * objectType "101", start a background check of server actions. Messages with a body are routed by
 * their numeric objectType to a full message refetch, a local system notification or opening the
 * document screen. The refreshed token is kept in private SharedPreferences, written by onNewToken
 * and read back through getFirebaseToken.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.jvm.JvmStatic

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.database.ActionsDBHelper
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.NewPushNotificationHelper
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener

class FirebaseMessageService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
        /**
         * The preferences file name and the key inside it are the same string; saveTokenBD writes
         * this pair and getFirebaseToken reads it.
         */
        const val SHARED_PREFERENCES_FIREBASE = "FIREBASE_NOTIFICATION_TOKEN"
        const val FIREBASE_TOKEN = "FIREBASE_NOTIFICATION_TOKEN"

        //получить токен
        @JvmStatic
        @Throws(Exception::class)
        fun getFirebaseToken(context: Context): String? {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE)
            // "-1" is the sentinel for a token never saved, so a stored value of "-1" also ends in
            // the exception below.
            val token = sharedPreferences.getString(FIREBASE_TOKEN, "-1")
            if (token != "-1") {
                return token
            } else {
                // Callers must catch this, for example when the token is read before onNewToken
                // has ever run.
                throw Exception("not token")
            }
        }
    }


    /**
     * Called when message is received.
     * @param remoteMessage Object represent a message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.messageId)

        // Runs before any payload check, so every message starts a load of unconfirmed messages
        // whatever its type.
        loadNotificationInBD()
        createModalWindow()
        // No notification block means a data-only push, which goes straight to the server action
        // check.
        if (remoteMessage.notification == null) {
            // data payload to notification.
            action()
        } else {
            val notification = remoteMessage.notification
            Log.d(TAG, "Message Notification Body: " + notification?.body)
            // apply returns the non-null body, so the run branch below runs only when the body is
            // null, never after sendNotification.
            notification?.body?.apply {
                sendNotification(remoteMessage)

            } ?: run {
                // Only a bodiless notification whose objectType is exactly the string "101"
                // triggers the action check; any other is dropped.
                if (remoteMessage.data["objectType"] != null && remoteMessage.data["objectType"] == "101"){
                    action()
                }
            }
        }
    }

    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)

        // Every intent passing through handleIntent also starts the unconfirmed-message load after
        // the superclass has handled it.
        loadNotificationInBD()

        // Write logging
        intent.extras?.let {
            val objectType = it.getString("objectType")
            Log.i(TAG, "objectType in handleIntent $objectType")
        }
    }

    private fun action() {
        // The HTTP check and the database reads run on a new plain thread, off the thread that
        // delivered the push.
        val actionThread = object : Runnable {
            override fun run() {
                // Without a current user there is no request model, and the thread ends without
                // contacting the server.
                val requestModel = getCheckActionsRequestModel(baseContext) ?: return
                val response = ActionsHttpRepository.checkActionsRequest(baseContext, requestModel)
                val actions = response?.Actions
                if (actions != null) {
                    for (action in actions) {
                        // Each action is processed on its own: a failure is logged with its type
                        // and GUID, and the loop goes on to the next one.
                        try {
                            ActionsRepositoryManager.processingServerAction(baseContext, action, requestModel)
                        } catch (e: Exception) {
                            // Inside the Runnable object, this refers to that object, not to the
                            // service, so the tag is taken from its class.
                            SLogger.e(this::class.java.simpleName , "Ошибка во время обработки Action. " + action.actionType + " " + action.ActionGUID)
                        }
                    }
                }
            }
        }
        Thread(actionThread).start()
    }

    private fun getCheckActionsRequestModel(context: Context): CheckActionsRequest? {
        val checkActionsRequest = CheckActionsRequest()
        val userDataModel = UserDataManager.getInstance(context).LoadFromDB().currentUser ?: return null
        // The clinic id here comes from the XML config, while loadNotificationInBD and
        // processingAction take it from ClinicDataManager.
        checkActionsRequest.medorgId = DataPathDefault.clinicIdLoadFromXml(context)
        checkActionsRequest.phone = userDataModel.Phone
        checkActionsRequest.barcode = UserDataManager.getInstance(context).getBarcodeObserver(
            checkActionsRequest.medorgId,
            userDataModel.PatientId
        )
        // Lists the GUIDs of actions stored locally as unfinished for this clinic and barcode.
        checkActionsRequest.GUIDs = getUnfinishedActionGUIDs(context, checkActionsRequest.medorgId, checkActionsRequest.barcode)
        return checkActionsRequest
    }

    private fun getUnfinishedActionGUIDs(context: Context, medorgId: Int, barcode: String): List<String>{
        val dbHelper = DBHelper(context)
        // With no clinic-patient row the GUID list is empty, but the request is still built and
        // sent.
        val clinicPatientDataModel = dbHelper.ReadClinic_Patient(medorgId, barcode) ?: return ArrayList()
        val actionsDBHelper = ActionsDBHelper(dbHelper)
        val unfinishedActions = actionsDBHelper.readAllUnfinishedActions(clinicPatientDataModel.Id)
        return getGUIDsOnly(unfinishedActions)
    }

    /**
     * Maps the entities to their guid values in the same order; an empty list gives an empty list.
     */
    private fun getGUIDsOnly(entities: List<ActionEntity>): List<String> {
        val result: MutableList<String> = ArrayList()
        for (entity in entities) {
            val guid: String = entity.guid
            result.add(guid)
        }
        return result
    }

    /**
     * Called when the FCM registration token is updated.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        // SharedPreferences apply updates the in-memory copy at once, so getFirebaseToken sees the
        // new token even before the disk write ends.
        saveTokenBD(token)
    }

    //сохранение токена в хранилище
    private fun saveTokenBD(token: String) {
        val sharedPref = applicationContext.getSharedPreferences(SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPref.edit()
        editor.putString(FIREBASE_TOKEN, token)
        editor.apply()
    }

    private fun createModalWindow() {
    }

    /**
     * Обработка полученного FCM-сообщения по его objectType
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        val objectType = remoteMessage.data["objectType"]

        try {
            // A missing objectType drops the message; a non-numeric one is logged and dropped.
            val objectTypeInt = (objectType ?: return).toInt()
            val data = remoteMessage.data

            actionProcessing(
                objectTypeInt,
                data,
                remoteMessage.notification
            )
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Неправильный формат получаймого linkedObjectType")
            e.printStackTrace()
        }
    }

    private fun actionProcessing(
        objectType: Int,
        data: Map<String, String>,
        notification: RemoteMessage.Notification?
    ) {
        // Write logging
        Log.i(FirebaseMessageService.TAG, "Object type $objectType")
        // A Map lookup returns null for a missing key rather than throwing, so a push without
        // objectId leaves objectID null, not "-1".
        var objectID: String? = "-1"
        try {
            objectID = data["objectId"]
        } catch (e: Exception) {
        }
        var clinicPatientGid: String? = "-1"
        try {
            clinicPatientGid = data["clientCard"]
        } catch (e: Exception) {
        }

        // Only the four listed types act; any other value falls into the empty else and the push
        // is ignored.
        when (ApplicationNotificationType.getValue(objectType)) {
            ApplicationNotificationType.notification -> {
                // Generic notices also refetch every message, not only new ones; the stored
                // message gets its one notification from NotificationAlarmReceiver.
                processingAction()
            }
            ApplicationNotificationType.reception_record -> { //запись на прием
                // The notification id is derived from the type and the object id, and needSaveBD
                // is passed as false.
                showNotification(notification, NotificationType.ReceptionRecord, objectType, objectID, false)
            }
            ApplicationNotificationType.DocumentForReview -> { // документ к просмотру
                // A document for review opens the activity directly instead of posting a
                // notification; FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                // service context.
                val notificationIntent = Intent(baseContext, MainIntentAndListener::class.java)
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The type, client card and document id travel as string extras, and the card and
                // id may be null.
                notificationIntent.putExtra("target_type", objectType.toString())
                notificationIntent.putExtra("clientCard", clinicPatientGid)
                notificationIntent.putExtra("DOC_ID", objectID)
                this@FirebaseMessageService.startActivity(notificationIntent)
            }
            ApplicationNotificationType.SiMedMobileProblem -> {
                showNotification(notification, NotificationType.SiMedMobileProblem, objectType, objectID, false)
            }
            else -> {}
        }
    }

    /**
     * Генерация ключа для уведомления
     * его значение получается из objectId + objectType
     */
    private fun getGenerateIdNotification(objectType: Int, objectId: String?): Int {
        // The result is type times 10000 plus the numeric object id: type 1 with objectId "37"
        // gives 10037, and a null or non-numeric id counts as 0, giving 10000.
        val coefficient = 10000
        var objectIdInt = 0
        try {
            objectIdInt = objectId?.toInt() ?: 0
        } catch (e: NumberFormatException) {
        }

        return objectType * coefficient + objectIdInt
    }

    /*
       * Показывает уведомление
       */
    private fun showNotification(
        notification: RemoteMessage.Notification?,
        notificationType: NotificationType,
        objectType: Int,
        objectId: String?,
        needSaveBD: Boolean
    ) {
        val notificationId = getGenerateIdNotification(objectType, objectId)

        // The !! holds on the shown paths, because showNotification is reached only through
        // sendNotification, which runs only when the push carried a notification with a body.
        val originBody = notification!!.body

        val title = notification.title

        //генерация времени создания уведомления
        val createDateTime = DateTimeHelper().setDateTimeNow().toString()

        // The clinic id is taken from a string resource and must parse as an Int.
        val clinicId = resources.getString(R.string.clinic_identificator).toInt()

        // A null or empty body produces no notification at all.
        if (originBody != null && (originBody != "")) {

            // The derived id, title, body and creation time go into the model, which
            // NewPushNotificationHelper turns into the system notification.
            val newNotification = NotificationApp(clinicId,
                notificationId,
                title,
                originBody,
                createDateTime,
                null,
                false,
                false,
                notificationType,
                "",
                0,
                objectType,
                objectId,
                false,
                0,
                0)
            NewPushNotificationHelper.newInstance(baseContext, newNotification).build()

        }
    }

    /**
     * Requests only unconfirmed messages for the user loaded from the database, and returns
     * quietly when no user is logged in.
     */
    private fun loadNotificationInBD() {
        Log.i(TAG, "Загрузка всех сообщений")

        val dataManager = ApplicationDataManager.getInstance(baseContext)
        val userDataManager = dataManager.userManager

        val model = userDataManager.LoadFromDB()
        val userDataModel = model.currentUser
        if (userDataModel == null) return
        Log.i(TAG, "USER not null")

        val messageRepositoryManager = MessageRepositoryManager()
        val messagesRequestModel = GetMessagesRequest()
        //загружать все неподтвержденные
        messagesRequestModel.onlyNew = true
        messagesRequestModel.messageType = 0
        messagesRequestModel.phone = userDataModel.Phone
        messagesRequestModel.medorgId = ClinicDataManager.getInstance(baseContext).applicationClinicId
        // The barcode is looked up for the same clinic id that is sent in the request.
        messagesRequestModel.barcode = UserDataManager.getInstance(baseContext)
            .getBarcodeObserver(messagesRequestModel.medorgId, userDataModel.PatientId)
        messageRepositoryManager.startHttpLoading(baseContext, messagesRequestModel)


        Log.i(
            TAG, "Загрузка всех сообщений для ${userDataModel.Phone}" +
                    " bar = ${messagesRequestModel.barcode} " +
                    "med = ${messagesRequestModel.medorgId}"
        )
    }

    /**
     * Сохранение полученного сообщения в базу
     */
    private fun saveDB(notificationModel: NotificationApp) {
        // Replaces the generated notification id with the database row id returned by
        // AddNotification, narrowed to Int.
        val idBD = DBHelper(baseContext).AddNotification(notificationModel)
        notificationModel.notificationId = idBD.toInt()
    }


    /*
    * выполняем какие-либо действия, связанные с полученным пушем
     */
    private fun processingAction() {
        // Builds the same request as loadNotificationInBD, but reads currentUser without reloading
        // from the database and returns when it is null.
        val context: Context = this
        val userDataManager = UserDataManager.getInstance(context)
        //получить текущего пользователя
        val userDataModel = userDataManager.currentUser ?: return
        val messageRepositoryManager = MessageRepositoryManager()
        val messagesRequestModel = GetMessagesRequest()
        // Unlike loadNotificationInBD, onlyNew is false here, so confirmed messages are fetched
        // again as well.
        messagesRequestModel.onlyNew = false
        messagesRequestModel.messageType = 0
        messagesRequestModel.phone = userDataModel.Phone
        messagesRequestModel.medorgId = ClinicDataManager.getInstance(context).applicationClinicId
        messagesRequestModel.barcode = UserDataManager.getInstance(context)
            .getBarcodeObserver(messagesRequestModel.medorgId, userDataModel.PatientId)
        messageRepositoryManager.startHttpLoading(context, messagesRequestModel)
    }

}
