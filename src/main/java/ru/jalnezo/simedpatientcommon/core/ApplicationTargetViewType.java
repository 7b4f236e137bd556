/*
 * Maps the numeric codes that name a target screen to enum constants and back: getTypeCode gives a
 * constant's code, and getValue looks a code up in a map filled once from values() when the class
 * loads.
 */
package ru.jalnezo.simedpatientcommon.core;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationTargetViewType  {
        unknown(0),
        reception_record(1),
        SiMedMobileProblem(2),
        emr_documents(3),
        notification(100),
        Action(101);

    private final int applicationTargetViewType;
    private static final Map<Integer, ApplicationTargetViewType> map = new HashMap<>();

    static {
            for (ApplicationTargetViewType type : ApplicationTargetViewType.values()) {
                map.put(type.applicationTargetViewType, type);
            }
    }

    public static ApplicationTargetViewType getValue(int applicationTargetViewType) {
            return map.get(applicationTargetViewType);
    }

    /**
     * Parses the text as a decimal int first, so "3" gives emr_documents. Text that isn't an
     * integer throws NumberFormatException, and an unlisted code such as 5 gives null, as the int
     * overload does.
     */
    public static ApplicationTargetViewType getValue(String applicationTargetViewTypeString) {
        return map.get(Integer.parseInt(applicationTargetViewTypeString));
    }

    ApplicationTargetViewType(int applicationTargetViewType) {
            this.applicationTargetViewType = applicationTargetViewType;
        }

    public int getTypeCode() {
            return this.applicationTargetViewType;
        }
    }
