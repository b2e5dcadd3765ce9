package app.client.core.model;

/**
 * A row of a conversation: a message or anything else the conversation list shows.
 */
public interface ChatItem {
}
