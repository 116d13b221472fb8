package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SplashPage;
import by.briretor.kingsquare.processor.WordProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsThroughSplashToMenuWithDictionaryLoaded() {
        MainDriver app = new MainDriver();
        assertEquals(1, app.container.getShowsCount(SplashPage.class));
        MenuPage menu = app.page(MenuPage.class);
        assertEquals(View.VISIBLE, menu.getVisibility());
        for (int id : new int[] {R.id.menu_continue, R.id.menu_start, R.id.menu_network, R.id.help_btn,
                R.id.info_btn, R.id.records_btn, R.id.settings_btn, R.id.donate_btn}) {
            assertTrue(menu.findViewById(id).isShown());
        }
        assertTrue(WordProcessor.getInstance().isInitialized());
        // no saved game yet
        assertTrue(!menu.findViewById(R.id.menu_continue).isEnabled());
    }
}
