/*
 * Drives the credits flow through the UI. It seeds the driver's credit count on the backend, opens
 * the earnings screen and follows its recharge button to the credits screen, then checks the count
 * and the warning shown there. Each call to credits rebuilds both screens against the new backend
 * value, so 3, 5 and 0 credits are checked one after another. The test ends by checking that the
 * no-credits screen's buy button returns to the radar as a fresh task.
 */
package com.quaderio.ui.creditos;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.Host;
import com.quaderio.ui.GanhosActivity;
import com.quaderio.ui.RadarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.quaderio.ui.PayinappActivityTest.driver;
import static com.quaderio.ui.PayinappActivityTest.open;
import static com.quaderio.ui.PayinappActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class CreditosActivityTest {

    private static CreditosActivity credits(int count) {
        // The count is written with a master call so that the screens built next load it from the
        // backend.
        Host.master("PUT", "classes/Taxista/" + Host.DRIVER_ID, "{\"creditos\":" + count + "}");
        GanhosActivity earnings = Robolectric.buildActivity(GanhosActivity.class).setup().get();
        assertEquals(View.VISIBLE, earnings.findViewById(R.id.viewBtCreditos).getVisibility());
        CreditosActivity screen = open(earnings, R.id.btRecharge, CreditosActivity.class);
        // The count is read only after the progress bar goes GONE, so the assertion sees the
        // loaded value and not the layout's default.
        Host.await("credits", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(String.valueOf(count), text(screen, R.id.numberCredits));
        assertEquals(View.GONE, screen.findViewById(R.id.btnVapt).getVisibility());
        return screen;
    }

    @Test
    public void creditsShowTheDriversCountAndWarnWhenLowOrNone() throws Exception {
        CustomApplication app = driver();
        CreditosActivity low = credits(3);
        TextView warning = low.findViewById(R.id.textCredits);
        assertEquals(low.getString(R.string.low_credits), warning.getText().toString());
        assertEquals(Color.RED, warning.getCurrentTextColor());
        // With 3 credits, the session's retry count must also read 3.
        assertEquals(3, app.getSession().getRetryCount());
        // 5 credits hide the warning, while 0 replaces the red low-credits text with the
        // without-credits text, so the warning depends on the count.
        assertEquals(View.GONE, credits(5).findViewById(R.id.textCredits).getVisibility());
        assertEquals(low.getString(R.string.without_credits), text(credits(0), R.id.textCredits));

        SemCreditos none = Robolectric.buildActivity(SemCreditos.class).setup().get();
        none.findViewById(R.id.btBuyCredits).performClick();
        Intent radar = shadowOf(none).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // Together these flags make the radar replace the whole back stack instead of sitting
        // above the no-credits screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, radar.getFlags());
    }
}
