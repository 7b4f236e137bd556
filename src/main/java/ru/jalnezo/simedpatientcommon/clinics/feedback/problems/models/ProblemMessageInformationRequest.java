/*
 * One problem's request plus a message id, for marking read or fetching images.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class ProblemMessageInformationRequest extends ProblemInformationRequestModel {
    public long messageId;
}
