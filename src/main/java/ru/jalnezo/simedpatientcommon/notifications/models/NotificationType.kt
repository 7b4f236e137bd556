/*
 * Sealed root of notification kinds; each subclass shown fixes a constant integer id.
 */
package ru.jalnezo.simedpatientcommon.notifications.models

sealed class NotificationType {
    abstract val id: Int
}
