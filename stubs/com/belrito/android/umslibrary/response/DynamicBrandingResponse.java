package com.belrito.android.umslibrary.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's messaging library (umslibrary): the server's branding answer, parsed
 * from JSON by the engine's converter. Only the members the app calls.
 */
public class DynamicBrandingResponse {

    private String xsiActionsPath;
    private String xsiEndpointUrl;
    private Branding branding;

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public Branding getBranding() {
        return branding;
    }

    public static class Branding {
        private List<Color> colors = new ArrayList<>();
        private List<Text> text = new ArrayList<>();
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors;
        }

        public List<Text> getText() {
            return text;
        }

        public Image getImages() {
            return images;
        }

        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defValue) {
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defValue;
        }
    }

    public static class Color {
        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {
        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
