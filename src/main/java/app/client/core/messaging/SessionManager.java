/*
 * Holds the signed-in state that the other managers read through getInstance: credentials, token,
 * user id and jid, set by login and cleared by endSession. Messages are fetched in steps from
 * lastMessageTs, marked as sent or received by comparing the sender with the user's jid, and saved
 * through ChatManager. onRequestRefused sorts refused requests: a disabled account triggers a
 * sign-out broadcast, a 401 signs in again with the remembered credentials, and anything else is
 * broadcast as an error. Most network work runs on the io scheduler, and login returns a Single
 * that the caller subscribes to.
 */
package app.client.core.messaging;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.core.call.CallController2;
import app.client.core.listener.SessionListener;
import app.client.core.manager.ChatManager;
import app.client.core.net.UcApi;

import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;

import com.broadcloudpbx.connect.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import common.core.lib.logging.Logger;
import common.core.lib.model.XsiCredentials;
import common.core.lib.model.contact.ContactInfo;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ConfigPrefs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in session with the messaging server: sign-in, the session token, the user's ids and
 * the messages fetch.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    private static SessionManager instance;

    /**
     * Set only after a successful login, so that reinitializeUms can sign in again.
     */
    private XsiCredentials credentials;
    /**
     * null until login succeeds and again after endSession; refreshToken also replaces it.
     */
    private String token;
    private String userId;
    private String userJid;
    private Call activeCall;
    /**
     * The highest creation time of any stored message, sent as the starting point of each fetch; 0
     * fetches everything.
     */
    private long lastMessageTs;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Signs in with the account; a refused account is an error.
     */
    public Single<Boolean> login(XsiCredentials xsiCredentials) {
        // Nothing is sent until subscription, and the blocking request runs on whatever scheduler
        // the caller subscribes on.
        return Single.fromCallable(() -> {
            Map<String, String> body = new HashMap<>();
            body.put("user", xsiCredentials.getUser());
            body.put("password", xsiCredentials.getPassword());
            Response<UcApi.Session> response = UcApi.get().login(body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                // a disabled account is signed out as during a session
                if (response.code() == 403 && response.errorBody() != null) {
                    // The error body can be read only once, so it is read here and passed on as
                    // text.
                    onRequestRefused(response.code(), response.errorBody().string());
                }
                // The Single still fails after onRequestRefused ran, and the session fields stay
                // as they were.
                throw new IOException("Sign-in refused: " + response.code());
            }
            UcApi.Session session = response.body();
            // Session fields are set only after a successful reply, and the token with its expiry
            // time is also saved in ConfigPrefs.
            credentials = xsiCredentials;
            token = session.token;
            userId = session.userId;
            userJid = session.jid;
            ConfigPrefs.putString("session_token", token);
            ConfigPrefs.putLong("token_expiry", session.expiresAt);
            Logger.info(TAG, "Signed in as " + userId);
            return Boolean.TRUE;
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserJid() {
        return userJid;
    }

    /**
     * Fetches the messages that arrived since the last fetch, keeps them on the device and then
     * hands the answer to the callback. Without a token of its own the caller gets the session's.
     */
    public void fetchMessages(String sessionToken, Callback<MessageResponse> callback) {
        // A null sessionToken falls back to the session's token, and the fetch starts from
        // lastMessageTs.
        UcApi.get().getMessages(sessionToken != null ? sessionToken : token, lastMessageTs).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(retrofit2.Call<MessageResponse> call, Response<MessageResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Messages are stored before the callback runs; the callback gets every reply,
                    // successful or not, so it must not be null.
                    store(response.body());
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(retrofit2.Call<MessageResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * synchronized, so replies from fetchMessages and refreshMessages that arrive together do not
     * interleave their updates of lastMessageTs.
     */
    private synchronized void store(MessageResponse answer) {
        for (MessageBean message : answer.getMessages()) {
            // With no jid known, every message is marked received.
            message.setIsSender(userJid != null && userJid.equals(message.getFrom()));
            // Times 100, 250 and 180 leave lastMessageTs at 250, whatever order they arrive in.
            lastMessageTs = Math.max(lastMessageTs, message.getCreatedTs());
            ChatManager.getInstance().saveMessage(message);
        }
    }

    /**
     * Sends the message; once the server has it, it is kept on the device with the server's id
     * and time. Runs off the main thread.
     */
    public void sendMessage(SendMessageRequest request) {
        Schedulers.io().scheduleDirect(() -> {
            try {
                Response<MessageBean> response = UcApi.get().sendMessage(token, request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    MessageBean sent = response.body();
                    // The server's copy is marked as sent by the user before it is saved.
                    sent.setIsSender(true);
                    ChatManager.getInstance().saveMessage(sent);
                } else {
                    // A refused send is only logged and is not passed to onRequestRefused.
                    Logger.warn(TAG, "Message refused: " + response.code());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Message not sent", e);
            }
        });
    }

    /**
     * Fetches the messages that arrived since the last fetch and keeps them on the device.
     */
    public void refreshMessages() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                // The same step-wise fetch as fetchMessages, but blocking on the io thread and
                // with no callback.
                Response<MessageResponse> response = UcApi.get().getMessages(token, lastMessageTs).execute();
                if (response.isSuccessful() && response.body() != null) {
                    store(response.body());
                }
            } catch (Exception e) {
                Logger.error(TAG, "Messages not fetched", e);
            }
        });
    }

    public void fetchNewMessages() {
        refreshMessages();
    }

    public void setActiveCall(Call call) {
        activeCall = call;
    }

    /**
     * Starts the messaging session afresh: the active call is forgotten and the messages are
     * fetched again from the start. The sign-in stays.
     */
    public void resetSession() {
        Logger.info(TAG, "Session reset");
        activeCall = null;
        lastMessageTs = 0;
        // Fetches only when signed in; without a token the reset just clears state.
        if (token != null) {
            refreshMessages();
        }
    }

    /**
     * Forgets the signed-in user, as at sign-out.
     */
    public void endSession() {
        credentials = null;
        token = null;
        userId = null;
        userJid = null;
        activeCall = null;
        lastMessageTs = 0;
    }

    /**
     * Signs in again with the account of the last sign-in, then fetches what arrived meanwhile.
     */
    public void reinitializeUms() {
        // Does nothing before the first successful login or after endSession; there is no
        // observeOn, so the follow-up fetch runs on the io thread.
        if (credentials != null) {
            login(credentials).subscribeOn(Schedulers.io()).subscribe(ok -> {
                Logger.info(TAG, "Session renewed");
                refreshMessages();
            }, error -> Logger.error(TAG, "Session renewal failed", error));
        }
    }

    /**
     * A signed-in request that the server refused: a disabled account is signed out, an expired
     * session signs in again, and any other refusal is shown with the server's text.
     */
    public void onRequestRefused(int code, String body) {
        JsonObject error = null;
        try {
            // JsonParser.parse throws JsonSyntaxException, a RuntimeException, on non-JSON text;
            // error then stays null and the body is used as it is.
            JsonElement parsed = new JsonParser().parse(body);
            error = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Refusal without a JSON body: " + code);
        }
        Context context = AppUtils.getAppContext();
        // The disabled flag wins over the status code, so a 401 whose body has "disabled": true
        // signs out instead of signing in again.
        if (error != null && error.has("disabled") && error.get("disabled").getAsBoolean()) {
            Logger.warn(TAG, "Account disabled");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        } else if (code == 401) {
            Logger.info(TAG, "Session expired, signing in again");
            // reinitializeUms returns at once, so listeners hear that sign-in is needed without
            // waiting for its result.
            reinitializeUms();
            for (SessionListener listener : CallController2.getInstance().getSessionListeners()) {
                listener.onSignInRequired();
            }
        } else {
            // A JSON body with "error" shows that text, and any other body is shown as received.
            String text = error != null && error.has("error") ? error.get("error").getAsString() : body;
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(context.getString(R.string.ucaas_error)).putExtra("error_message", text));
        }
    }

    /**
     * Asks the server for a fresh token; the observer gets "refresh token" once it is in place.
     */
    public void refreshToken(ContactInfo contact, DefaultObserver<Object> observer) {
        // The current token is sent to obtain a new one, and the observer must not be null.
        UcApi.get().getLoginToken(token).enqueue(new Callback<UcApi.Token>() {
            @Override
            public void onResponse(retrofit2.Call<UcApi.Token> call, Response<UcApi.Token> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Only the in-memory token is replaced, on the Retrofit callback thread,
                    // before the observer is told.
                    token = response.body().token;
                    observer.onNext("refresh token");
                    observer.onComplete();
                } else {
                    observer.onError(new IOException("Token refresh refused: " + response.code()));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<UcApi.Token> call, Throwable t) {
                observer.onError(t);
            }
        });
    }
}
