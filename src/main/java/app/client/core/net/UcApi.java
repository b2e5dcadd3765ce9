/*
 * Declares the client's REST calls to the UC server as a Retrofit interface and builds a client
 * for it. The nested classes are the JSON shapes Gson fills from replies; the other bodies use
 * library types. A caller first posts credentials to login, keeps the returned Session token and
 * passes it as the Authorization header on each later call. get() reads the server address from
 * settings each time, so every client it returns points at the current address and reports refused
 * signed-in requests to the session manager.
 */
package app.client.core.net;

import app.client.core.manager.AccountManager;
import app.client.core.messaging.SessionManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.FeatureAccessList;
import com.belrito.android.xsilibrary.core.UserProfileData;

import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactGroup;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.ConfigPrefs;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The UC servers' HTTP interface. The address is the server setting uServerAdd.
 */
public interface UcApi {

    /**
     * Reply to login; its token is the value later calls pass in their Authorization header, sent
     * exactly as given with no prefix added here.
     */
    class Session {
        public String token;
        public String userId;
        public String jid;
        /**
         * Stays -1 when the reply has no expiresAt, since Gson builds the object through its
         * no-argument constructor and keeps field defaults for absent keys.
         */
        public long expiresAt = -1;
    }

    class Token {
        public String token;
    }

    class Voicemail {
        public String id;
        public String from;
        public boolean isNew;
    }

    class VoicemailBox {
        public List<Voicemail> messages;
    }

    class Room {
        public String roomId;
        public String ownerJid;
        public int status;
        public String webexUrl;
        public List<String> participants;
    }

    class ConversationInfo {
        public String conversationId;
        public String name;
        public List<String> members;
        public String text;
    }

    class Invite {
        public String roomId;
        public String from;
    }

    class Hub {
        public boolean enabled;
    }

    class CallLog {
        public List<Call> calls;
    }

    /**
     * The request has no Authorization header, so the interceptor in get() never reports a failed
     * login to the session.
     */
    @POST("login")
    retrofit2.Call<Session> login(@Body Map<String, String> credentials);

    @POST("logout")
    retrofit2.Call<Void> logout(@Header("Authorization") String token);

    @GET("token")
    retrofit2.Call<Token> getLoginToken(@Header("Authorization") String token);

    @GET("config")
    retrofit2.Call<ConfigDetailsBean> getConfig(@Header("Authorization") String token);

    @GET("profile")
    retrofit2.Call<UserProfileData> getUserProfile(@Header("Authorization") String token);

    @GET("branding")
    retrofit2.Call<DynamicBrandingResponse> getBranding(@Header("Authorization") String token);

    @GET("featureAccessCodes")
    retrofit2.Call<FeatureAccessList> getFeatureAccessCodes(@Header("Authorization") String token);

    @GET("notifications")
    retrofit2.Call<List<SystemNotificationBean>> getNotifications(@Header("Authorization") String token);

    @GET("callOptions")
    retrofit2.Call<List<AccountManager.CallOption>> getCallOptions(@Header("Authorization") String token);

    @PUT("callOptions")
    retrofit2.Call<Void> putCallOptions(@Header("Authorization") String token, @Body List<AccountManager.CallOption> options);

    /**
     * since is sent as a query parameter, so a since of 1200 becomes messages?since=1200.
     */
    @GET("messages")
    retrofit2.Call<MessageResponse> getMessages(@Header("Authorization") String token, @Query("since") long since);

    @POST("messages")
    retrofit2.Call<MessageBean> sendMessage(@Header("Authorization") String token, @Body SendMessageRequest request);

    @POST("calls")
    retrofit2.Call<Call> placeCall(@Header("Authorization") String token, @Body Call call);

    /**
     * The id fills the path, so id abc gives calls/abc; the map is sent as a JSON object.
     */
    @PUT("calls/{id}")
    retrofit2.Call<Call> updateCall(@Header("Authorization") String token, @Path("id") String id, @Body Map<String, String> state);

    @GET("calls")
    retrofit2.Call<CallLog> getCalls(@Header("Authorization") String token);

    @GET("callSettings")
    retrofit2.Call<Map<String, Object>> getCallSettings(@Header("Authorization") String token);

    @PUT("callSettings")
    retrofit2.Call<Map<String, Object>> putCallSettings(@Header("Authorization") String token, @Body Map<String, Object> settings);

    @PUT("presence/{jid}")
    retrofit2.Call<Map<String, String>> putPresence(@Header("Authorization") String token, @Path("jid") String jid, @Body Map<String, String> presence);

    @GET("voicemail")
    retrofit2.Call<VoicemailBox> getVoicemail(@Header("Authorization") String token);

    @GET("rooms")
    retrofit2.Call<List<Room>> getRooms(@Header("Authorization") String token);

    /**
     * Both the room id and the action are path segments, so the action string picks the endpoint:
     * roomId r1 with action x gives rooms/r1/x.
     */
    @POST("rooms/{id}/{action}")
    retrofit2.Call<Room> moveInRoom(@Header("Authorization") String token, @Path("id") String roomId, @Path("action") String action);

    @GET("contacts")
    retrofit2.Call<List<Contact>> getContacts(@Header("Authorization") String token);

    @GET("invites")
    retrofit2.Call<List<Invite>> getInvites(@Header("Authorization") String token);

    /**
     * The answer goes into the path the same way as the action of moveInRoom, and the reply has no
     * body to read.
     */
    @POST("invites/{id}/{answer}")
    retrofit2.Call<Void> answerInvite(@Header("Authorization") String token, @Path("id") String roomId, @Path("answer") String answer);

    @GET("hub")
    retrofit2.Call<Hub> getHub(@Header("Authorization") String token);

    @GET("groups")
    retrofit2.Call<List<ContactGroup>> getGroups(@Header("Authorization") String token);

    @GET("directory")
    retrofit2.Call<List<ContactInfo>> searchDirectory(@Header("Authorization") String token, @Query("q") String query);

    @POST("conversations")
    retrofit2.Call<ConversationInfo> createConversation(@Header("Authorization") String token, @Body ConversationInfo conversation);

    @GET("conversations/{id}")
    retrofit2.Call<ConversationInfo> getConversation(@Header("Authorization") String token, @Path("id") String id);

    @POST("conversations/{id}/participants")
    retrofit2.Call<ConversationInfo> addParticipants(@Header("Authorization") String token, @Path("id") String id, @Body List<String> members);

    /**
     * ids is one query string, so several ids must already be joined into it by the caller.
     */
    @GET("presence")
    retrofit2.Call<PresenceInfoResponse> getPresence(@Header("Authorization") String token, @Query("ids") String ids);

    /**
     * A client for the server the settings name now. A signed-in request that the server refuses
     * is told to the session.
     */
    static UcApi get() {
        // Read on every call, so a changed setting applies to the next client built; a missing
        // setting leaves address null.
        String address = ConfigPrefs.getString("uServerAdd", null);
        // Retrofit only accepts a base URL whose path ends in a slash; adding one lets relative
        // paths such as login land under the configured path instead of replacing its last
        // segment.
        if (address != null && !address.endsWith("/")) {
            address += "/";
        }
        // Each call builds a fresh OkHttpClient and Retrofit, so clients from separate calls share
        // no connection pool or interceptor state.
        return new Retrofit.Builder()
                .baseUrl(address)
                .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                    // The request goes out first; the check below only looks at the finished
                    // response and never retries or changes it.
                    okhttp3.Response response = chain.proceed(chain.request());
                    // Only requests carrying an Authorization header, the signed-in ones, are
                    // reported, and only for 401, 403 or any 5xx code; a 404 or a refused login
                    // passes through without a report.
                    if (chain.request().header("Authorization") != null && (response.code() == 401 || response.code() == 403
                            || response.code() >= 500)) {
                        // peekBody copies at most 4096 bytes of the body without consuming it, so
                        // Gson can still read the full reply afterwards.
                        SessionManager.getInstance().onRequestRefused(response.code(), response.peekBody(4096).string());
                    }
                    // The response always goes back unchanged, so the caller still sees the error
                    // code after the session has been told.
                    return response;
                }).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UcApi.class);
    }
}
