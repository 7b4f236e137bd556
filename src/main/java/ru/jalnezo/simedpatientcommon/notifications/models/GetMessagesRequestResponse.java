/*
 * Holds the list of Message objects that a messages request returns.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

import java.util.List;

public class GetMessagesRequestResponse {
    public List<Message> messages;
}
