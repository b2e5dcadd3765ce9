/*
 * Shows a short toast; call it from a thread with a Looper, usually the main thread.
 */
package common.core.lib.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
