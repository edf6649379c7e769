/*
 * Walks first launch end to end under Robolectric: the welcome activity's tour pager must hold
 * nine pages, and tapping skip must start MainActivity and finish the welcome screen. MainActivity
 * is then built from that very intent, and its tab titles are checked in order. The title, tabs
 * and silencer switch state are only printed, not asserted.
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTourAndSkipOpensMainActivityWithFiveTabs() {
        SigiSmartWelcomeActivity welcome = Robolectric.buildActivity(SigiSmartWelcomeActivity.class).setup().get();
        ViewPager tour = welcome.findViewById(R.id.view_pager);
        assertEquals(9, tour.getAdapter().getCount());

        welcome.findViewById(R.id.btn_skip).performClick();
        // Robolectric records the started intent instead of launching it, so the next activity is
        // built from it by hand below.
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] expected = {"Dashboard", "Public places", "Calendar", "My places", "People"};
        assertEquals(expected.length, tabs.getTabCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], tabs.getTabAt(i).getText().toString());
            // The separator goes only between titles, giving for example "Dashboard | Public
            // places" for the first two.
            shown.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        SwitchCompat onOff = main.findViewById(R.id.switchSigiSmart);
        System.out.println("Main screen: " + main.getTitle() + "\nTabs: " + shown
                + "\nSilencer switch: " + (onOff.isChecked() ? "on" : "off"));
    }
}
