/*
 * Reply to creating a problem, carrying the new problem's id.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class CreateProblemResponseModel {
    public int problemId;
}
