/*
 * Holds a doctor's id, name, recordWithoutTime flag and service list. Copies either drop the
 * services or deep-copy them, and equality compares all four fields.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorModel {
    public int id;
    public String name;
    public boolean recordWithoutTime = false;
    public List<ServiceModel> service;

    public DoctorModel() {
    }

    public DoctorModel(int id, String name, boolean recordWithoutTime) {
        this.id = id;
        this.name = name;
        this.recordWithoutTime = recordWithoutTime;
    }

    /***
     * Клонирует модель с параметрами: id, name и recordWithoutTime. Список услуг не клонирует
     */
    public DoctorModel cloneNoService() {
        DoctorModel doc = new DoctorModel(id, name, recordWithoutTime);
        doc.service = new ArrayList<>();
        return doc;
    }

    /**
     * Each service is copied through ServiceModel.clone, so changing a copy's services leaves the
     * original alone. A null list becomes an empty one.
     */
    public DoctorModel clone() {
        DoctorModel doc = new DoctorModel(id, name, recordWithoutTime);
        doc.service = new ArrayList<>();
        if(service != null) {
            for(ServiceModel serv : service) {
                doc.service.add(serv.clone());
            }
        }

        return doc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoctorModel that = (DoctorModel) o;
        // The service list takes part, so a cloneNoService copy of a doctor with services is not
        // equal to it, and a null list differs from an empty one.
        return id == that.id &&
                recordWithoutTime == that.recordWithoutTime &&
                Objects.equals(name, that.name) &&
                Objects.equals(service, that.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, recordWithoutTime, service);
    }

    /**
     * A non-static inner class, so creating one needs an enclosing DoctorModel instance.
     */
    public class DoctorModelList {
        public List<DoctorModel> DoctorModel;
    }
}
