// Stand-in for com.crashlytics.android.answers.CustomEvent (the Answers SDK is not served): an
// event name with its attributes, only written to android.util.Log by Answers.logCustom.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return eventName + " " + customAttributes;
    }
}
