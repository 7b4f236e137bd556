/*
 * Dialog that lists the stored patients as single-choice items, labelled by full name or by phone
 * when the name is empty, with the current patient preselected. Confirming makes the chosen
 * patient current and then calls the NextFragment set beforehand; cancelling does neither. The
 * choice is kept in the selected field, which item clicks update.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Lets the user pick which stored patient the next screen is for. The pick becomes the current
 * patient, then the next fragment is started.
 */
public class SelectUserFragment extends DialogFragment {

    private NextFragment nextFragment;
    /**
     * Index into the users list. It stays 0, the first item, when there is no current patient or
     * the current one is not in the list.
     */
    private int selected;

    public void setNextFragment(NextFragment nextFragment) {
        this.nextFragment = nextFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final UserDataManager userManager = UserDataManager.getInstance(requireContext());
        final List<UserDataModel> users = userManager.getUsers();
        UserDataModel current = userManager.getCurrentUser();
        String[] names = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            names[i] = users.get(i).FIO().isEmpty() ? users.get(i).Phone : users.get(i).FIO();
            // Patients are matched by PatientId, not by object identity.
            if (current != null && users.get(i).PatientId == current.PatientId)
                selected = i;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("Выберите пациента")
                .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                    }
                })
                .setPositiveButton("Далее", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards an empty list, where selected is still 0 and users.get(0) would
                        // throw.
                        if (selected < users.size())
                            userManager.setCurrentUserAt(users.get(selected).PatientId);
                        // Without a NextFragment set, Далее only changes the current patient.
                        if (nextFragment != null)
                            nextFragment.startNextFragment();
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }
}
