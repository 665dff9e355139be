/*
 * Checks that the cancellation notice ignores the back button and that only its OK button closes
 * it, starting RadarActivity as the sole activity of a fresh task.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.view.ViewGroup;

import com.mobapps.driver.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvisoCancelamentosTest {

    @Test
    public void onlyOkLeavesTheNoticeForANewRadarTask() {
        AvisoCancelamentos notice = Robolectric.buildActivity(AvisoCancelamentos.class).setup().get();
        notice.onBackPressed();
        assertFalse(notice.isFinishing());
        ((ViewGroup) notice.findViewById(R.id.title).getParent()).getChildAt(2).performClick();
        Intent radar = shadowOf(notice).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK, and no other flag, so the radar starts in a task with
        // nothing beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, radar.getFlags());
        assertTrue(notice.isFinishing());
    }
}
