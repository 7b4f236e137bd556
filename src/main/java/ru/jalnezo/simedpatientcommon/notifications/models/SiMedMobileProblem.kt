package ru.jalnezo.simedpatientcommon.notifications.models

/**
 * Уведомление о проблемах с si-Med mobile
 */
class SiMedMobileProblem: NotificationType() {
    /**
     * Id 2 marks si-Med mobile problem notifications within these models.
     */
    override val id = 2
}
