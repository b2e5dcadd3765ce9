package org.belrito.iris.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.app.IrisApp;

import common.core.lib.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils {

    /**
     * A value that may be absent, as a single result can't carry null.
     */
    public static class OptionalData {
        private final Object value;

        public OptionalData(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }
    }

    public static Context getAppContext() {
        return IrisApp.getInstance();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getStoragePath() {
        return getAppContext().getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void tintDrawable(Drawable drawable, int colorId) {
        if (drawable != null) {
            int color = BrandingHelper.getBrandedColor(getAppContext(), colorId);
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static byte[] readBytes(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            stream.close();
        } catch (IOException e) {
            Logger.error("AppUtils", "readBytes failed", e);
        }
        return out.toByteArray();
    }

    public static String getLicenseAgreementHtml() {
        return new String(readBytes(getAppContext().getResources().openRawResource(R.raw.license)));
    }

    /**
     * Hands the mail to the device's mail app; the recipients and the attachment are optional.
     */
    public static void sendEmail(Context context, String subject, String body, String[] to, Uri attachment) {
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startExternalActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Starts an activity outside the app, from the application context.
     */
    public static void startExternalActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }
}
