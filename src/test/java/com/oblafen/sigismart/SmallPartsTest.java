/*
 * Robolectric tests for two small features. The click test runs click threads to completion
 * against a new c and applies a new h through b_2.a(). It then reads the private fields of the
 * queued a_2 requests by reflection and checks their values and a time check under the shadow
 * clock. It also checks that once current.f is set, further pings add no request. The time picker
 * test shows SigiSmartTimePickerDialog in MainActivity once per hour format and checks its start
 * time and 24-hour flag. The click test changes fields of b_2.a().current, which tearDown writes
 * back after every test.
 */
package com.oblafen.sigismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.os.Looper;
import android.provider.Settings;

import com.inmobi.commons.core.configs.b_2;
import com.inmobi.commons.core.configs.h;
import com.inmobi.rendering.click.a_2;
import com.inmobi.rendering.click.c;
import com.inmobi.rendering.click.c$1;
import com.inmobi.rendering.click.c$3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    private ActivityController<MainActivity> main;

    /**
     * Runs after each test, including the click test, where main stays null. Setting f and a back
     * to false and 3 keeps the values the click test leaves in current from carrying into the next
     * test.
     */
    @After
    public void tearDown() {
        b_2.a().current.f = false;
        b_2.a().current.a = 3;
        if (main != null) {
            main.pause().stop().destroy();
            // Idling the main looper runs what the lifecycle calls posted before the next test
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads a field declared on the object's runtime class itself, private or not; an inherited
     * field is not found and NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Starting and then joining makes the thread's work finish before the test reads the manager's
     * state.
     */
    private static void ping(Thread clickThread) throws InterruptedException {
        clickThread.start();
        clickThread.join();
    }

    // Ad click pings, with the caller's part as in the README
    @Test
    public void clickThreadsHandRequestsToManagerUnlessConfigTurnsPingsOff() throws Exception {
        c manager = new c();
        ping(new c$1(manager, "https://ad.test/1", true));
        ping(new c$3(manager, "https://ad.test/2", false));
        h config = new h();
        b_2.a().a(config, null);
        List<?> requests = (List<?>) field(manager, "b");
        assertEquals(2, requests.size());
        // Rows give, per request in queue order, the expected b, i and h.
        Object[][] expected = {{"https://ad.test/1", true, false}, {"https://ad.test/2", false, true}};
        for (int i = 0; i < 2; i++) {
            a_2 request = (a_2) requests.get(i);
            assertEquals(expected[i][0], request.b);
            assertEquals(expected[i][1], field(request, "i"));
            assertEquals(expected[i][2], field(request, "h"));
            // f must be one more than the config's a; below, current.a set to 1 gives f equal to 2
            // on the next request.
            assertEquals(config.a + 1, field(request, "f"));
        }
        a_2 request = (a_2) requests.get(0);
        // The shadow clock moves only when advanced: at 59 seconds a(60) is false, and at 61 it is
        // true.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertFalse(request.a(60));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(request.a(60));

        // a settings update from the server: the next click takes the new retry count
        b_2.a().current.a = 1;
        ping(new c$1(manager, "https://ad.test/3", true));
        assertEquals(2, field(requests.get(2), "f"));

        // With f true the next two pings add nothing, so the list stays at the three requests
        // queued so far.
        b_2.a().current.f = true;
        ping(new c$1(manager, "https://ad.test/4", true));
        ping(new c$3(manager, "https://ad.test/5", true));
        assertEquals(3, requests.size());
    }

    // Small parts
    @Test
    public void timePickerOpensAtCurrentTimeInDeviceHourFormat() {
        // main is kept so that tearDown can pause, stop and destroy the activity.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String format : new String[]{"12", "24"}) {
            Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, format);
            // The clock is read before and after showing, so a minute that turns over while the
            // dialog is built still matches: with before at 10:59 and after at 11:00, either 659
            // or 660 passes.
            Calendar before = Calendar.getInstance();
            new SigiSmartTimePickerDialog().show(main.get().getFragmentManager(), "time" + format);
            // Idling the main looper lets the fragment transaction run so the dialog is created
            // and shown.
            shadowOf(Looper.getMainLooper()).idle();
            Calendar after = Calendar.getInstance();
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            ShadowTimePickerDialog shown = shadowOf(dialog);
            // Minutes since midnight; for example 14:05 gives 14 * 60 + 5 = 845.
            int minuteOfDay = shown.getHourOfDay() * 60 + shown.getMinute();
            assertTrue(minuteOfDay == before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE)
                    || minuteOfDay == after.get(Calendar.HOUR_OF_DAY) * 60 + after.get(Calendar.MINUTE));
            // Only the "24" setting expects the 24-hour view.
            assertEquals(format.equals("24"), shown.getIs24HourView());

            // takes any object and leaves it as it was
            com.ixdenor.analytics.mobile.inm.a.a.a_2.a(dialog);
            com.ixdenor.analytics.mobile.inm.a.a.a_2.a(null);
            assertTrue(dialog.isShowing());
            assertEquals(minuteOfDay, shown.getHourOfDay() * 60 + shown.getMinute());
            // Dismissed so the next format's round opens its own dialog with none left showing.
            dialog.dismiss();
        }
    }
}
