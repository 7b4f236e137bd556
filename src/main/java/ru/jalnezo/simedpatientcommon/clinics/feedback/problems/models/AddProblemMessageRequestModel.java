/*
 * Problem request plus the new message's text, built by copying that request.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class AddProblemMessageRequestModel extends ProblemInformationRequestModel {
    public String message;
}
