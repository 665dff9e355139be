// Stand-in for com.crashlytics.android.answers.Answers (the Answers SDK is not served): logCustom
// records the event nowhere but android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
