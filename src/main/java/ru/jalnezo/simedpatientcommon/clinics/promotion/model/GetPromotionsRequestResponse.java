/*
 * Empty class that declares no fields or methods at all.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

public class GetPromotionsRequestResponse {
}
