package ru.jalnezo.simedpatientcommon.notifications.models

/**
 * Уведомление о записи на прием
 */
class ReceptionRecord: NotificationType() {
    /**
     * Id 1 marks appointment-booking notifications within these models.
     */
    override val id = 1
}
