/*
 * Base for settings screens built in code. onCreateView inflates the frame, sets the title, then
 * calls addFields, where the subclass appends switches, text fields and plain rows to the
 * container. Each switch or text field is registered under its setting key. refresh re-reads every
 * key through read, and save writes every key back through write and then leaves the screen.
 * Switch values travel as the strings "true" and "false".
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A settings screen: a switch or a text field per setting and a save button. The screen says
 * where each value is read from and written to.
 */
public abstract class SettingsScreenFragment extends Fragment {

    /**
     * Maps each setting key to its input view, in the order the fields were added, which is also
     * the order save writes them. Rows from addRow are not in it, so save and refresh skip them.
     */
    private final Map<String, View> fields = new LinkedHashMap<>();
    /**
     * Set in onCreateView just before addFields. The add methods append to it, so they only work
     * from addFields onward.
     */
    private LinearLayout container;

    protected abstract String getTitle();

    /** Adds the screen's settings with addSwitch and addText. */
    protected abstract void addFields();

    protected abstract String read(String key);

    protected abstract void write(String key, String value);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, parent, false);
        ((TextView) view.findViewById(R.id.settings_title)).setText(getTitle());
        container = view.findViewById(R.id.settings_fields);
        // addFields must run after the container lookup above, because every add method appends to
        // the container.
        addFields();
        view.findViewById(R.id.settings_save).setOnClickListener(v -> save());
        return view;
    }

    protected void addSwitch(String key, int labelRes) {
        SwitchCompat field = new SwitchCompat(requireContext());
        field.setText(labelRes);
        // parseBoolean gives false for null or for anything other than "true" in any case, so a
        // missing setting shows as off.
        field.setChecked(Boolean.parseBoolean(read(key)));
        field.setTag(key);
        container.addView(field);
        // Adding a second field with the same key replaces the earlier view in the map, but both
        // views stay on screen.
        fields.put(key, field);
    }

    /**
     * A plain row that opens another screen.
     */
    protected void addRow(int labelRes, View.OnClickListener open) {
        TextView row = new TextView(requireContext());
        row.setText(labelRes);
        row.setPadding(0, 24, 0, 24);
        row.setOnClickListener(open);
        container.addView(row);
    }

    /**
     * The home screen that shows this screen.
     */
    protected HomeScreenActivity home() {
        return (HomeScreenActivity) requireActivity();
    }

    protected void addText(String key, int labelRes, boolean phoneNumber) {
        TextView label = new TextView(requireContext());
        label.setText(labelRes);
        container.addView(label);
        EditText field = new EditText(requireContext());
        // Phone-number fields get the phone keypad; all others get plain text input.
        field.setInputType(phoneNumber ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        field.setText(read(key));
        field.setTag(key);
        container.addView(field);
        fields.put(key, field);
    }

    /**
     * Shows the stored values again.
     */
    public void refresh() {
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            // SwitchCompat is a CompoundButton; every other entry came from addText and is an
            // EditText.
            if (entry.getValue() instanceof CompoundButton) {
                ((CompoundButton) entry.getValue()).setChecked(Boolean.parseBoolean(read(entry.getKey())));
            } else {
                ((EditText) entry.getValue()).setText(read(entry.getKey()));
            }
        }
    }

    /**
     * Writes every field; an empty text clears its setting.
     */
    public void save() {
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            if (entry.getValue() instanceof CompoundButton) {
                write(entry.getKey(), String.valueOf(((CompoundButton) entry.getValue()).isChecked()));
            } else {
                // The text is trimmed, so a field holding only spaces also clears its setting,
                // written as null.
                String text = ((EditText) entry.getValue()).getText().toString().trim();
                write(entry.getKey(), text.isEmpty() ? null : text);
            }
        }
        // After saving, the screen goes back if it is still attached; when detached, the values
        // are still written.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
