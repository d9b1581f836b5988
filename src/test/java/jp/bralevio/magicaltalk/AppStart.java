/*
 * Starts the app the way the launcher does and records what the first screen shows. It starts the
 * local ApiServer and builds MainActivity from the package's launch intent. It then waits until
 * the list view exists, has an adapter and has no footer view. Finally it prints every shown,
 * non-empty text and saves the decor view as a PNG.
 */
package jp.bralevio.magicaltalk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.activity.MainActivity;
import stubserver.ApiServer;

/**
 * The app's start under Robolectric (mvn test -Dtest=AppStart): the launcher intent of the manifest
 * opens MainActivity after MagicaltalkApplication.onCreate, against the API stand-in. It prints the
 * texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup drives the activity through create, start, resume and visible, so the view tree is
        // laid out with a size before it is drawn.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.list_view);
                // The list may be missing or have no adapter while the first screen is built; both
                // count as not ready yet.
                return list != null && list.getAdapter() != null && list.getFooterViewsCount() == 0;
            }
        });
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Native graphics mode and the w360dp-h640dp qualifier give the decor view a real size and
        // real pixels to draw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden view and everything under it are skipped; isShown is also false for a view
        // whose parent is hidden.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
