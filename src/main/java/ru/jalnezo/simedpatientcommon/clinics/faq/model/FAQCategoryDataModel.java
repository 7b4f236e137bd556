/*
 * A named FAQ category and its question and answer pairs.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq.model;

import java.util.List;

public class FAQCategoryDataModel {
    public String name;
    public List<Question> questions;

    public static class Question {
        public String question;
        public String answer;
    }
}
