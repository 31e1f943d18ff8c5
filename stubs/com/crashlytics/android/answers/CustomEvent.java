// Stand-in for the Answers analytics event (not served): a name with its attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    @Override public String toString() {
        return name + " " + attributes;
    }
}
