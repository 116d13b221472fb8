// Stand-in for Google Analytics: builds the hit parameters of an event.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        /**
         * Starts empty here; the real EventBuilder also sets the hit type "&t" to "event".
         */
        private final Map<String, String> map = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return map;
        }
    }
}
