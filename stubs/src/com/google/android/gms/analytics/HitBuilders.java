/*
 * Stand-in for Google Analytics' HitBuilders, which no registry here serves: each builder gives
 * the hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            // Hits here use plain keys such as type, category and action; the library's builders
            // use Measurement Protocol keys such as &t, &ec and &ea.
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "appview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class SocialBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public SocialBuilder() {
            hit.put("type", "social");
        }

        public SocialBuilder setNetwork(String network) {
            hit.put("network", network);
            return this;
        }

        public SocialBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
