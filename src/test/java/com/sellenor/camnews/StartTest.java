package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import com.sellenor.afriquelive.FragmentsController;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass public static void backEnd() { AppTestSupport.startBackEnd(); }

    @Test public void launcherHandsOverToMainScreenWithItsPages() {
        CountryActivity launcher = Robolectric.buildActivity(CountryActivity.class).setup().get();
        waitFor("the launcher's hand-over", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FragmentsController.class.getName(), next.getComponent().getClassName());
        assertEquals("CM", next.getStringExtra("code"));

        FragmentsController main = Robolectric.buildActivity(FragmentsController.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the main screen's pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
    }
}
