/*
 * Creates, extends and reads server-side conversations through UcApi with the session token. The
 * create variants share one path that sends the request on an io thread and, on success, has
 * SessionManager refresh messages before handing the new conversation id to the callback. Failures
 * report the HTTP code, or -1 when the request threw. findConversationById blocks its caller
 * instead, and toMessageBean turns its result into the message the chat screens open.
 */
package app.client.core.manager;

import app.client.core.messaging.SessionManager;
import app.client.core.net.UcApi;

import com.belrito.android.umslibrary.model.JID;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import common.core.lib.logging.Logger;
import common.core.lib.model.ChatThread;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * Conversations created and kept on the server. The callbacks run off the main thread.
 */
public class ConversationService {

    private static final String TAG = "ConversationService";
    private static ConversationService instance;

    public static synchronized ConversationService getInstance() {
        if (instance == null) {
            instance = new ConversationService();
        }
        return instance;
    }

    /**
     * Read for each request, so every call uses the session's current token.
     */
    private static String token() {
        return SessionManager.getInstance().getToken();
    }

    private void create(String name, List<String> members, String text, ConversationManager.ConversationCreate callback) {
        UcApi.ConversationInfo request = new UcApi.ConversationInfo();
        request.name = name;
        request.members = members;
        request.text = text;
        Schedulers.io().scheduleDirect(() -> {
            try {
                Response<UcApi.ConversationInfo> response = UcApi.get().createConversation(token(), request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    // Messages are refreshed before onSuccess runs.
                    SessionManager.getInstance().refreshMessages();
                    callback.onSuccess(new Conversation(response.body().conversationId));
                } else {
                    // For example, a 403 reply reaches onError as 403; a success without a body
                    // also reports its code here.
                    callback.onError(response.code());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Conversation not created", e);
                // -1 marks a request that never produced a response.
                callback.onError(-1);
            }
        });
    }

    public void createConversationByEmail(String email, String text, ConversationManager.ConversationCreate callback) {
        // One-to-one conversations have no name and a single member.
        create(null, Collections.singletonList(email), text, callback);
    }

    public void createConversationByPhone(String phone, String text, ConversationManager.ConversationCreate callback) {
        create(null, Collections.singletonList(phone), text, callback);
    }

    public void createGroupConversation(String name, String[] members, String text, ConversationManager.ConversationCreate callback) {
        create(name, Arrays.asList(members), text, callback);
    }

    public void addParticipants(String conversationId, ArrayList<String> members) {
        Schedulers.io().scheduleDirect(() -> {
            try {
                // The response is not inspected; only a thrown exception is logged.
                UcApi.get().addParticipants(token(), conversationId, members).execute();
            } catch (Exception e) {
                Logger.error(TAG, "Participants not added", e);
            }
        });
    }

    /**
     * Reads the conversation from the server; null when it is unknown. Runs on the caller's thread.
     */
    public ChatThread findConversationById(String conversationId) {
        try {
            // Blocks on the network, so callers must be off the main thread.
            Response<UcApi.ConversationInfo> response = UcApi.get().getConversation(token(), conversationId).execute();
            if (response.isSuccessful() && response.body() != null) {
                return new ChatThread(response.body().conversationId, response.body().name, response.body().members);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Conversation not read", e);
        }
        return null;
    }

    /**
     * The conversation as the chat screens open it: a chat of the user's with its members, who
     * name it and receive the replies.
     */
    public MessageBean toMessageBean(ChatThread thread) {
        MessageBean message = new MessageBean();
        message.setWindowId(thread.getConversationId());
        message.setType("chat");
        // The user is set as the sender.
        message.setFrom(SessionManager.getInstance().getUserJid());
        ArrayList<JID> members = new ArrayList<>();
        for (String member : thread.getMembers()) {
            members.add(new JID(member));
        }
        message.setMembers(members);
        // For example, members a and b give the recipient "a, b", which also becomes the contact
        // id.
        message.setTo(String.join(", ", thread.getMembers()));
        message.setContactId(message.getTo());
        return message;
    }
}
