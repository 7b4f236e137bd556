/*
 * Reply listing the patient's problems; a null list counts as a failed load.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import java.util.List;

public class ProblemListResponse {
    public List<ProblemInfo> problems;
}
