package ru.jalnezo.simedpatientcommon.clinics.faq.model;

import java.util.List;

/**
 * The clinic's FAQ as the server sends it.
 */
public class FAQDataModel {
    public List<FAQCategoryDataModel> categories;
}
