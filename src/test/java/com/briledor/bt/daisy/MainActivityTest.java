/*
 * Launches MainActivity through the package's launcher intent, then checks that each bottom-bar
 * tab shows its own fragment and hides the one shown before it.
 */
package com.briledor.bt.daisy;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherOpensMainAndTabsSwitchContent() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = open(MainActivity.class, launcher);
        assertTrue(main.fgDiscover.isVisible());

        click(main, R.id.main_lay_2);
        // fgRenRen and fgMe are null until their tab is first chosen, so each wait checks for null
        // before checking visibility.
        waitFor(() -> main.fgRenRen != null && main.fgRenRen.isVisible());
        assertTrue(main.fgDiscover.isHidden());

        click(main, R.id.main_lay_3);
        waitFor(() -> main.fgMe != null && main.fgMe.isVisible());
        assertTrue(main.fgRenRen.isHidden());

        click(main, R.id.main_lay_1);
        waitFor(() -> main.fgDiscover.isVisible());
        assertTrue(main.fgMe.isHidden());
    }
}
