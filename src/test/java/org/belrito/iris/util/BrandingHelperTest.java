/*
 * Reads branding back out of BrandingHelper after applying it in a plain Robolectric application.
 * setUp clears the response and maps the helper keeps between calls. apply() parses JSON into a
 * DynamicBrandingResponse, stores it and runs applyBranding; the tests then read colours, texts
 * and settings back. Colour lookups take a resource id and yield either the branded value or the
 * resource's own colour.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.broadcloudpbx.connect.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BrandingHelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.GERMAN);
        // Reset so that no test sees a response or a map left by an earlier one.
        BrandingHelper.setBrandingResponse(null);
        BrandingHelper.setColorMap(new HashMap<>());
        BrandingHelper.setTextMap(new HashMap<>());
    }

    private void apply(String json) {
        // Gson's fromJson on a string reads leniently, which is why the tests can use unquoted
        // names and single quotes.
        BrandingHelper.setBrandingResponse(new Gson().fromJson(json, DynamicBrandingResponse.class));
        BrandingHelper.applyBranding(context);
    }

    @Test
    public void serverColoursMapToColourResourcesWithDerivedDefaults() {
        // NoSuchColour matches no colour resource; it is sent to show that applying does not fail
        // on an unknown name.
        apply("{branding:{colors:["
                + "{name:'PrimaryBackground',hex:'#112233'},"
                + "{name:'PrimaryButton',hex:'#80445566'},"
                + "{name:'MenuIcon',hex:'#00FF00'},"
                + "{name:'DimmedText',hex:'#FFFFFF'},"
                + "{name:'NoSuchColour',hex:'#123456'}]}}");

        assertEquals(0xFF112233, BrandingHelper.getBrandedColor(context, R.color.PrimaryBackground));
        // ChatPrimaryText and SecondaryGradient were not sent, so they take PrimaryBackground's
        // value. In the same way, AccentText and WidgetOn take PrimaryButton's value, alpha 0x80
        // included.
        assertEquals(0xFF112233, BrandingHelper.getBrandedColor(context, R.color.ChatPrimaryText));
        assertEquals(0xFF112233, BrandingHelper.getBrandedColor(context, R.color.SecondaryGradient));
        assertEquals(0x80445566, BrandingHelper.getBrandedColor(context, R.color.AccentText));
        assertEquals(0x80445566, BrandingHelper.getBrandedColor(context, R.color.WidgetOn));
        // sent explicitly, so not derived from PrimaryButton
        assertEquals(0xFF00FF00, BrandingHelper.getBrandedColor(context, R.color.MenuIcon));
        // white, whose value is the same as parseHexColor's answer for no colour
        assertEquals(0xFFFFFFFF, BrandingHelper.getBrandedColor(context, R.color.DimmedText));
        // not sent: the resource colour
        assertEquals(ContextCompat.getColor(context, R.color.WidgetOff),
                BrandingHelper.getBrandedColor(context, R.color.WidgetOff));
    }

    @Test
    public void darkModeTakesOnlyPrimaryButtonFromTheBranding() {
        apply("{branding:{colors:[{name:'PrimaryButton',hex:'#445566'},{name:'PrimaryBackground',hex:'#112233'}]}}");
        // Dark mode is switched on after applyBranding and still takes effect, so it is read at
        // lookup time. MenuIcon, which was not sent, gets PrimaryButton's 0xFF445566, while the
        // sent PrimaryBackground gives way to the resource colour.
        ConfigPrefs.putBoolean("key_dark_mode", true);

        assertEquals(0xFF445566, BrandingHelper.getBrandedColor(context, R.color.MenuIcon));
        assertEquals(ContextCompat.getColor(context, R.color.PrimaryBackground),
                BrandingHelper.getBrandedColor(context, R.color.PrimaryBackground));
    }

    @Test
    public void parseHexColourMakesSixDigitsOpaqueAndKeepsGivenAlpha() {
        // Six digits get alpha 0xFF put in front, so '#FF8800' becomes 0xFFFF8800; eight digits
        // keep the given first byte, 0x80.
        assertEquals(0xFFFF8800, BrandingHelper.parseHexColor("#FF8800"));
        assertEquals(0x80FF8800, BrandingHelper.parseHexColor("#80FF8800"));
        assertEquals(-1, BrandingHelper.parseHexColor(""));
    }

    @Test
    public void textsAreGroupedByNameAndLanguageWithEnglishFallback() {
        apply("{branding:{text:["
                + "{name:'BroadWorks Anywhere',language:'de',string:'Überall'},"
                + "{name:'BroadWorks Anywhere',language:'en',string:'Everywhere'},"
                + "{name:'Welcome',language:'en',string:'Hello'}]}}");

        // 'Überall' wins over 'Everywhere' because setUp made German the default locale. 'Welcome'
        // has only an English entry and falls back to it, and a name that was never sent gives
        // null.
        assertEquals("Überall", BrandingHelper.getBrandedString(context, R.string.broadworks_anywhere));
        assertEquals("Hello", BrandingHelper.getBrandedText(context, "Welcome"));
        assertNull(BrandingHelper.getBrandedText(context, "Unknown"));
    }

    @Test
    public void secureInputTextSettingTakesTheBrandingOrTheResourceDefault() {
        apply("{branding:{}}");
        // Each read passes the opposite default, so the assertion holds only if applyBranding
        // wrote the key. It writes true when the branding says nothing, and false when
        // usernameAndPasswordPasteEditActionEnabled is false.
        assertTrue(ConfigPrefs.getBoolean("secureInputText", false));

        apply("{branding:{usernameAndPasswordPasteEditActionEnabled:false}}");
        assertFalse(ConfigPrefs.getBoolean("secureInputText", true));
    }

    @Test
    public void xsiAddressesFallBackToSettingsWithoutAResponse() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("uServerAdd", "http://127.0.0.1:8080/").putString("uAction", "/actions").commit();
        assertEquals("http://127.0.0.1:8080/", BrandingHelper.getXsiEndpointUrl());
        assertEquals("/actions", BrandingHelper.getXsiActionsPath());

        // Once a response carries these fields, they replace the values in the stored settings.
        apply("{xsiEndpointUrl:'http://127.0.0.1:9090/',xsiActionsPath:'/v2'}");
        assertEquals("http://127.0.0.1:9090/", BrandingHelper.getXsiEndpointUrl());
        assertEquals("/v2", BrandingHelper.getXsiActionsPath());
    }

    @Test
    public void brandedColourReachesAButton() {
        apply("{branding:{colors:[{name:'PrimaryButton',hex:'#336699'}]}}");
        Button button = new Button(context);
        // A fresh GradientDrawable is set because the assertion casts the background to one and
        // reads its colour.
        button.setBackground(new GradientDrawable());

        BrandingHelper.applyButtonPrimaryBackground(context, button);

        assertEquals(0xFF336699, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    }
}
