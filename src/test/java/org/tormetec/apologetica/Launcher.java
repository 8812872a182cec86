package org.tormetec.apologetica;

import static org.robolectric.Shadows.shadowOf;
import static org.tormetec.apologetica.AppDriver.draw;
import static org.tormetec.apologetica.AppDriver.settle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.ReaderActivity;

/**
 * Starts the app under Robolectric as the launcher icon would, also starts the activity that it asks
 * for (the library, on a first start), and writes a PNG of each screen under target/.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.tormetec.apologetica", ReaderActivity.class.getName());
        Activity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        settle();
        Intent asked = shadowOf(reader).getNextStartedActivity();
        if (asked != null) {
            Class<? extends Activity> type = Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class);
            save(Robolectric.buildActivity(type, asked).setup().get(), "library");
        }
        save(reader, "reader");
    }

    private static void save(Activity activity, String name) throws Exception {
        settle();
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
