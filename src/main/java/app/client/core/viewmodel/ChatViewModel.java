/*
 * Holds the chat rows of one conversation for the screen, loaded from the database on demand.
 */
package app.client.core.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.client.core.model.ChatItem;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * The messages of the conversation on screen. Every call reloads them from the device's store.
 */
public class ChatViewModel extends ViewModel {

    private final MutableLiveData<List<ChatItem>> chatItems = new MutableLiveData<>();

    public LiveData<List<ChatItem>> getChatItems(String windowId) {
        // Each call loads on an IO thread and postValue hands the list to the main thread, so
        // observers first see the previous value and then the new one; the store's result is
        // copied into a new list.
        Schedulers.io().scheduleDirect(() -> chatItems.postValue(new ArrayList<>(
                ((IrisApp) AppUtils.getAppContext()).getDatabaseHelper().getThreadMessages(windowId, 0, null))));
        return chatItems;
    }
}
