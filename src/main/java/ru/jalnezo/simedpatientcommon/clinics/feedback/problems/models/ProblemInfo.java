package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import java.util.List;

/**
 * A patient's problem: its text, category, state and the messages exchanged with the clinic.
 */
public class ProblemInfo {
    public int problemId;
    public String message;
    public int categoryId;
    public ProblemState state;
    public List<ProblemMessage> messages;

    /**
     * True when the clinic wrote a message the patient has not read yet.
     */
    public boolean hasUnread() {
        if (messages != null)
            for (ProblemMessage item : messages)
                if (item.source == 1 && !item.readed)
                    return true;
        return false;
    }

    public static class ProblemState {
        public String stateName;
    }
}
