package com.tortavio.pdfcreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.tortavio.pdfcreator.ui.file_list.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: the launcher asks the consent SDK, gets "not required" and opens
 * MainActivity on the PDF tab. With -Dstart=FILE.png the screen is saved as a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void launcherOpensMainActivityOnPdfTab() throws Exception {
        ConsentMainActivity consent = Robolectric.buildActivity(ConsentMainActivity.class).setup().get();
        // Lets the consent answer arrive and the start of MainActivity be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the very intent the gate sent, so its extras reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the pager is the PDF tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        System.out.println("On screen: " + main.getClass().getName());

        String picture = System.getProperty("start");
        // -Dstart=true only runs the check; any other value is taken as the output path.
        if (picture != null && !picture.equals("true")) {
            View screen = main.getWindow().getDecorView();
            // The bitmap has the decor view's laid-out size. Drawing yields real pixels only under
            // NATIVE graphics mode.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + picture);
        }
    }
}
