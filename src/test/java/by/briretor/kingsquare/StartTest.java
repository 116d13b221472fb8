/*
 * Boots the app through MainDriver and checks that it passes the splash page once and lands on the
 * menu with the word dictionary loaded and no saved game. It also checks that the page-curl
 * animator, set up for each direction, draws beyond its first frame.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SplashPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.view.PageContainer;
import by.briretor.kingsquare.view.PageCurlAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsThroughSplashToMenuWithDictionaryLoaded() {
        MainDriver app = new MainDriver();
        // The splash page must have been shown exactly once on the way to the menu.
        assertEquals(1, app.container.getShowsCount(SplashPage.class));
        MenuPage menu = app.page(MenuPage.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Each of these menu controls must be shown, not merely present in the layout.
        for (int id : new int[] {R.id.menu_continue, R.id.menu_start, R.id.menu_network, R.id.help_btn,
                R.id.info_btn, R.id.records_btn, R.id.settings_btn, R.id.donate_btn}) {
            assertTrue(menu.findViewById(id).isShown());
        }
        // The dictionary singleton is already initialized by the app's own start, with no extra
        // call from the test.
        assertTrue(WordProcessor.getInstance().isInitialized());
        // no saved game yet
        assertTrue(!menu.findViewById(R.id.menu_continue).isEnabled());
    }

    @Test
    public void pageCurlRunsPastItsFirstFrameBothWays() {
        // One bitmap serves as both pages, and the canvas draws into a separate bitmap of the same
        // 480x800 size that init receives.
        Bitmap page = Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565));
        for (PageContainer.Direction direction : PageContainer.Direction.values()) {
            // A fresh animator for each direction, so no state carries over from the previous run.
            PageCurlAnimator animator = new PageCurlAnimator(RuntimeEnvironment.getApplication());
            animator.init(480, 800, page, page, direction);
            // A true result from draw is read as the animation going on past this frame, and the
            // direction name in the message shows which one failed.
            assertTrue(direction.toString(), animator.draw(canvas));
        }
    }
}
