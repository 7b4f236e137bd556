/*
 * OnShowPromotionRequest fields plus one extra integer field named idr.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

public class OnCreateRecordFromPromotionRequest extends OnShowPromotionRequest {
    public int idr;
}
