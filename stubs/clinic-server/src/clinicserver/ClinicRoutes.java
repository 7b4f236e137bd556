package clinicserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the clinic server stand-in (see ClinicServer): the clinic's doctors (specialties),
 * services, workers and their free days, read from the keys clinic, doctors, services, workers and
 * schedule. A 0 id in a path means "any". Kind 2 is the remote reception (service type 14).
 */
class ClinicRoutes {

    static class Doctor {
        int id;
        String name;
        boolean recordWithoutTime;
        List<Service> service;
    }

    static class Service {
        int id, doct_id, serv_grp_id;
        String name, code, description;
        int duration;
        String deadline;
        double price;
        int nds, serv_type_id;
    }

    static class Worker {
        int workerId, medorgId;
        List<Integer> branchIDs;
        List<Doctor> doctors;
        String surname, name, patronymic, specialization, qualification, description, services, workWith, photo;
        boolean onlyPrepaid;
    }

    static class WorkerList {
        List<Worker> workers = new ArrayList<>();
    }

    /** One day of a worker's schedule; booked times are removed from it. */
    static class Slot {
        int workerId, branchId, doctorId;
        String date;
        List<String> times;
    }

    /** A worker as medic_info sends it (the app's WorkersHTTPLoader.WORKER). */
    static class WorkerInfo {
        String photo, name, specialization, qualification, desc;
        Date freeDay;
        String workWith, services;
        boolean onlyPrepaid;
    }

    static class FreeDays {
        List<WorkerDays> WorkerWorkingDaysList = new ArrayList<>();
    }

    static class WorkerDays {
        int Work_ID;
        List<Day> WorkingDayList = new ArrayList<>();
    }

    static class Day {
        int Branch_ID;
        Date FreeDay;
    }

    private ClinicServer server;

    void register(ClinicServer server) {
        this.server = server;
        server.route("GET", "api/doctors/{medorg}/{kind}", r -> doctors(r.intParam("medorg"), r.intParam("kind"), 0));
        server.route("GET", "api/doctors/{medorg}/{kind}/{branch}", r -> doctors(r.intParam("medorg"), r.intParam("kind"), r.intParam("branch")));
        server.route("GET", "api/services/{medorg}", r -> services(r.intParam("medorg"), 0, 0, 0, 0));
        server.route("GET", "api/services/{medorg}/{doct}/{kind}/{work}/{branch}", r -> services(r.intParam("medorg"),
                r.intParam("doct"), r.intParam("kind"), r.intParam("work"), r.intParam("branch")));
        server.route("GET", "api/workers/{medorg}/{branch}", r -> workers(r.intParam("medorg"), r.intParam("branch")));
        server.route("GET", "api/worker/{medorg}/{work}", r -> workerInfo(r.intParam("medorg"), r.intParam("work")));
        server.route("GET", "api/free_days/{medorg}/{branch}/{doct}/{work}/{kind}", r -> freeDays(r.intParam("medorg"),
                r.intParam("branch"), r.intParam("doct"), r.intParam("work")));
    }

    private <T> List<T> list(String key, Class<T[]> type) {
        return new ArrayList<>(Arrays.asList(ClinicServer.GSON.fromJson(server.data.get(key), type)));
    }

    private boolean isClinic(int medorg) {
        return server.data.getAsJsonObject("clinic").get("id").getAsInt() == medorg;
    }

    private static boolean inBranch(Worker w, int branch) {
        return branch == 0 || w.branchIDs != null && w.branchIDs.contains(branch);
    }

    /** Ids of the specialties of the workers of a branch (0: all). */
    private Set<Integer> doctorIds(int branch) {
        Set<Integer> ids = new HashSet<>();
        for (Worker w : list("workers", Worker[].class))
            if (inBranch(w, branch) && w.doctors != null)
                for (Doctor d : w.doctors)
                    ids.add(d.id);
        return ids;
    }

    private List<Doctor> doctors(int medorg, int kind, int branch) {
        List<Doctor> result = new ArrayList<>();
        Set<Integer> ids = doctorIds(branch);
        if (isClinic(medorg))
            for (Doctor d : list("doctors", Doctor[].class))
                if (ids.contains(d.id)) {
                    d.service = services(medorg, d.id, kind, 0, 0);
                    result.add(d);
                }
        return result;
    }

    private List<Service> services(int medorg, int doct, int kind, int work, int branch) {
        List<Service> result = new ArrayList<>();
        Worker worker = work == 0 ? null : worker(work);
        if (!isClinic(medorg) || work != 0 && worker == null)
            return result;
        Set<Integer> ids = doctorIds(branch);
        for (Service s : list("services", Service[].class)) {
            boolean workerDoes = worker == null || worker.doctors.stream().anyMatch(d -> d.id == s.doct_id);
            if ((doct == 0 || s.doct_id == doct) && (kind == 0 || (kind == 2) == (s.serv_type_id == 14))
                    && workerDoes && ids.contains(s.doct_id))
                result.add(s);
        }
        return result;
    }

    private Worker worker(int workerId) {
        for (Worker w : list("workers", Worker[].class))
            if (w.workerId == workerId) {
                for (Doctor d : w.doctors)
                    for (Doctor known : list("doctors", Doctor[].class))
                        if (known.id == d.id)
                            d.name = known.name;
                return w;
            }
        return null;
    }

    private WorkerList workers(int medorg, int branch) {
        WorkerList result = new WorkerList();
        if (isClinic(medorg))
            for (Worker w : list("workers", Worker[].class))
                if (inBranch(w, branch))
                    result.workers.add(worker(w.workerId));
        return result;
    }

    private Object workerInfo(int medorg, int work) throws ParseException {
        Worker w = worker(work);
        if (!isClinic(medorg) || w == null)
            return new ClinicServer.Reply(404, "no such worker");
        WorkerInfo info = new WorkerInfo();
        info.photo = w.photo;
        info.name = (w.surname + " " + w.name + " " + w.patronymic).trim();
        info.specialization = w.specialization;
        info.qualification = w.qualification;
        info.desc = w.description;
        info.workWith = w.workWith;
        info.services = w.services;
        info.onlyPrepaid = w.onlyPrepaid;
        FreeDays days = freeDays(medorg, 0, 0, work);
        if (!days.WorkerWorkingDaysList.isEmpty())
            info.freeDay = days.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
        return info;
    }

    /** Days from today on with a time left, nearest first, grouped by worker. */
    private FreeDays freeDays(int medorg, int branch, int doct, int work) throws ParseException {
        FreeDays result = new FreeDays();
        if (!isClinic(medorg))
            return result;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String today = format.format(new Date());
        List<Slot> slots = list("schedule", Slot[].class);
        slots.sort(Comparator.comparing(s -> s.date));
        for (Slot s : slots) {
            if (s.times == null || s.times.isEmpty() || s.date.compareTo(today) < 0 || work != 0 && s.workerId != work
                    || branch != 0 && s.branchId != branch || doct != 0 && s.doctorId != doct)
                continue;
            WorkerDays days = null;
            for (WorkerDays d : result.WorkerWorkingDaysList)
                if (d.Work_ID == s.workerId)
                    days = d;
            if (days == null) {
                days = new WorkerDays();
                days.Work_ID = s.workerId;
                result.WorkerWorkingDaysList.add(days);
            }
            Day day = new Day();
            day.Branch_ID = s.branchId;
            day.FreeDay = format.parse(s.date);
            if (days.WorkingDayList.stream().noneMatch(d -> d.Branch_ID == day.Branch_ID && d.FreeDay.equals(day.FreeDay)))
                days.WorkingDayList.add(day);
        }
        return result;
    }
}
