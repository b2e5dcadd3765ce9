/*
 * Builds the navigation drawer as a RecyclerView. Position 0 is always a header; the other
 * positions come from the menu item list, with empty items drawn as dividers. Header state lives
 * in three holders that store a value and call notifyItemChanged(0), so bindHeader redraws from
 * them. Item rows report taps to SlideMenuCallbacks by position, and long presses and the VoIP
 * switch to listeners set through setters. The pull-call row stays hidden until
 * setPullCallVisible(true). Listeners are read at bind time, so they must be set before rows bind
 * to take effect.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.client.core.manager.PresenceManager2;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.datamodel.ActiveRoom;
import org.belrito.iris.datamodel.SlideMenuItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.util.BrandingHelper;

import java.util.ArrayList;

/**
 * The drawer: a header with the user's name, own presence, the room the user is in and the
 * latest system notification, then one row per menu item (dividers have neither title nor icon).
 */
public class SlideMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SlideMenuCallbacks {
        void onDrawerItemClicked(int position);
    }

    /**
     * View types returned by getItemViewType; each one picks a layout in onCreateViewHolder.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int DIVIDER = 2;

    private final Context context;
    private final ArrayList<SlideMenuItem> items;
    private final SlideMenuCallbacks callbacks;
    /**
     * Header state: each holder writes its value and asks for position 0 to be rebound.
     */
    private final ProfileItem profileItem = new ProfileItem();
    private final RoomHeader roomHeader = new RoomHeader();
    private final NotificationLiveData notificationLiveData = new NotificationLiveData();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Read only while binding. Setting it does not notify, so the row changes on its next rebind.
     */
    private boolean pullCallVisible;

    public SlideMenuAdapter(Context context, ArrayList<SlideMenuItem> items, SlideMenuCallbacks callbacks) {
        this.context = context;
        this.items = items;
        this.callbacks = callbacks;
    }

    /**
     * The user's name in the header.
     */
    public class ProfileItem {
        private String name;

        public void setName(String name) {
            this.name = name;
        }

        public void refresh(Context context) {
            // setName alone does not redraw; this call does, and it does not use its context.
            notifyItemChanged(0);
        }
    }

    /**
     * The room the user is in, shown under the name.
     */
    public class RoomHeader {
        /**
         * The room line starts hidden until a visibility is set.
         */
        private int visibility = View.GONE;
        private ActiveRoom room;

        public void setVisibility(int visibility) {
            this.visibility = visibility;
            notifyItemChanged(0);
        }

        public void bind(Context context, ActiveRoom room) {
            this.room = room;
            notifyItemChanged(0);
        }
    }

    /**
     * The latest system notification, shown in the header while its owner is started.
     */
    public class NotificationLiveData {
        private SystemNotificationBean notification;

        public void observe(LifecycleOwner owner, SystemNotificationBean notification) {
            // Ignored when the owner's lifecycle is below CREATED, which keeps the previous
            // notification.
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                this.notification = notification;
                notifyItemChanged(0);
            }
        }
    }

    public ProfileItem getProfileItem() {
        return profileItem;
    }

    public RoomHeader getRoomHeader() {
        return roomHeader;
    }

    public NotificationLiveData getNotificationLiveData() {
        return notificationLiveData;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public void setPullCallVisible(boolean pullCallVisible) {
        this.pullCallVisible = pullCallVisible;
    }

    public SlideMenuItem findItem(int id) {
        int position = getPositionForItem(id);
        // indexOf gives -1 when no item matches, so an unknown id returns null.
        return position >= 0 ? items.get(position) : null;
    }

    public int getPositionForItem(int id) {
        // Finds a match only if SlideMenuItem's equals compares by id, since the probe carries
        // zeros in its other fields.
        return items.indexOf(new SlideMenuItem(id, 0, 0));
    }

    @Override
    public int getItemCount() {
        // The list's first entry stands for the header and is never bound as an item, so it must
        // exist for the drawer to have a header.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER;
        }
        SlideMenuItem item = items.get(position);
        // An item with titleRes 0, iconRes 0 and no link is drawn as a divider.
        return item.getTitleRes() == 0 && item.getIconRes() == 0 && item.getLink() == null ? DIVIDER : ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == HEADER ? R.layout.slide_menu_header : viewType == DIVIDER ? R.layout.slide_menu_divider : R.layout.slide_menu_item;
        // An empty anonymous holder is enough, because binding looks the views up on each call.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // Dividers get no binding.
        int type = getItemViewType(position);
        if (type == HEADER) {
            bindHeader(view);
        } else if (type == ITEM) {
            bindItem(view, items.get(position), position);
        }
    }

    private void bindHeader(View view) {
        ((TextView) view.findViewById(R.id.profile_name)).setText(profileItem.name);
        TextView presence = view.findViewById(R.id.presence_status);
        PresenceManager2 presenceManager = PresenceManager2.getInstance();
        // Shows the current user's own presence, read again on each header bind.
        presenceManager.showPresence(presence, presenceManager.getPresence(presenceManager.getCurrentUser()), true);
        TextView roomView = view.findViewById(R.id.active_room);
        // The line needs both a room and a visible setting: RoomHeader.setVisibility(VISIBLE) with
        // no room still hides it.
        roomView.setVisibility(roomHeader.room != null ? roomHeader.visibility : View.GONE);
        if (roomHeader.room != null) {
            roomView.setText(context.getString(R.string.in_room, roomHeader.room.getRoomId()));
        }
        TextView notification = view.findViewById(R.id.sliderNotificationPanel);
        notification.setVisibility(notificationLiveData.notification != null ? View.VISIBLE : View.GONE);
        if (notificationLiveData.notification != null) {
            notification.setText(notificationLiveData.notification.getMessage());
        }
        // The header, presence area and notification panel share one click listener, which can
        // tell them apart by view id.
        for (int id : new int[]{R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel}) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
    }

    private void bindItem(View view, SlideMenuItem item, int position) {
        TextView title = view.findViewById(R.id.menu_title);
        // A title resource takes precedence over a link's name.
        if (item.getTitleRes() != 0) {
            title.setText(BrandingHelper.getBrandedString(context, item.getTitleRes()));
        } else if (item.getLink() != null) {
            title.setText(item.getLink().getName());
        }
        TextView subtitle = view.findViewById(R.id.menu_subtitle);
        // A subtitle of 0 means none and hides the line.
        subtitle.setVisibility(item.getSubtitle() != 0 ? View.VISIBLE : View.GONE);
        if (item.getSubtitle() != 0) {
            subtitle.setText(item.getSubtitle());
        }
        ImageView icon = view.findViewById(R.id.menu_icon);
        if (item.getIconRes() != 0) {
            icon.setImageResource(item.getIconRes());
        }
        SwitchCompat slideSwitch = view.findViewById(R.id.slideswitch);
        // Only the row whose id equals the menu_use_voip integer resource shows the switch.
        boolean isSwitch = item.getId() == context.getResources().getInteger(R.integer.menu_use_voip);
        slideSwitch.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        if (isSwitch) {
            // Detaching the listener first keeps setChecked from reporting the bound state as a
            // user change, which would happen on recycled rows.
            slideSwitch.setOnCheckedChangeListener(null);
            slideSwitch.setChecked(item.isChecked());
            // The tag carries the adapter position, so the shared listener knows which row's
            // switch changed.
            slideSwitch.setTag(R.id.preference_slideswitch, position);
            slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
        }
        // the pull-call row shows once the user's feature access codes give a number to pull from
        boolean hidden = item.getId() == context.getResources().getInteger(R.integer.menu_call_pull_id) && !pullCallVisible;
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        // Height 0 as well as GONE, so the list leaves no gap for the hidden row.
        view.getLayoutParams().height = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setSelected(item.isSelected());
        view.setEnabled(item.isEnabled());
        // Disabled rows are dimmed to half opacity.
        view.setAlpha(item.isEnabled() ? 1f : 0.5f);
        view.setTag(item);
        // The position is captured at bind time, so the callback gets the position as of the last
        // bind.
        view.setOnClickListener(v -> callbacks.onDrawerItemClicked(position));
        view.setOnLongClickListener(longClickListener);
    }
}
