/*
 * Holds a clinic with its logo, description, card data and list of branches, and compares two
 * clinics field by field, including their branches. Persistence is delegated: saveChanges and
 * AddToDB each build a new DBHelper from the context and pass this object to it. Branch lookups by
 * id go through the Branches list, which may be null until it is filled.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

/***
 * Модель, обобщающая данные о клинике и хранящая данные из стандартной таблицы клиник
 */
public class ClinicDataModel {
    public int ClinicId;
    public String Name;
    public boolean IsAvailableInetReception;
    public Bitmap Logo;
    public String LogoString;
    public String ClinicDescription;
    public boolean IsAuthorized;
    public String CardSring;
    public Bitmap Card;
    public boolean CardIsLoaded = false;

    public List<BranchDataModel> Branches;

    public int getClinicId() {
        return ClinicId;
    }

    public void setClinicId(int clinicId) {
        ClinicId = clinicId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isAvailableInetReception() {
        return IsAvailableInetReception;
    }

    public void setAvailableInetReception(boolean availableInetReception) {
        IsAvailableInetReception = availableInetReception;
    }

    /**
     * Only 1 means true; 0, 2 and -1 all set the flag to false.
     */
    public void setAvailableInetReception(int isAvailableInetReception) {
        if (isAvailableInetReception == 1)
            IsAvailableInetReception = true;
        else
            IsAvailableInetReception = false;
    }

    public Bitmap getLogo() {
        return Logo;
    }

    public void setLogo(Bitmap logo) {
        Logo = logo;
    }

    public String getClinicDescription() {
        return ClinicDescription;
    }

    public void setClinicDescription(String clinicDescription) {
        ClinicDescription = clinicDescription;
    }

    public boolean isEquals(ClinicDataModel clinicForCompare) {
        if(clinicForCompare.getClinicId() != getClinicId()) return false;
        // equals is called on the argument's Name, so that Name must be non-null, while this
        // object's Name may be null.
        if(!clinicForCompare.Name.equals(Name)) return false;
        if(clinicForCompare.IsAvailableInetReception != IsAvailableInetReception) return false;
        //region В этом блоке проверяется описание клиники
        if(!Objects.equals(clinicForCompare.ClinicDescription, ClinicDescription)) return false;
        // endregion

        //region В этом блоке проверяется список филиалов у клиники
        if(this.Branches == null)
            this.Branches = new ArrayList<>();

        // A null branch list on either object is replaced in place by an empty list, so the
        // comparison changes both objects as a side effect.
        if(clinicForCompare.Branches == null)
            clinicForCompare.Branches = new ArrayList<>();

        if(clinicForCompare.Branches.size() != this.Branches.size()) return false;
        // Counts pairs with the same medorgId and branchId across both lists, and each such pair
        // must also pass IsEquals. Example: this clinic has (1,10),(1,11) and the other has
        // (1,10),(1,12). The sizes match at 2, but only one pair is found, so finded is 1 and the
        // result is false.
        int finded = 0;

        for(BranchDataModel i : this.Branches)
        {
            for(BranchDataModel j : clinicForCompare.Branches)
            {
                if(i.medorgId == j.medorgId && i.branchId == j.branchId)
                {
                    finded ++;
                    if(!i.IsEquals(j))
                        return false;
                }
            }
        }

        // Duplicate id pairs raise the count once per pair: two (1,10) entries on each side give
        // 4, not 2, and the check fails.
        if(finded != this.Branches.size()) return false;
        //endregion

        return true;
    }

    public String getLogoString() {
        return LogoString;
    }

    /**
     * Each call opens a fresh DBHelper and passes this object to EditClinic.
     */
    public void saveChanges(Context context) {
        new DBHelper(context).EditClinic(this);
    }

    public void AddToDB(Context context)
    {
        new DBHelper(context).AddClinic(this);
    }

    /**
     * Returns the first branch with the given branchId, or null when Branches is null or holds no
     * such branch.
     */
    public BranchDataModel getLocalBranchAt(int branchId)
    {
        if(Branches == null)
            return null;

        for(BranchDataModel branch : Branches)
            if(branch.branchId == branchId)
                return branch;

        return null;
    }

    @Override
    public String toString() {
        // Branches print through BranchDataModel.toString, so branch coordinates are not shown.
        return "ClinicDataModel{" +
                "ClinicId-" + ClinicId +
                ", Name-" + Name +
                ", IsAvailableInetReception-" + IsAvailableInetReception +
                ", Logo-" + Logo +
                ", ClinicDescription-" + ClinicDescription +
                ", IsAuthorized-" + IsAuthorized +
                ", LogoString-" + LogoString +
                ", CardSring-" + CardSring +
                ", Card-" + Card +
                ", CardIsLoaded-" + CardIsLoaded +
                ", Branches-" + Branches +
                '}';
    }
}
