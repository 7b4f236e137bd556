/*
 * Shows notifications from all clinics by reusing ClinicMessagesFragment's screen as it is;
 * getInstance creates it without arguments.
 */
package ru.jalnezo.simedpatientcommon.notifications;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.messages.ClinicMessagesFragment;

/**
 * Уведомления всех клиник: ClinicMessagesFragment без аргументов
 */
public class NotificationsFragment extends ClinicMessagesFragment {

    public static Fragment getInstance() {
        return new NotificationsFragment();
    }
}
