/*
 * Setup shared by the tests and by a command-line run: start() must come before the activity is
 * built so its bindService reaches the registered binder. click() resolves each id name to a view
 * and clicks the views in list order.
 */
package com.e1c.multisoftmspos;

import static org.robolectric.Shadows.shadowOf;

import com.multisoft.drivers.fiscalcore.FiscalCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host: binds the stand-in core, starts MainActivity, clicks -Dclick=id1,id2,… and prints the log. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static MainActivity start(FiscalCoreStandIn core) {
        // Robolectric hands core to any bindService aimed at MultiSoftMsposClass.CORE.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(MultiSoftMsposClass.CORE, core);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(MainActivity activity, String ids) {
        for (String id : ids.split(",")) {
            // Empty names are skipped, so an empty property or list clicks nothing.
            if (!id.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
            }
        }
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        click(start(new FiscalCoreStandIn()), System.getProperty("click", ""));
    }
}
