/*
 * Seeds the server's config and profile through send, stores the server address and credentials in
 * the default shared preferences, and starts whichever activity the launch intent names. Results
 * go only to standard output and a PNG, and nothing is asserted, so the test fails only on an
 * exception.
 */
package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.UcServer;

/**
 * The start: the host's part only. It runs the stand-in server on a free loopback port, gives the
 * app the settings of a signed-in device, lets Robolectric start the launcher activity from the
 * manifest, prints what the screen shows and saves a screenshot (target/home.png).
 * Run with: mvn -B test -Dtest=StartHome
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHome {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; getUrl below returns the address it chose.
        UcServer server = new UcServer(0, "alice", "secret");
        HomeScreenTestBase.send(server, "PUT", "config", "{deploymentModel:{landingPage:'MESSAGING'},callVoipEnabled:true,dialpadDisplayEnabled:true}");
        HomeScreenTestBase.send(server, "PUT", "profile", "{userId:'alice',impId:'alice@127.0.0.1',firstName:'Alice',lastName:'Smith'}");
        // commit writes synchronously, so the settings are stored before the launch below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uServerAdd", server.getUrl()).putString("uUser", "alice").putString("uPassword", "secret").commit();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        FragmentActivity home = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(FragmentActivity.class), launch).setup().get();
        // Thirty rounds of 100 ms give background work about three seconds of real time, and each
        // idle runs whatever that work posted to the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TextView title = home.findViewById(R.id.list_title);
        System.out.println("Screen: " + home.getClass().getSimpleName());
        System.out.println("Landing list: " + (title != null ? title.getText() : "-"));
        ListView list = home.findViewById(R.id.list);
        // A missing list is skipped, but a list without an adapter would throw.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // Robolectric lays nothing out on its own, so the drawer is measured at exactly 840 px
        // wide and at most 4000 px high; only after layout does it bind rows and attach them as
        // children.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        drawer.layout(0, 0, 840, drawer.getMeasuredHeight());
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView item = drawer.getChildAt(i).findViewById(R.id.menu_title);
            TextView name = drawer.getChildAt(i).findViewById(R.id.profile_name);
            // Each row prints its menu title, else the profile name, else a dashed placeholder.
            System.out.println("  " + (item != null ? item.getText() : name != null ? name.getText() : "----"));
        }

        View screen = home.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height, so the window must
        // already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }
}
