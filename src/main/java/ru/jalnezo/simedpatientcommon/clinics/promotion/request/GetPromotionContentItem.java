/*
 * Plain data holder of medorgId, barcode, phone and promoContId fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

public class GetPromotionContentItem {
    public int medorgId;
    public String barcode;
    public String phone;
    public int promoContId;
}
