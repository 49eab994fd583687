/*
 * Runs the app's start from the launcher: CountryActivity must start FragmentsController with the
 * extra "code" set to "CM", StarterActivity.getLauncheActivity() must give null once the launcher
 * is finished, and the main screen's pager must end up with two or more pages.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import com.sellenor.StarterActivity;
import com.sellenor.afriquelive.FragmentsController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Before public void start() { AppTestSupport.startApp(); }

    @Test public void launcherHandsOverToMainScreenWithItsPages() {
        CountryActivity launcher = AppTestSupport.launch(CountryActivity.class, null);
        // Peeking leaves the recorded intent in place, so getNextStartedActivity on the next line
        // still returns it after the wait.
        waitFor("the launcher's hand-over", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), next.getComponent().getClassName());
        assertEquals("CM", next.getStringExtra("code"));

        // Robolectric only records started activities, so the main screen is launched here by hand
        // with the recorded intent and its extras.
        FragmentsController main = AppTestSupport.launch(FragmentsController.class, next);
        AppTestSupport.finished(launcher);
        assertNull("the launcher is gone once it handed over", StarterActivity.getLauncheActivity());
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the main screen's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
    }
}
