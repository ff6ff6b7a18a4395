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

        main.findViewById(R.id.main_lay_2).performClick();
        waitFor(() -> main.fgRenRen != null && main.fgRenRen.isVisible());
        assertTrue(main.fgDiscover.isHidden());

        main.findViewById(R.id.main_lay_3).performClick();
        waitFor(() -> main.fgMe != null && main.fgMe.isVisible());
        assertTrue(main.fgRenRen.isHidden());

        main.findViewById(R.id.main_lay_1).performClick();
        waitFor(() -> main.fgDiscover.isVisible());
        assertTrue(main.fgMe.isHidden());
    }
}
