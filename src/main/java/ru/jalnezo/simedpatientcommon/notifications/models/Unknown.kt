/*
 * Fallback notification kind, with id 0.
 */
package ru.jalnezo.simedpatientcommon.notifications.models

class Unknown : NotificationType() {
    override val id = 0
}
