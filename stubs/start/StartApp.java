// The start command (mvn -q -Pstart test, see README): not a test. Starts the replacement servers,
// launches the launcher activity DisplayValues under Robolectric as a phone would, waits for its
// first load, prints the texts its screen shows and saves a screenshot to target/screen.png.
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellevex.chauchatraderpro.DisplayValues;
import com.vellevex.chauchatraderpro.R;
import com.vellevex.replacements.Replacements;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode lets the Canvas draw real pixels for the screenshot, and the qualifiers fix
 * the screen at 411 by 891 dp at xhdpi, so the bitmap is 822 by 1782 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The replacement servers start at most once per JVM and must be listening before the
        // activity sends its first requests.
        Replacements.start();
        DisplayValues activity = Robolectric.buildActivity(DisplayValues.class).setup().get();
        View spinner = activity.findViewById(R.id.progressBar1);
        // The loop waits at most 30 seconds. Each round sleeps 100 ms so background work can
        // finish, then idles the main looper to deliver the results. The loop stops once
        // progressBar1 is no longer visible.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        } while (spinner.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void print(View view) {
        // A hidden or fully clipped view is skipped along with all its children, so off-screen
        // pager pages print nothing.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited depth first in child order, so the texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
