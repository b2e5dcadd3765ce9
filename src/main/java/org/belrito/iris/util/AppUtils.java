package org.belrito.iris.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import org.belrito.iris.app.IrisApp;

import common.core.lib.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppUtils {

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
}
