/*
 * Hosts one conversation with its own toolbar and two tab buttons that swap the child fragment in
 * chat_pager_content. The conversation is read from the arguments in onCreateView; onViewCreated
 * shows tab 0 only if no child is there yet. Child screens find the toolbar through getToolbar
 * (BaseChatFragment uses it), and updateMessage and joinCurrentRoom reach into the current child.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.umslibrary.model.Message;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * A conversation screen with two tabs: the conversation itself and, for rooms, who is in it. The
 * "message" argument is the conversation; the arguments go on to the conversation as its
 * "chatwindowBundle".
 */
public class ChatPagerFragment extends Fragment {
    public static final String TAG = ChatPagerFragment.class.getSimpleName();

    private Toolbar toolbar;
    private MessageBean message;
    /**
     * Which tab selectTab last showed; it starts at 0 and is not saved across recreation.
     */
    private int currentTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        toolbar = view.findViewById(R.id.chat_toolbar);
        // The argument must be present, because selectTab reads message.getType without a null
        // check.
        message = (MessageBean) requireArguments().getSerializable("message");
        view.findViewById(R.id.tab_chat).setOnClickListener(v -> selectTab(0));
        view.findViewById(R.id.tab_participants).setOnClickListener(v -> selectTab(1));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child manager already holds the old tab, so replacing it would throw
        // away its state.
        if (getChildFragmentManager().findFragmentById(R.id.chat_pager_content) == null) {
            selectTab(0);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public Message getActiveMessage() {
        // Builds a new Message from the window id on each call; it returns null before
        // onCreateView.
        return message != null ? new Message(message.getWindowId()) : null;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Tab 0 is the conversation, tab 1 the participants of its room. A conversation without a room
     * offers the hub (its shared content) there instead, as a screen of its own.
     */
    public void selectTab(int tab) {
        // Only the groupchat type has a participants tab. For any other type the method redirects
        // and leaves currentTab unchanged, so tab 1 on a one-to-one chat stays recorded as tab 0.
        if (tab == 1 && !"groupchat".equalsIgnoreCase(message.getType())) {
            ((HomeScreenActivity) requireActivity()).showHubScreen(null);
            return;
        }
        currentTab = tab;
        Fragment content;
        if (tab == 1) {
            content = new ParticipantsFragment();
            Bundle args = new Bundle();
            // The room id is the conversation's window id.
            args.putString("roomId", message.getWindowId());
            args.putString("toolbartitle", getString(R.string.participants));
            content.setArguments(args);
        } else {
            content = new ConversationFragment();
            Bundle args = new Bundle();
            args.putSerializable("messageBean", message);
            // The pager's whole argument bundle, message included, is nested inside.
            args.putBundle("chatwindowBundle", requireArguments());
            args.putBoolean("pagingEnabled", false);
            content.setArguments(args);
        }
        // commitAllowingStateLoss lets a tap or updateMessage swap the child even after state is
        // saved; such a swap can be lost on restore.
        getChildFragmentManager().beginTransaction().replace(R.id.chat_pager_content, content).commitAllowingStateLoss();
    }

    /**
     * The conversation changed (e.g. its contact): it is shown again.
     */
    public void updateMessage(MessageBean updated) {
        message = updated;
        // On tab 1 only the field changes, and the participants list keeps the old room until tab
        // 0 is selected again. isAdded keeps selectTab from using the child manager and resources
        // of a detached fragment.
        if (currentTab == 0 && isAdded()) {
            selectTab(0);
        }
    }

    public void joinCurrentRoom() {
        // Does nothing unless the conversation tab is showing.
        Fragment content = getChildFragmentManager().findFragmentById(R.id.chat_pager_content);
        if (content instanceof ConversationFragment) {
            ((ConversationFragment) content).autoJoinRoom();
        }
    }
}
