package com.belrito.android.umslibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's messaging library (umslibrary): the web links configured for the
 * account ("direct" links become drawer items of their own).
 */
public class LinkBean {

    private String type;
    private boolean enabled;
    private List<Link> links = new ArrayList<>();

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Link> getLinks() {
        return links;
    }

    public int getLinkSize() {
        return links != null ? links.size() : 0;
    }

    public static class Link {
        private String name;
        private String url;
        private String target;
        private String ref;
        private boolean encode;
        private boolean enabled = true;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public String getRef() {
            return ref;
        }

        public boolean isEncode() {
            return encode;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
