/*
 * Stand-in for the Google analytics service's hit builders: a is an event, d a screen view.
 * Each builds the map of fields that the tracker stand-in logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        public a() {
            hit.put("type", "event");
        }

        /** Category. */
        public a a(String category) {
            hit.put("category", category);
            return this;
        }

        /** Action. */
        public a b(String action) {
            hit.put("action", action);
            return this;
        }

        /** Label. */
        public a c(String label) {
            hit.put("label", label);
            return this;
        }

        /** Value. */
        public a a(long value) {
            hit.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    public static class d {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
