package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

/**
 * A category a problem is filed under; the spinner shows its name.
 */
public class ProblemCategory {
    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
