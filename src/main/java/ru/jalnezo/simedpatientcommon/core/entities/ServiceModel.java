/*
 * Holds a service with its ids, texts, duration, deadline, price and tax, and converts it to an
 * InternetRecordService request entry. It also supports a field-by-field copy and value equality
 * over all eleven fields.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.Objects;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.recordConfirmation.ReceptionRecordHTTPRequest;

public class ServiceModel {
    public int id;
    public int doct_id;
    public int serv_grp_id;
    public String name;
    public String code;
    public String description;
    public int duration;
    public String deadline;
    public double price;
    //Налог на добавленную стоимость
    public int nds;
    public int serv_type_id;

    /**
     * Copies price into cost and id into servId, while number and count come from the caller. The
     * other fields are not carried over.
     */
    public ReceptionRecordHTTPRequest.InternetRecordService toInternetEntryModel(int number, int count) {
        ReceptionRecordHTTPRequest.InternetRecordService ir = new ReceptionRecordHTTPRequest.InternetRecordService();
        ir.cost = price;
        ir.count = count;
        ir.number = number;
        ir.servId = id;

        return ir;
    }

    /**
     * Every field is copied by assignment; strings are immutable, so the copy shares no mutable
     * state with the original.
     */
    public ServiceModel clone() {
        ServiceModel copy = new ServiceModel();
        copy.id = id;
        copy.doct_id = doct_id;
        copy.serv_grp_id = serv_grp_id;
        copy.name = name;
        copy.code = code;
        copy.description = description;
        copy.duration = duration;
        copy.deadline = deadline;
        copy.price = price;
        copy.nds = nds;
        copy.serv_type_id = serv_type_id;

        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceModel serviceModel = (ServiceModel) o;
        // price is compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 are
        // different. hashCode uses the same fields, so equal objects get equal hashes.
        return id == serviceModel.id &&
                doct_id == serviceModel.doct_id &&
                serv_grp_id == serviceModel.serv_grp_id &&
                duration == serviceModel.duration &&
                Double.compare(serviceModel.price, price) == 0 &&
                nds == serviceModel.nds &&
                serv_type_id == serviceModel.serv_type_id &&
                Objects.equals(name, serviceModel.name) &&
                Objects.equals(code, serviceModel.code) &&
                Objects.equals(description, serviceModel.description) &&
                Objects.equals(deadline, serviceModel.deadline);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, doct_id, serv_grp_id, name, code, description, duration, deadline, price, nds, serv_type_id);
    }
}
