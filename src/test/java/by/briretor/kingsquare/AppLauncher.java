/*
 * Starts the local game server, opens the app through MainDriver, prints the name of the current
 * page and saves a PNG of the window's decor view to target/screenshots/app.png. NATIVE graphics
 * mode makes the drawing produce real pixels.
 */
package by.briretor.kingsquare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: mvn -q test -Dtest=AppLauncher (a plain mvn test skips it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainDriver.server();
        MainDriver app = new MainDriver();
        System.out.println("Page shown: " + app.container.getCurrent().getClass().getSimpleName());

        View decor = app.main.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/app.png");
        // Creates target/screenshots on a fresh checkout. PNG is lossless, so the quality value of
        // 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
