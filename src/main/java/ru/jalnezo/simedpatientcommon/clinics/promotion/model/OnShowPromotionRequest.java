/*
 * Plain data holder of promoId, medorgId, barcode and phone fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

public class OnShowPromotionRequest {
    public int promoId;
    public int medorgId;
    public String barcode;
    public String phone;
}
