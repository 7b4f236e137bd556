package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/**
 * A promotion banner: its text and, if any, its image as base64.
 */
public class Promotion {
    public String bannerText;
    public String bannerImage;
}
