/*
 * Shows the participants of the current conference call and their presence. When the view is
 * created, the fragment registers for call-end events, builds the list views and starts
 * loadParticipants. That method maps each ContactInfo from the arguments to a Contact on an IO
 * thread, then collects the results on the main thread into contactList. When the load completes
 * it requests presence for the collected ids. The adapter is given the same contactList and
 * presenceList objects at creation, and each change to them is followed by notifyDataSetChanged.
 * The back arrow leaves the conference, and a call end pops this screen only while it is the
 * visible one.
 */
package org.belrito.iris.fragments;

import common.core.lib.logging.Logger;
import common.core.lib.model.contact.ContactInfo;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import app.client.core.call.CallController2;
import app.client.core.manager.AppConfigManager;
import app.client.core.manager.CallSessionManager;
import app.client.core.manager.PresenceManager2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdater;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

public class ConferenceParticipantsFragment extends BaseChatFragment implements SwipeRefreshLayout.OnRefreshListener, Callback<PresenceInfoResponse>, EndCallListener {

    /**
     * Used as the log tag and as the back-stack entry name that leaveConference pops to.
     */
    public static final String TAG = ConferenceParticipantsFragment.class.getSimpleName();
    @BindView(R.id.recycler_view)
    RecyclerView mConferenceParticipantsRecyclerView;
    private ConferenceParticipantsRecyclerAdater adapter;

    /**
     * Holds the running load so that a new load or onDestroyView can dispose it.
     */
    private DisposableObserver loadSubscription;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Filled by the result of requestPresence in onComplete, and replaced by onResponse when a
     * presence response with users arrives.
     */
    private List<PresenceBean> presenceList;
    private List<Contact> contactList;
    /**
     * Read from the "participantlist" argument; loadParticipants iterates it, so the fragment
     * expects its arguments to carry this vector.
     */
    private Vector<ContactInfo> participantList;
    private Toolbar toolbar;


    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing body, a null user list or an empty user list leaves the earlier presence entries
     * in place; only a non-empty list replaces them.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, final Response<PresenceInfoResponse> response) {
        PresenceInfoResponse presenceResponse = response.body();
        if (presenceResponse != null) {
            if (presenceResponse.getUsers() != null) {
                if (presenceResponse.getUsers().size() > 0) {
                    presenceList.clear();
                    presenceList.addAll(presenceResponse.getUsers());
                    // The notify is posted with runOnUiThread so the adapter is touched on the UI
                    // thread, whatever thread this callback arrives on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
    }

    @Override
    public int[] getMenuIds() {
        // Shows the add action only when the current call allows adding participants; an empty
        // array means no menu item.
        return CallController2.getInstance().getCall().canAddParticipants() ? new int[]{R.id.action_add} : new int[]{};
    }

    /**
     * The iconId and listener arguments are ignored, so the navigation button always leaves the
     * conference with the back icon.
     */
    @Override
    protected void setupNavigation(boolean userHasNavigationDrawer, int iconId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).configureToolbarNavigation(userHasNavigationDrawer, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leaveConference();
            }
        }, R.drawable.ic_action_back);
    }

    @Override
    protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        fragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        // Called straight after inflating so that the toolbar menu is prepared like an options
        // menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setupToolbarIcon(toolbar, R.drawable.ic_action_back, null);
    }

    @Override
    protected boolean onToolbarMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }
    /**
     * Must run after ButterKnife has bound the views, because it uses the RecyclerView and the
     * SwipeRefreshLayout. It creates both lists before the adapter receives them, so every
     * recreated view starts with empty lists.
     */
    public void initViews(View rootview) {
        toolbar= getToolbar();
        setToolbarTitle(getString(R.string.conference),null,null,null,null);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Cleared here; onRefresh turns it on, and onComplete or onError turn it off.
        swipeRefreshLayout.setRefreshing(false);
        Context context = getSafeContext();
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
        mConferenceParticipantsRecyclerView.setLayoutManager(layoutManager);
        mConferenceParticipantsRecyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()), R.color.transparent, R.dimen.left_right_margin));
        presenceList = new ArrayList<>();
        contactList = new ArrayList<>();
        if (getArguments() != null) {
            participantList = (Vector<ContactInfo>) getArguments().getSerializable("participantlist");
        }
        adapter = new ConferenceParticipantsRecyclerAdater(getActivity(), contactList, presenceList);
        mConferenceParticipantsRecyclerView.setAdapter(adapter);
    }

    /**
     * Posts its work to the activity's UI thread. It goes back only when the activity is not
     * paused and content_frame still holds a ConferenceParticipantsFragment, so a call end never
     * pops some other screen.
     */
    @Override
    public void onCallEnded() {

        Logger.debug(TAG, "onCallEnded");
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "on call ended remove conferenceparticipant fragment");
                    if (getActivity() != null && !((HomeScreenActivity) getActivity()).isPaused()) {
                        Fragment activeFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (activeFragment instanceof ConferenceParticipantsFragment) {
                            ((HomeScreenActivity) getActivity()).goBack(getResources().getBoolean(R.bool.isTablet));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The setHasOptionsMenu call below is false on tablets, so the options menu is used only
        // on phones.
        super.onCreate(savedInstanceState);
        //add menu item to toolbar
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conferenceparticipant, null, false);
        // Fills the @BindView fields through ConferenceParticipantsFragment_ViewBinding.
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Disposes a running load so that its callbacks do not reach views that are gone, and drops
     * the call-end listener added in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }
        CallController2.getInstance().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the new-call screen with "type" set to 3 in the bundle, and consumes the click.
        if (id == R.id.action_add) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            ((HomeScreenActivity) Objects.requireNonNull(getActivity())).launchNewCallFragment(bundle, getFragmentManager());
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The spinner shown here is stopped by onComplete or onError of the reload.
        swipeRefreshLayout.setRefreshing(true);
        loadParticipants();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the removal in onDestroyView, so a view recreated from the back stack
        // hears the call end again.
        CallController2.getInstance().addListener(this);
        // initViews must come before loadParticipants, because the load clears and fills the lists
        // and notifies the adapter that initViews creates.
        initViews(view);
        loadParticipants();
    }

    /**
     * Clears both lists before loading so a refresh does not append to earlier results; a load
     * still running is dropped first. ids collects the ids of every kept contact for the presence
     * request at the end.
     */
    public void loadParticipants() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
        }
        // Filled in the filter step on the IO thread and read in onComplete on the main thread.
        // Each load gets a new list, so a disposed load cannot add ids to it.
        ArrayList<String> ids = new ArrayList<>();
        contactList.clear();
        presenceList.clear();
        showProgress(true);
        // get participants details
        loadSubscription = Observable.fromIterable(participantList)
                .flatMap(new Function<ContactInfo, ObservableSource<Contact>>() {
                    @Override
                    public ObservableSource<Contact> apply(ContactInfo info) throws Exception {
                        Contact contact = null;
                        List<Contact> contacts = CallSessionManager.getInstance().getContactsByNumber(PhoneNumberUtils.stripSeparators(info.getPhoneNumber()));
                        ContactInfo bestContactInfo;
                        ArrayList<ContactInfo> contactInfos;
                        contactInfos = CallSessionManager.getInstance().getContactInfos(contacts);
                        if (contactInfos != null && contactInfos.size() > 0) {
                            bestContactInfo = CallSessionManager.getInstance().getBestContactInfo(contactInfos);
                            contact = CallSessionManager.getInstance().getContactFor(bestContactInfo);
                        } else {
                            bestContactInfo = null;
                        }

                        if (bestContactInfo == null) {
                            contactInfos = AppConfigManager.getInstance().getContactInfosByNumber(PhoneNumberUtils.stripSeparators(info.getPhoneNumber()));
                            if (contactInfos != null && contactInfos.size() > 0) {
                                bestContactInfo = CallSessionManager.getInstance().getBestContactInfo(contactInfos);
                            }
                            if (bestContactInfo != null) {
                                contact = CallSessionManager.getInstance().getContactFor(bestContactInfo);
                                // Links the stripped participant number to the contact found
                                // through the app config.
                                CallSessionManager.getInstance().addNumber(contact, PhoneNumberUtils.stripSeparators(info.getPhoneNumber()));
                            }
                        }
                        if (contact == null) {
                            // This fallback creates the contact with the number as given, not the
                            // stripped one.
                            contact = CallSessionManager.getInstance().createContact(info.getPhoneNumber());
                            contact.setId(info.getContactId());
                            // A null or empty name falls back to the phone number.
                            contact.setName(TextUtils.isEmpty(info.getName()) ? info.getPhoneNumber() : info.getName());
                            contact.setEmail(info.getEmail());
                        }
                        return Observable.just(contact);
                    }

                })
                .filter(new Predicate<Contact>() {
                    @Override
                    public boolean test(Contact contact) throws Exception {
                        if (contact != null) {
                            ids.add(contact.getId());
                            return true;
                        }
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Contact>() {

                    // Ends the load: hides the progress bar and stops the refresh spinner.
                    // Contacts added before the error stay in contactList.
                    @Override
                    public void onError(Throwable e) {
                        Logger.debug(TAG, e.getMessage());
                        showProgress(false);
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onNext(Contact contact) {
                        // Adds without notifying; the adapter is refreshed once in onComplete.
                        contactList.add(contact);
                    }

                    @Override
                    public void onComplete() {
                        showProgress(false);
                        // Presence is requested only when the feature is enabled and at least one
                        // id was collected. This fragment is passed in as the callback, and its
                        // onResponse handles a presence response.
                        if (AppUtils.isPresenceEnabled()) {
                            if (ids.size() > 0) {
                                List<PresenceBean> presenceList = PresenceManager2.getInstance().requestPresence(ids, ConferenceParticipantsFragment.this);
                                // The local presenceList hides the field of the same name, so the
                                // field is reached through ConferenceParticipantsFragment.this.
                                ConferenceParticipantsFragment.this.presenceList.addAll(presenceList);
                            }
                        }
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Toggles the call hold: a held call is resumed, any other call is put on hold. It then pops
     * back-stack entries down to and including the one named TAG.
     */
    public void leaveConference() {
        if (CallController2.getInstance().isHeld()) {
            CallController2.getInstance().resume();
        } else {
            CallController2.getInstance().hold();
        }
        Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
