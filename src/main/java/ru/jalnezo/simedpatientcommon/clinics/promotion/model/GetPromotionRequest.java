/*
 * Plain data holder: medorgId, promoId, promoContId, barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

public class GetPromotionRequest {
    public int medorgId;
    public int promoId;
    public int promoContId;
    public String barcode;
    public String phone;
}
