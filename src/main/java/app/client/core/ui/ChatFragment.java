package app.client.core.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the engine's chat screens.
 */
public class ChatFragment extends Fragment {
}
