/*
 * Plain data holder of medorgId, barcode, phone and promoContId, without logic.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

public class GetPromotionsRequest {
    public int medorgId;
    public String barcode;
    public String phone;
    public int promoContId;
}
