/*
 * Patient request fields plus the id of one problem.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class ProblemInformationRequestModel extends UserInformationRequestModel {
    public int problemId;
}
