/*
 * Notification kind with id 2, a subtype of the sealed NotificationType.
 */
package ru.jalnezo.simedpatientcommon.notifications.models

class Notification: NotificationType() {
    override val id = 2
}
