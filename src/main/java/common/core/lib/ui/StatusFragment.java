/*
 * Shows a single offline text view that a caller toggles through onConnectivityChanged; the view
 * starts hidden.
 */
package common.core.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

/**
 * A line that says when the device is off line.
 */
public class StatusFragment extends Fragment {

    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusView = new TextView(inflater.getContext());
        statusView.setText(R.string.offline);
        // Starts hidden, so an offline state reported before the view existed is not shown until
        // the next report.
        statusView.setVisibility(View.GONE);
        return statusView;
    }

    public void onConnectivityChanged(boolean isOnline) {
        // Reports that arrive before onCreateView are dropped, not stored.
        if (statusView != null) {
            statusView.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        }
    }
}
