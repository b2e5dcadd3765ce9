/*
 * Shows a list of numbers passed in the fragment arguments inside a dialog and reports the user's
 * choice to its target fragment through onActivityResult. A picked item comes back in the "number"
 * extra with RESULT_OK; the cancel button returns an empty intent with RESULT_CANCELED. From
 * onCreate to onDestroy it listens to the call controller and closes itself when the call ends. It
 * reuses the participants layout and hides its external view, floating button and header.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.broadcloudpbx.connect.R;
import com.belrito.android.common.calls.controller.EndCallListener;

import app.client.core.call.CallController2;

import java.util.ArrayList;

import org.belrito.iris.adapters.SelectNumberAdapter;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.SelectNumberListItem;

public class SelectNumberFragment extends BaseDialogFragment implements View.OnClickListener, EndCallListener, SelectNumberAdapter.OnNumberSelectedListener {
    private RecyclerView recyclerView;
    private ArrayList<SelectNumberListItem> numbers;
    private SelectNumberAdapter adapter;
    private ImageView cancelButton;
    private View rootView;

    /**
     * Calls the target's onActivityResult directly, using the request code set by whoever launched
     * this dialog. With no target fragment, the result is silently dropped.
     */
    private void sendResult(Intent intent, int resultCode) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);

        Toolbar toolbar = rootView.findViewById(R.id.content_tool_bar);
        setupToolbar(toolbar);
        return rootView;
    }

    @Override
    public void onCallEnded() {
        // Uses the state-loss variant because the call can end after the host has saved its state,
        // and a plain dismiss throws in that case.
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                sendResult(new Intent(), Activity.RESULT_CANCELED);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Registered here and removed in onDestroy, so the controller stops notifying this
        // fragment once it is destroyed.
        CallController2.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallController2.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups use the rootView field, which createContentView set from the same inflated
        // layout.
        rootView.findViewById(R.id.external).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_image_button).setVisibility(View.GONE);
        setBackgroundColorResource(R.color.PrimaryBackground);
        headerView.setVisibility(View.GONE);
        setupViews(view);
    }

    public void setupViews(View rootView) {
        cancelButton = rootView.findViewById(R.id.cancel);
        TextView title = rootView.findViewById(R.id.title);
        // navigation icon drawable resource
        setNavigationIcon(2131230821);
        cancelButton.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getHostContext());
        recyclerView.setLayoutManager(layoutManager);
        // Without arguments, numbers stays null, the title keeps its layout text and the adapter
        // receives null. The list is read from the parcelable "numbers" entry and the title from
        // "title".
        if (getArguments() != null) {
            numbers = getArguments().getParcelableArrayList("numbers");
            title.setText(getArguments().getString("title"));
        }

        adapter = new SelectNumberAdapter(getActivity(), numbers, this);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.list_divider, adapter));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onNumberSelected(SelectNumberListItem item) {
        Intent intent = new Intent();
        // The caller reads the picked item from the result intent under the "number" key.
        intent.putExtra("number", item);
        sendResult(intent, Activity.RESULT_OK);
        dismiss();
    }
}
