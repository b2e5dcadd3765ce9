/*
 * Holds a server conversation's id, name and member list, all three fixed at construction.
 */
package common.core.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation held on the server: its id, name and members.
 */
public class ChatThread {

    private final String conversationId;
    private final String name;
    private final List<String> members;

    public ChatThread(String conversationId, String name, List<String> members) {
        this.conversationId = conversationId;
        this.name = name;
        // A null member list becomes empty, so getMembers never returns null; a list that is
        // passed in is kept, not copied, so later changes to it show here.
        this.members = members != null ? members : new ArrayList<>();
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getName() {
        return name;
    }

    public List<String> getMembers() {
        return members;
    }
}
