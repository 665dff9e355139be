/*
 * Checks the bottom bar shared by the main screens after the seeded driver logs in. The radar
 * screen's account button starts the account screen, whose intent the test reuses to build that
 * screen. From there, each other bar button starts its screen with exactly the reorder-to-front
 * flag, while the current screen's button is tinted and starts nothing. The credits entry shows
 * only after the radar's sync has put the billing flag into the session, so the test waits for
 * that flag before building the account screen.
 */
package com.quaderio;

import android.content.Intent;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.mobapps.driver.flow.R;
import com.quaderio.ui.GanhosActivity;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.account.ContaActivity;
import com.quaderio.ui.creditos.CreditosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

    @Test
    public void bottomBarMovesBetweenTheMainScreensAndTintsTheCurrentOne() throws Exception {
        CustomApplication app = Host.logInDriver();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        // The session does not know the driver's credit billing until the radar's sync has run.
        assertFalse(radar.findViewById(R.id.viewBtCreditos).isShown());
        Host.await("billing synced", () -> app.getSession().hasBillingSystemFlag());
        // The intent the radar started is kept to build the account screen just as the bar
        // launched it.
        Intent next = assertOpens(ContaActivity.class, click(radar, R.id.btConta));

        MasterActivity conta = Robolectric.buildActivity(ContaActivity.class, next).setup().get();
        // This screen is built after the billing flag arrived, so it shows the credits entry the
        // radar lacked.
        assertTrue(conta.findViewById(R.id.viewBtCreditos).isShown());
        int tint = ContextCompat.getColor(conta, R.color.nav_bar_enabled);
        // Only the current screen's button gets the enabled colour; the home button stays white.
        assertEquals(tint, ((Button) conta.findViewById(R.id.btConta)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(conta, R.color.white), ((Button) conta.findViewById(R.id.btHome)).getCurrentTextColor());
        // A null here means the click started no activity at all.
        assertNull(click(conta, R.id.btConta));
        // btRecharge leads to CreditosActivity.
        assertOpens(CreditosActivity.class, click(conta, R.id.btRecharge));
        assertOpens(GanhosActivity.class, click(conta, R.id.btGanhos));
        assertOpens(RadarActivity.class, click(conta, R.id.btHome));
    }

    private static Intent click(MasterActivity screen, int button) {
        // Clearing first means the returned intent can only come from this click.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent assertOpens(Class<?> target, Intent next) {
        assertEquals(target.getName(), next.getComponent().getClassName());
        // The whole flags value is compared, so any flag added beside reorder-to-front fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
        return next;
    }
}
