/*
 * Empty reply body for adding a message; any non-null instance means success.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

public class AddMessageToProblemRequestResponse {
}
