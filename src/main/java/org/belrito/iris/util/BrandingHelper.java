/*
 * Keeps server-sent branding in static fields and applies it to Android views and drawables.
 * applyBranding turns the stored DynamicBrandingResponse into three things: a color map keyed by
 * color resource id, a text map keyed by name and then language, and a logo URL. getBrandedColor,
 * getBrandedString and getBrandedText read those maps and fall back to bundled resources. Every
 * ColorStateList, StateListDrawable and tint builder goes through getBrandedColor, so it shows
 * branding only if applyBranding or setColorMap ran first. Logos go through showLogo: a file
 * cached under cacheDir plus imageFolder is used first, otherwise a Glide download whose bitmap is
 * written back to that file.
 */
package org.belrito.iris.util;

import common.core.lib.logging.Logger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.broadcloudpbx.connect.R;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BrandingHelper {

    /**
     * Tag for Logger calls in the logo paths; the cursor helpers log under their own literal tags
     * instead.
     */
    private static final String logTag = "org.belrito.iris.util.l";
    /**
     * Branded ARGB overrides keyed by color resource id. setColorMap replaces it as a whole, reset
     * clears it, and getBrandedColor reads it.
     */
    private static Map<Integer,Integer> colorMap = new HashMap<>();
    /**
     * Outer key is a text name from the branding, inner key is a language code, and the value is
     * the display string.
     */
    private static Map<String, Map<String,String>> textMap = new HashMap<>();
    /**
     * Used as a bare prefix by fetchLogo, which appends the file name, density bucket and ".png".
     * Null or empty means no branded logo, so showLogo and loadInfoPage fall back to bundled
     * content.
     */
    public static String logoUrl;
    /**
     * Subfolder of cacheDir that holds cached logo files; it is resolved with new File(cacheDir,
     * imageFolder).
     */
    public static String imageFolder = "/Images/";
    /**
     * Filled lazily from AppUtils.getStoragePath() by showLogo and clearLogoCache.
     * deleteCachedImage, showCachedImage and fetchLogo read it as it currently stands.
     */
    public static String cacheDir;
    /**
     * Null until setBrandingResponse is called; while null, the XSI getters fall back to stored
     * preferences and applyBranding does nothing.
     */
    private static DynamicBrandingResponse brandingResponse;

    public static DynamicBrandingResponse getBrandingResponse() {
        return brandingResponse;
    }

    public static void setBrandingResponse(DynamicBrandingResponse response) {
        brandingResponse = response;
    }

    /**
     * With no response set, returns the "uAction" preference, or null if that preference is
     * absent.
     */
    public static String getXsiActionsPath() {
        if (brandingResponse == null) {
            return ConfigPrefs.getString("uAction", null);
        }
        return brandingResponse.getXsiActionsPath();
    }

    /**
     * Same fallback rule as getXsiActionsPath, using the "uServerAdd" preference.
     */
    public static String getXsiEndpointUrl() {
        if (brandingResponse == null) {
            return ConfigPrefs.getString("uServerAdd", null);
        }
        return brandingResponse.getXsiEndpointUrl();
    }

    /**
     * Does nothing when either the response or its branding is null. Otherwise it rebuilds colors,
     * then texts, then the paste-edit preference, then the logo URL. setLogoUrl comes last because
     * it calls showLogo, which may start a logo download.
     */
    public static void applyBranding(Context context) {
        if(brandingResponse != null && brandingResponse.getBranding() != null) {
            Map<Integer,Integer> colorMapToSet = new HashMap<>();
            for(DynamicBrandingResponse.Color color : brandingResponse.getBranding().getColors()) {
                // Maps the branding color name to a color resource of this package. A name with no
                // matching resource gives 0 and is skipped.
                int id = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                if(id != 0) {
                    // Parsing happens before the emptiness check. An empty hex yields -1, but the
                    // check below keeps that value out of the map.
                    int colorCode = parseHexColor(color.getHex());
                    if(!TextUtils.isEmpty(color.getHex())){
                        colorMapToSet.put(id, colorCode);
                    }
                }
            }
            // PrimaryBackground seeds dependent colors that the branding leaves out. For example,
            // if only PrimaryBackground "#112233" is sent, ChatPrimaryText and SecondaryGradient
            // also become 0xFF112233.
            if(colorMapToSet.containsKey(R.color.PrimaryBackground)) {
                if(!colorMapToSet.containsKey(R.color.ChatPrimaryText))
                    colorMapToSet.put(R.color.ChatPrimaryText, colorMapToSet.get(R.color.PrimaryBackground));
                if(!colorMapToSet.containsKey(R.color.SecondaryGradient))
                    colorMapToSet.put(R.color.SecondaryGradient, colorMapToSet.get(R.color.PrimaryBackground));
            }
            // PrimaryButton seeds AccentText, MenuIcon and WidgetOn the same way. In dark mode,
            // getBrandedColor also redirects these three ids to PrimaryButton.
            if(colorMapToSet.containsKey(R.color.PrimaryButton)) {
                if(!colorMapToSet.containsKey(R.color.AccentText))
                    colorMapToSet.put(R.color.AccentText, colorMapToSet.get(R.color.PrimaryButton));
                if(!colorMapToSet.containsKey(R.color.MenuIcon))
                    colorMapToSet.put(R.color.MenuIcon, colorMapToSet.get(R.color.PrimaryButton));
                if(!colorMapToSet.containsKey(R.color.WidgetOn))
                    colorMapToSet.put(R.color.WidgetOn, colorMapToSet.get(R.color.PrimaryButton));
            }
            // A fresh map replaces the old one, so a color dropped from a later branding reverts
            // to its resource value.
            BrandingHelper.setColorMap(colorMapToSet);

            // Entries are grouped by name. If the same name and language appear twice, the later
            // string wins.
            Map<String, Map<String,String>> textMapToSet = new HashMap<>();
            for(DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
                Map<String,String> map = textMapToSet.get(text.getName());
                if(map == null) {
                    map = new HashMap<>();
                    textMapToSet.put(text.getName(), map);
                }
                map.put(text.getLanguage(), text.getString());
            }
            BrandingHelper.setTextMap(textMapToSet);

            DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
            // With no images block or no src, the logo URL is cleared, and showLogo then shows the
            // bundled drawable.
            String logoUrlToSet = image != null ? image.getSrc() : null;

            // The bundled boolean is handed to the branding object, and its answer is stored under
            // "secureInputText" for other code to read.
            boolean isEditActionEnabled = context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled);
            boolean isEnabled=brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(isEditActionEnabled);
            ConfigPrefs.putBoolean("secureInputText", isEnabled);

            BrandingHelper.setLogoUrl(logoUrlToSet);
        }
    }

    /**
     * The first character is dropped, so input is expected as "#RRGGBB" or "#AARRGGBB". For
     * example, "#FF8800" parses to 0xFF8800 and gets 0xFF000000 added, giving opaque 0xFFFF8800,
     * while "#80FF8800" keeps its own alpha 0x80. Null or empty input returns -1, the same value
     * as opaque white, so applyBranding tells no color by the input, not by the result.
     */
    public static int parseHexColor(String hex) {
        if (!TextUtils.isEmpty(hex)) {
            int offset = 0;
            // The first character is dropped whatever it is, and the remaining digits are parsed.
            String valueString = hex.substring(1);
            int length = valueString.length();
            // values without an alpha part are made opaque
            if (length <= 6) offset = 0xFF000000;
            // offset is the int 0xFF000000, which is negative, so for six digits the long sum is
            // negative. The int cast still gives the right bits: 0xFF8800 (16746496) minus
            // 16777216 is -30720, which is 0xFFFF8800. Digits that are not hex throw
            // NumberFormatException.
            return (int) (Long.parseLong(valueString, 16) + offset);
        }
        return -1;
    }

    /**
     * Clears only the colors and the logo URL; textMap and brandingResponse stay. setColorMap
     * keeps a reference, so clear() empties the map that was passed to it.
     */
    public static void reset() {
        if(colorMap != null) {
            colorMap.clear();
        }
        logoUrl = null;
    }
    /**
     * Rows are matched in order and the first match wins. Enabled gets PrimaryButton, and disabled
     * gets the same color at half alpha. For example, 0xFF0066CC becomes 0x800066CC, because
     * round(255 × 0.5) is 128.
     */
    public static ColorStateList createPrimaryButtonColors(Context context) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                getBrandedColor(context, R.color.PrimaryButton),
                scaleAlpha(getBrandedColor(context, R.color.PrimaryButton), 0.5f),
                getBrandedColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Only alpha changes, and it is rounded. For example, alpha 255 at scale 0.3 gives
     * round(76.5), which is 77.
     */
    public static int scaleAlpha(int color, float scale) {
        int a = Math.round(Color.alpha(color) * scale);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Same layout as createPrimaryButtonColors, built from PrimaryButtonReverse.
     */
    public static ColorStateList createReverseButtonColors(Context context) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                StateSet.WILD_CARD
        };

        int[] colors = new int[] {
                getBrandedColor(context, R.color.PrimaryButtonReverse),
                scaleAlpha(getBrandedColor(context, R.color.PrimaryButtonReverse), 0.5f),
                getBrandedColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * The first matching row wins, so selected or focused text gets PrimaryButton. Pressed and
     * every other state get SecondaryText, and the empty last row matches any state.
     */
    public static void applyButtonTextColors(Context context, Button button) {

        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected}, // Selected
                new int[] {android.R.attr.state_focused}, // focused
                new int[] {android.R.attr.state_pressed, -android.R.attr.state_selected}, // pressed
                new int[] {android.R.attr.state_selected, -android.R.attr.state_pressed}, // selected, not pressed
                new int[] {}, // normal

        };

        int[] colors = new int[] {
                getBrandedColor(context, R.color.PrimaryButton),
                getBrandedColor(context, R.color.PrimaryButton),
                getBrandedColor(context, R.color.SecondaryText),
                getBrandedColor(context, R.color.SecondaryText),
                getBrandedColor(context, R.color.SecondaryText)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        button.setTextColor(colorStateList);
    }

    /**
     * Both this and getSelectedCellColor keep the RGB of CellSelectedBackground and replace its
     * alpha with a percentage read from an integer resource.
     */
    public static int getVoicemailNormalColor(Context context) {
        return getColorWithOpacity(context, R.integer.vm_normal, getBrandedColor(context, R.color.CellSelectedBackground));
    }

    public static int getSelectedCellColor(Context context) {
        return getColorWithOpacity(context, R.integer.cell_selected, getBrandedColor(context, R.color.CellSelectedBackground));
    }


    /**
     * Returns a single-layer LayerDrawable: a rounded rectangle filled with CellSelectedBackground
     * at the vm_selected percentage and outlined in SecondaryBackground.
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        background.setColor(BrandingHelper.getColorWithOpacity(context, R.integer.vm_selected, BrandingHelper.getBrandedColor(context, R.color.CellSelectedBackground)));
        background.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width), BrandingHelper.getBrandedColor(context, R.color.SecondaryBackground));
        return new LayerDrawable(new Drawable[] { background });
    }

    /**
     * StateListDrawable picks the first entry that matches, so the empty catch-all must stay last.
     * Focused, pressed and selected all share one drawable instance.
     */
    public static StateListDrawable createMenuSelector(Context context) {
        LayerDrawable normal = createLayerDrawable(getBrandedColor(context, R.color.MenuBackground),0);
        LayerDrawable pressed = createLayerDrawable(getSelectedCellColor(context), 0);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, pressed);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * The second argument becomes the corner radius, and no stroke is set.
     * createEditTextBackground passes half the field's height here.
     */
    private static LayerDrawable createLayerDrawable(int fillColor, float strokeWidth) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(strokeWidth);
        background.setColor(fillColor);
        return new LayerDrawable(new Drawable[]{ background });
    }

    /**
     * Passes -1 as both stroke and color3, which applyGradientColors reads as "not given".
     */
    public static void applyDrawableColors(Context context, Drawable background, int color1, int color2) {
        applyGradientColors(context, background, color1, color2, -1,-1);
    }

    /**
     * The background's constant state must be a DrawableContainerState, such as a
     * StateListDrawable's, and each child must be a GradientDrawable, or the casts throw. Color
     * arguments are resource ids resolved through getBrandedColor. The last child gets color2, and
     * the others get color1, except that child 1 gets color3 when one is given. With three
     * children: 0 gets color1, 1 gets color3, 2 gets color2. With two children, child 1 is last
     * and gets color2.
     */
    public static void applyGradientColors(Context context, Drawable background, int color1, int color2, int stroke, int color3){
        DrawableContainer.DrawableContainerState cs = (DrawableContainer.DrawableContainerState) background.getConstantState();
        if(cs != null) {
            int count = cs.getChildCount();
            Drawable[] children = cs.getChildren();
            for (int i = 0; i < count; i++) {
                GradientDrawable gradientDrawable;
                gradientDrawable = (GradientDrawable) children[i];
                if (gradientDrawable != null) {
                    if(i != count - 1) {
                        if(color3 != -1 && i == 1){
                            gradientDrawable.setColor(getBrandedColor(context, color3));
                        }else{
                            gradientDrawable.setColor(getBrandedColor(context, color1));
                        }

                    } else {
                        gradientDrawable.setColor(getBrandedColor(context, color2));
                    }

                    if (stroke != -1) {
                        // The stroke is 1dp at the system display density, truncated to whole
                        // pixels; for example, density 2.75 gives 2px.
                        gradientDrawable.setStroke((int) (1f * Resources.getSystem().getDisplayMetrics().density), getBrandedColor(context, stroke));
                    }
                }
            }
        }

    }

    /**
     * Same last-child rule as applyGradientColors for ColorDrawable children: the last child gets
     * color2 and the rest get color1. There is no color3 or stroke.
     */
    public static void applyColorDrawableColors(Context context, Drawable background, int color1, int color2) {
        DrawableContainer.DrawableContainerState cs = (DrawableContainer.DrawableContainerState) background.getConstantState();
        int count = cs.getChildCount();
        Drawable[] children = cs.getChildren();
        for (int i = 0; i < count; i++) {
            ColorDrawable colorDrawable = (ColorDrawable) children[i];
            if (colorDrawable != null) {
                if(i != count - 1) {
                    colorDrawable.setColor(getBrandedColor(context, color1));
                } else {
                    colorDrawable.setColor(getBrandedColor(context, color2));
                }
            }
        }
    }
    /**
     * Tints only a GradientDrawable background; a null button or any other background type is left
     * as it is.
     */
    public static void applyButtonPrimaryBackground(Context context, Button button) {
        if (button!=null){
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(getBrandedColor(context, R.color.PrimaryButton));
            }

        }
    }

    /**
     * The background is cast to GradientDrawable. A null background is skipped, but any other
     * drawable type throws ClassCastException.
     */
    public static void applyBackgroundColor(Context context, View view, int id) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        if(gradientDrawable != null) {
            gradientDrawable.setColor(getBrandedColor(context, id));
        }
    }

    /**
     * The disabled row comes first; the empty row after it matches every remaining state.
     */
    private static ColorStateList createDisabledTextColors(int disabledColor, int enabledColor) {
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] {} // enabled
        };

        int[] colors = new int[] {
                disabledColor,
                enabledColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * The resource integer is a percentage capped at 100 and is turned into alpha with truncation;
     * for example, 50 gives 127. The alpha of the input color is thrown away.
     */
    public static int getColorWithOpacity(Context context, int opacityId, int color) {
        int opacity = Math.min(context.getResources().getInteger(opacityId), 100);
        int alpha =(int) (opacity * 2.55f);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Stores the reference without copying. applyBranding passes a new map on each run.
     */
    public static void setColorMap(Map<Integer,Integer> map) {
        colorMap = map;
    }

    /**
     * In dark mode only the PrimaryButton override is honored. AccentText, MenuIcon and WidgetOn
     * are first redirected to PrimaryButton, so they follow the branded button color, or the
     * PrimaryButton resource when there is none. In light mode any id present in the map wins.
     * Every other case resolves through ContextCompat.getColor, which throws for an unknown id.
     */
    public static int getBrandedColor(Context context, int id) {
        if (ConfigPrefs.getBoolean("key_dark_mode", false)) {
            if (id == R.color.AccentText || id == R.color.MenuIcon || id == R.color.WidgetOn) {
                id = R.color.PrimaryButton;
            }
            if (id == R.color.PrimaryButton && colorMap.containsKey(id)) {
                return colorMap.get(id);
            }
        } else {
            if (colorMap.containsKey(id)) {
                return colorMap.get(id);
            }
        }
        return ContextCompat.getColor(context, id);
    }

    public static void setTextMap(Map<String, Map<String,String>> textMap) {
        BrandingHelper.textMap = textMap;
    }

    /**
     * Only one string id can be overridden. Its branding entry is tried in the current language,
     * then in "en", and an empty or missing text moves on to the next fallback. If both fail, or
     * the entry is absent, the bundled string is returned.
     */
    public static String getBrandedString(Context context, int id) {
        if(id == R.string.broadworks_anywhere){
            if(textMap.containsKey("BroadWorks Anywhere")){
                String text = textMap.get("BroadWorks Anywhere").get(AppUtils.getLanguage());
                if(!TextUtils.isEmpty(text))
                    return text;

                text = textMap.get("BroadWorks Anywhere").get("en");
                if(!TextUtils.isEmpty(text))
                    return text;
            }
        }
        return context.getResources().getString(id);
    }

    /**
     * The argument is a branding text name, and null is returned when it is not branded, so
     * callers supply their own fallback. Unlike getBrandedString, an empty string in the current
     * language is returned as it is. A missing "en" entry also yields null.
     */
    public static String getBrandedText(Context context, String text) {
        Map<String, String> item = textMap.get(text);
        if(item != null) {
            String language = AppUtils.getLanguage();
            text = item.get(language);
            if(text == null) {
                text = item.get("en");
            }
            return text;
        }
        return null;
    }

    /**
     * Calls showLogo at once with no view, which only fills the cache. It downloads when no cached
     * file exists for the current light or dark name.
     */
    public static void setLogoUrl(String url) {
        logoUrl = url;
        showLogo(AppUtils.getAppContext(), null, R.drawable.top_icon);
    }

    /**
     * Deletes both the light and the dark top logo files, whatever the current mode is.
     */
    public static void clearLogoCache(Context context) {
        if(cacheDir == null) {
            cacheDir = AppUtils.getStoragePath();
        }

        int[] drawables = {R.drawable.top_icon};
        for(int i : drawables) {
            if (i == R.drawable.top_icon) {
                BrandingHelper.deleteCachedImage("logo-top");
                BrandingHelper.deleteCachedImage("darkmode-logo-top");
            }
        }
    }

    /**
     * Resolves against cacheDir as it currently stands. A file that is absent is ignored, and the
     * result of delete() is not checked.
     */
    public static void deleteCachedImage(String imageFileName) {
        File cachedir = new File(BrandingHelper.cacheDir, BrandingHelper.imageFolder);
        if(imageFileName != null) {
            File image = new File(cachedir, imageFileName);
            if (image.exists()) {
                image.delete();
            }
        }
    }

    /**
     * Both tint lists are ordered disabled, checked, default. For example, colorOn 0xFF0066CC
     * blended 70% toward white gives about 0xFFB2D1EF: red 0 becomes 178, green 102 becomes 209,
     * blue 204 becomes 239.
     */
    public static void applySwitchColors(SwitchCompat onOffSwitch, int colorOn) {
        int colorOnAlpha70 = blendWithWhite(colorOn, 0.7f);
        int colorOff = getBrandedColor(AppUtils.getAppContext(), R.color.WidgetOff);
        int colorOffAlpha90 = blendWithWhite(colorOff, 0.9f);
        int colorOffAlpha70 = blendWithWhite(colorOff, 0.7f);
        // The off thumb is first blended 90% toward white, then its alpha is cut to 30%: round(255
        // × 0.3) gives 77.
        int colorOffAlpha90disabled = scaleAlpha(colorOffAlpha90, 0.3f);


        ColorStateList thumbs = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        colorOffAlpha90disabled,
                        colorOn,
                        colorOffAlpha90
                }
        );


        ColorStateList tracks = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        colorOffAlpha70,
                        colorOnAlpha70,
                        colorOff
                }
        );


        onOffSwitch.setThumbTintList(thumbs);
        onOffSwitch.setTrackTintList(tracks);
    }

    /**
     * Moves each RGB channel whiteFraction of the way to 255 and truncates: new = c × (1 − f) +
     * 255 × f. A fraction of 0 keeps the color, 1 gives white, and alpha is kept.
     */
    public static int blendWithWhite(int color, float whiteFraction) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int newR = (int)((r * (1 - whiteFraction) / 255f + whiteFraction) * 255);
        int newG = (int)((g * (1 - whiteFraction) / 255f + whiteFraction) * 255);
        int newB = (int)((b * (1 - whiteFraction) / 255f + whiteFraction) * 255);

        return Color.argb(Color.alpha(color), newR, newG, newB);
    }

    /**
     * A cached file is used first, then a download. With no logo URL nothing is fetched; then, or
     * with no file name for resId, a given view gets the bundled drawable. With a null view the
     * call only fills the cache. The image directory is ensured on every call.
     */
    public static void showLogo(Context context, ImageView imageView, int resId) {

        if (cacheDir == null) {
            cacheDir = AppUtils.getStoragePath();
        }

        // Makes sure the folder exists before anything reads or writes in it, so the later PNG
        // write in fetchLogo has a folder to write to.
        AppUtils.createDirectory(cacheDir, imageFolder);

        if (TextUtils.isEmpty(logoUrl)) {
            if (imageView != null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            }
            return;
        }

        String imageFileName = getLogoFileName(resId);
        // Only top_icon has a file name. With any other id and a view, the bundled drawable is
        // shown.
        if (imageFileName == null && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }

        File cachedir = new File(cacheDir, imageFolder);
        File image = new File(cachedir, imageFileName);
        if (image.exists()) {
            try {
                // decodeFile returns null for a file it can't decode, and that null is set on the
                // view. Only a thrown exception falls through to a download.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
                return;
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
        }

        // Reached when there is no cached file, or when decoding it threw.
        downloadLogo(context, imageFileName, imageView, resId);
    }

    /**
     * Same cache-then-download path as showLogo, but with an explicit file name and without
     * initializing cacheDir. fetchLogo uses it to fall back from the dark logo to the light one.
     */
    public static void showCachedImage(Context context, ImageView imageView, int resId, String logoType) {
        File cachedir = new File(cacheDir, imageFolder);
        File image = new File(cachedir, logoType);
        if (image.exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);
                return;
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
        }

        downloadLogo(context, logoType, imageView, resId);
    }

    /**
     * top_icon maps to "logo-top", or to "darkmode-logo-top" while the dark mode preference is on;
     * every other id gives null. Switching dark mode therefore changes which cache file is read.
     */
    public static String getLogoFileName(int resId) {
        String logoName = null;
        switch (resId) {
            case R.drawable.top_icon:
                logoName = "logo-top";
                if (ConfigPrefs.getBoolean("key_dark_mode", false)) {
                    logoName = "darkmode-logo-top";
                }
                break;
        }

        return logoName;
    }

    /**
     * Posts the fetch to the main looper, so Glide is started there whatever thread calls this; it
     * returns at once and passes no completion callback.
     */
    public static void downloadLogo(Context context, String imageFileName, ImageView imageView, int resId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = () -> fetchLogo(context, imageFileName, imageView, resId, null);
        mainHandler.post(myRunnable);
    }

    /**
     * Loads the URL with Glide into a SimpleTarget. On failure a dark logo falls back to the light
     * one; otherwise the view gets the bundled drawable. On success the bitmap is shown, then a
     * new thread replaces the cached PNG. onLoadingReady runs after either path.
     */
    public static void fetchLogo(Context context, String imageFileName, ImageView imageView, int resId, Runnable onLoadingReady) {
        com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable> target = new com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable>() {
            @Override
            public void onLoadFailed(Drawable placeholder) {
                Logger.d(logTag, "onLoadFailed: Glide error");
                // Trace: if "darkmode-logo-top" fails, showCachedImage tries "logo-top" from cache
                // or by download. If that also fails, the name lacks "darkmode", so the bundled
                // drawable is shown, which ends the chain. onLoadingReady is not passed to the
                // retry.
                if (imageFileName.contains("darkmode")) {
                    showCachedImage(context, imageView, resId, "logo-top");
                } else {
                    if (imageView != null)
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
                }
                if (onLoadingReady != null) onLoadingReady.run();
            }

            @Override
            public void onResourceReady(BitmapDrawable bmpDrawable, Transition<? super BitmapDrawable> transition) {
                Logger.info(logTag, "onResource ready");
                Bitmap bitmap = bmpDrawable.getBitmap();
                if (imageView != null) imageView.setImageBitmap(bitmap);
                // Bound to the looper of the thread delivering this callback, which for Glide
                // targets is the main thread, so onLoadingReady is posted back there.
                Handler callbackHandler = new Handler();
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        File cachedir = new File(cacheDir, imageFolder);
                        // delete old:
                        File image = new File(cachedir, imageFileName);
                        if (image.exists())
                            image.delete();
                        try {
                            FileOutputStream outputStream = new FileOutputStream(image);
                            // PNG is lossless, so the quality value of 100 does not affect the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                        } catch (Exception e) {
                            Logger.e(logTag, e.getMessage(), e);
                        } finally {
                            // Runs in finally so the callback fires even if writing the file
                            // throws.
                            if (onLoadingReady != null) callbackHandler.post(onLoadingReady);
                        }
                    }
                });
                t.start();
            }
        };
        // With density 3.0 and file "logo-top", this gives logoUrl +
        // "logo-top-xxhdpi.png?timestamp" + the current millis. logoUrl is a bare prefix, so it
        // must end with its own separator. The changing millis make each URL distinct, so Glide's
        // URL-keyed caches never return an older image.
        String url = logoUrl + imageFileName + "-" + getDensityBucket(context) + ".png" + "?timestamp" + System.currentTimeMillis();
        Logger.info(logTag, "Downloading logo image "+url);
        try {
            // Glide.with can throw for a context whose activity is gone. That is logged, and
            // neither the view nor the callback is updated.
            Glide.with(context)
                    .as(BitmapDrawable.class).load(url)
                    .into(target);
        } catch (Exception e) {
            Logger.info(logTag, "Glide Exception(Activity might be destroyed)");
            Logger.e(logTag, e.getMessage(), e);
        }
    }

    /**
     * Each threshold is a lower bound; for example, density 2.625 gives "xhdpi" and 0.75 gives
     * "ldpi".
     */
    public static String getDensityBucket(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double density = metrics.density;
        if (density >= 4.0) {
            return "xxxhdpi";
        } else if (density >= 3.0) {
            return "xxhdpi";
        } else if (density >= 2.0) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1.0) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Every child but the last gets PrimaryButtonReverse, and the last gets PrimaryButton, with no
     * stroke.
     */
    public static void applyButtonReverseBackground(Context context, Button button) {
        Drawable background = button.getBackground();
        applyDrawableColors(context, background, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    public static void applyButtonBackground(Context context, Button button) {
        Drawable background = button.getBackground();
        // mutate() comes first so the child recoloring changes this button's own state rather than
        // a state shared with other drawables loaded from the same resource.
        background.mutate();
        // Children other than the last get ContentBackground, except that child 1 gets
        // selector_color when it is not last. The last child gets AvatarBackground, and every
        // child gets a 1dp AvatarBackground stroke.
        applyGradientColors(context, background, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    public static void applyViewBackground(Context context, View button) {
        Drawable background = button.getBackground();
        // Children other than the last get selector_color, and the last gets AvatarBackground;
        // this runs on the drawable without calling mutate().
        applyDrawableColors(context, background, R.color.selector_color, R.color.AvatarBackground);
    }

    public static void applyEditTextBranding(EditText widget, int colorId) {
        Context context = widget.getContext();
        // A spec of 0 means UNSPECIFIED with size 0, which yields a natural height before layout
        // has run.
        widget.measure(0,0);
        int height = widget.getMeasuredHeight();
        // The corner radius is half the measured height, which rounds the ends fully; for example,
        // 96px gives 48. A height of 0 gives square corners.
        int targetSize = height > 0 ? height >> 1 : height;

        StateListDrawable stateListDrawable = createEditTextBackground(context, targetSize);
        widget.setBackground(stateListDrawable);


        int brandedColor = getBrandedColor(context, colorId);
        int version = Build.VERSION.SDK_INT;
        // Above P means API 29 and later, where setTextCursorDrawable exists. Older releases are
        // handled through reflection on TextView and Editor fields instead.
        if (version > Build.VERSION_CODES.P) {
            Drawable drawableCursor = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawableCursor != null) {
                // SRC_IN keeps the cursor's shape and alpha and replaces its color with the
                // branded one.
                drawableCursor.setColorFilter(new PorterDuffColorFilter(brandedColor, PorterDuff.Mode.SRC_IN));

            }
            widget.setTextCursorDrawable(drawableCursor);
        } else {
            try {
                Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableRes.setAccessible(true);
                int mCursorDrawableRes = cursorDrawableRes.getInt(widget);

                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(widget);

                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < 2; i++) {
                    // Both array slots come from the widget's own cursor resource. A resource id
                    // of 0 makes getDrawable throw, which the catch below handles.
                    drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableRes);
                    drawables[i].setColorFilter(brandedColor, PorterDuff.Mode.SRC_IN);
                }
                cursorDrawableField.set(editor, drawables);
            } catch (Exception e) {
                // Any failure, including a missing field, is only logged. The cursor keeps its old
                // look, while the background set above stays.
                Logger.e("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    public static void loadInfoPage(WebView webView, Context context) {
        // Without a logo URL the page loads unchanged, with the raw resource folder as its base so
        // relative references in it resolve there.
        if (TextUtils.isEmpty(logoUrl)) {
            String data = BrandingHelper.readRawResource(R.raw.info,context);
            webView.loadDataWithBaseURL("file:///android_res/raw/", data, "text/html", null, null);
        } else {
            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setJavaScriptEnabled(true);

            // This local variable shadows the static field and reads the storage path afresh, so
            // this works even if showLogo never ran.
            String cacheDir = AppUtils.getStoragePath();
            File cachedir = new File(cacheDir, imageFolder);
            File image = new File(cachedir, getLogoFileName(R.drawable.top_icon));
        
            // A missing dark-mode file falls back to the light "logo-top" file. If neither exists,
            // the page loads unchanged.
            if(!image.exists()) {
                image = new File(cachedir, "logo-top");
            }

            String data = BrandingHelper.readRawResource(R.raw.info,context);
            String htmlResponse;
            if(image.exists()) {
                // The script is appended after the page, so it runs once the markup is parsed. It
                // replaces the source of the first img element, so the page must contain at least
                // one.
                htmlResponse = data + "<script>document.getElementsByTagName('img')[0].src = 'file://"+image.getAbsolutePath()+"';</script>";
            } else {
                htmlResponse = data;
            }
            // A null MIME type here defaults to text/html, the same as the branch above.
            webView.loadDataWithBaseURL("file:///android_res/raw/", htmlResponse, null, null, null);
        }
    }

    private static StateListDrawable createEditTextBackground(Context context, int cornerRadius) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        int primaryColor = getBrandedColor(context, R.color.PrimaryContentText);
        // The fill is PrimaryContentText with alpha fixed at 20 of 255, about 8%, whatever its
        // original alpha was.
        int color = Color.argb(20,Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));

        LayerDrawable focused = createLayerDrawable(color, cornerRadius);
        LayerDrawable unfocused = createLayerDrawable(color, cornerRadius);

        // Entries are matched in order. Focused and unfocused cover every state between them, and
        // both are built from the same color and radius.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
        stateListDrawable.addState(new int[]{-android.R.attr.state_focused}, unfocused);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, focused);
        stateListDrawable.addState(new int[]{android.R.attr.enabled}, unfocused);
        stateListDrawable.addState(new int[]{-android.R.attr.enabled}, unfocused);
        stateListDrawable.addState(StateSet.WILD_CARD, unfocused);

        return stateListDrawable;
    }

    /**
     * Cursor-only counterpart of applyEditTextBranding; the background is left as it is.
     */
    public static void applyEditTextCursorColor(EditText widget, int colorId) {
        Context context = widget.getContext();
        int brandedColor = getBrandedColor(context, colorId);
        int version = Build.VERSION.SDK_INT;
        if (version > Build.VERSION_CODES.P) {

            Drawable drawableCursor = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (drawableCursor != null) {
                drawableCursor.setColorFilter(new PorterDuffColorFilter(brandedColor, PorterDuff.Mode.SRC_IN));

            }
            widget.setTextCursorDrawable(drawableCursor);
        } else {
            try {
                // Step 1: Get mCursorDrawableRes ID from TextView
                Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableRes.setAccessible(true);
                int mCursorDrawableRes = cursorDrawableRes.getInt(widget);

                // Step 2: Get mEditor field from TextView
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(widget);

                // Step 3: Get mCursorDrawable field from Editor
                Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);

                // Step 4: Create a color filter and set it to the cursor drawable
                Drawable[] drawables = new Drawable[2];
                for(int i = 0 ; i<2; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, mCursorDrawableRes);
                    drawables[i].setColorFilter(brandedColor, PorterDuff.Mode.SRC_IN);
                }

                // Step 5: Set the modified cursor drawable back to the Editor
                cursorDrawableField.set(editor, drawables);



            } catch (Exception e) {
                // Failures are only logged; the cursor keeps its current drawable.
                Logger.e("Cursor Color", "applyEditTextCursorColor() failed", e);
            }

        }
    }

    public static void applyLoginButtonStyle(Context context, Button loginButton) {
        int dpHeight = context.getResources().getDimensionPixelSize(R.dimen.button_height);
        // The radius is half the button_height dimension, not the measured height; for example,
        // 48px gives 24.
        int dpRadius = dpHeight / 2;

        // These locals are named for their resource colors, but branding can change what they
        // resolve to.
        int green = getBrandedColor(context, R.color.SymbolicGreen);
        int black = getBrandedColor(context, R.color.SymbolicBlack);
        int greyText = getBrandedColor(context, R.color.SecondaryContentText);
        int whiteText = getBrandedColor(context, R.color.PrimaryButtonReverse);

        // Text colors
        ColorStateList textColors = BrandingHelper.createDisabledTextColors(
                BrandingHelper.getColorWithOpacity(context, R.integer.loginbutton_disabled_text_opacity, greyText),
                whiteText
        );

        loginButton.setTextColor(textColors);

        // Background
        StateListDrawable background = createRoundedSelector(
                green,
                BrandingHelper.getColorWithOpacity(context, R.integer.loginbutton_disabled_background_opacity, black),
                dpRadius
        );

        loginButton.setBackground(background);
    }

    private static StateListDrawable createRoundedSelector(int enabledColor, int disabledColor, int radiusPx) {
        StateListDrawable selector = new StateListDrawable();
        // Disabled is listed first, so a disabled button that is pressed still shows the disabled
        // color. The pressed fill is the enabled color darkened by 0.85: channel 200 becomes 170
        // and 100 becomes 85. WILD_CARD last acts as the default.
        selector.addState(new int[]{-android.R.attr.state_enabled}, createRoundedDrawable(disabledColor, radiusPx));
        selector.addState(new int[]{android.R.attr.state_pressed}, createRoundedDrawable(darken(enabledColor, 0.85f), radiusPx));
        selector.addState(StateSet.WILD_CARD, createRoundedDrawable(enabledColor, radiusPx));
        return selector;
    }

    private static GradientDrawable createRoundedDrawable(int color, float radiusPx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(radiusPx);
        return shape;
    }

    /**
     * Disabled and pressed share pressedColor, and OVAL turns a square button into a circle.
     */
    private static StateListDrawable createPressableDrawable(int normalColor, int pressedColor) {
        StateListDrawable dynButtonStates = new StateListDrawable();
        dynButtonStates.addState(new int[] { -android.R.attr.state_enabled }, createCircleDrawable(pressedColor));
        dynButtonStates.addState(new int[] { android.R.attr.state_pressed }, createCircleDrawable(pressedColor));
        dynButtonStates.addState(new int[] {}, createCircleDrawable(normalColor));
        return dynButtonStates;
    }

    private static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    public static void tintImage(ImageView image, int colorId) {
        Drawable drawable = image.getDrawable();
        // Only the drawable the view holds now is tinted; a drawable set later is not affected.
        AppUtils.tintDrawable(drawable, colorId);
    }

    public static void applyImageButtonBackground(Context context, ImageButton button) {
        int color = BrandingHelper.getBrandedColor(context, R.color.TertiaryBackground);
        // Pressed and disabled use TertiaryBackground at the dialpad_button_presses_state
        // percentage.
        int pressedColor = BrandingHelper.getColorWithOpacity(context, R.integer.dialpad_button_presses_state, color);
        button.setBackground(createPressableDrawable(color, pressedColor));
    }

    /**
     * Scales each RGB channel and rounds it, keeping alpha. A factor above 1 lightens instead,
     * with each channel capped at 255.
     */
    public static int darken(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);

        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    public static String readRawResource(int id, Context context) {
        InputStream stream = context.getResources().openRawResource(id);
        if (stream != null) {
            // The whole resource is read into memory and decoded with the platform default
            // charset.
            return new String(AppUtils.readBytes(stream));
        }
        return null;
    }

}
