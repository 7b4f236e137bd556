/*
 * Holds one patient stored on the device: public identity fields plus two private flags, phone
 * confirmation and whether this patient was the last one selected. FIO joins the non-blank name
 * parts, and toString reuses it. equals and hashCode cover every field, flags included, so two
 * copies of the same patient differ when either flag differs.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.Objects;

/**
 * A patient stored on this device (a PATIENT row). Compared by value.
 */
public class UserDataModel {
    public int PatientId;
    public String Phone;
    public String Name;
    public String Surname;
    public String Patronymic;
    public String Birthdate;
    public String Gender;
    public Integer Role;
    /**
     * Can be changed after construction through setPhoneConfirmed, unlike lastSelected, which only
     * the constructor sets.
     */
    private boolean phoneConfirmed;
    private boolean lastSelected;

    public UserDataModel(int id, String phone, String name, String surname, String patronymic, String birthdate,
                         String gender, boolean phoneConfirmed, boolean lastSelected, Integer role) {
        this.PatientId = id;
        this.Phone = phone;
        this.Name = name;
        this.Surname = surname;
        this.Patronymic = patronymic;
        this.Birthdate = birthdate;
        this.Gender = gender;
        this.phoneConfirmed = phoneConfirmed;
        this.lastSelected = lastSelected;
        this.Role = role;
    }

    public boolean isPhoneConfirmed() {
        return phoneConfirmed;
    }

    public void setPhoneConfirmed(boolean phoneConfirmed) {
        this.phoneConfirmed = phoneConfirmed;
    }

    public boolean isLastSelected() {
        return lastSelected;
    }

    /**
     * Surname, name and patronymic, the missing parts left out.
     */
    public String FIO() {
        // Trims each part and skips null or blank ones, adding a space only between kept parts.
        // For Surname "Petrova", Name " Anna " and a null Patronymic it returns "Petrova Anna";
        // with all three blank it returns an empty string.
        StringBuilder fio = new StringBuilder();
        for (String part : new String[]{Surname, Name, Patronymic}) {
            if (part != null && !part.trim().isEmpty()) {
                if (fio.length() > 0) fio.append(' ');
                fio.append(part.trim());
            }
        }
        return fio.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserDataModel)) return false;
        UserDataModel that = (UserDataModel) o;
        return PatientId == that.PatientId && phoneConfirmed == that.phoneConfirmed && lastSelected == that.lastSelected
                && Objects.equals(Phone, that.Phone) && Objects.equals(Name, that.Name)
                && Objects.equals(Surname, that.Surname) && Objects.equals(Patronymic, that.Patronymic)
                && Objects.equals(Birthdate, that.Birthdate) && Objects.equals(Gender, that.Gender)
                && Objects.equals(Role, that.Role);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten values that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(PatientId, Phone, Name, Surname, Patronymic, Birthdate, Gender, Role, phoneConfirmed, lastSelected);
    }

    @Override
    public String toString() {
        // Shows only the id, phone, joined name and selection flag; birthdate, gender, role and
        // confirmation are left out.
        return "PatientId: " + PatientId + "; Phone: " + Phone + "; FIO: " + FIO() + "; Selected: " + lastSelected;
    }
}
