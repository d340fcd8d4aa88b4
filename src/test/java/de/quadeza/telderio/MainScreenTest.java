package de.quadeza.telderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.fraunhofer.fokus.android.telderio.ui.GuideActivity;
import de.fraunhofer.fokus.android.telderio.ui.PlaceListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInBackend;
import telderio.ui.views.PageIndicatorView;
import standin.TestSupport;

/**
 * The start: the app launched as the launcher does, against the stand-in backend started with a
 * data file (system property start.data, else stubs/standin/start-data.json). startShowsPlacePage
 * is the README's start command; it saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startBackend; a test that stops the backend itself sets it back to null, so stop
     * does not close it a second time.
     */
    private StandInBackend backend;

    @After
    public void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    private void startBackend() throws Exception {
        // The path is relative to the working directory and the bytes are decoded with the
        // platform's default charset; a missing file fails the test with an IOException before
        // anything is launched.
        String data = new String(Files.readAllBytes(new File(System.getProperty("start.data", "stubs/standin/start-data.json")).toPath()));
        backend = TestSupport.start(app, data);
    }

    private static void guideShown() {
        // Stores false under the guide key and commits synchronously, so the value is written
        // before launch; firstStartOpensGuideThenDrawerListsPlace does not call this and gets
        // GuideActivity first.
        RuntimeEnvironment.getApplication().getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE)
                .edit().putBoolean("kwrn:pref:key:guide", false).commit();
    }

    private static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup runs create, start, postCreate, resume and visible, so the activity returned is
        // already resumed and attached to its window.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static void saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view not yet laid out has width or height 0, and createBitmap rejects 0, so each side
        // is at least 1 pixel; such a screen saves as a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The start command: the device's place with one alert becomes the page shown, its dot marked. */
    @Test
    public void startShowsPlacePage() throws Exception {
        startBackend();
        guideShown();
        MainActivity activity = launch().get();
        // Pages exist and the splash container has left the layout only once the backend's data
        // has been handled; the screenshot is taken after that.
        await(() -> activity.pagerAdapter.getCount() > 0 && activity.findViewById(de.quadeza.telderio.R.id.splash_container) == null);
        saveScreen(activity, "screen.png");

        assertEquals(2, activity.pagerAdapter.getCount());
        int page = activity.viewPager.getCurrentItem();
        assertEquals("Home", activity.device.getSubscription(1, 0).getLabel());
        assertEquals(1, page);
        // getView with no view to reuse builds a fresh indicator for the current page, and its
        // state field is what the next line checks.
        PageIndicatorView dot = (PageIndicatorView) activity.pageIndicator.adapter.getView(page, null, activity.pageIndicator);
        assertEquals(3, dot.state);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    /** On the first start the guide opens first; closing it leads to the main screen and its drawer lists the place. */
    @Test
    public void firstStartOpensGuideThenDrawerListsPlace() throws Exception {
        startBackend();
        // The guide preference is unset here, so launching starts GuideActivity for a result with
        // request code 1.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(guide);
        assertEquals(GuideActivity.class.getName(), guide.intent.getComponent().getClassName());
        assertEquals(1, guide.requestCode);

        // The activity is paused and stopped first, as when the guide covers it; receiveResult
        // then delivers RESULT_OK to it, and restart and resume bring it back to the front.
        controller.pause().stop();
        shadowOf(activity).receiveResult(guide.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        // the drawer slides in on frames; each computeScroll steps it as drawing would
        await(() -> {
            activity.drawerLayout.computeScroll();
            return activity.drawerLayout.isDrawerOpen(activity.drawerSettings);
        });
        assertTrue(activity.findViewById(de.quadeza.telderio.R.id.splash_container) == null);
        // containsText searches the whole subtree, so the label may sit in any row the list has
        // created.
        View placeList = activity.findViewById(de.quadeza.telderio.R.id.settings_place_list);
        assertTrue(containsText(placeList, "Home"));
    }

    /** With the backend stopped, the splash says it cannot connect; the drawer's place list opens with no device, and its add action adds nothing. */
    @Test
    public void stoppedBackendShowsCannotConnect() throws Exception {
        startBackend();
        // Stopped straight after starting, so the stored base URL points at a backend that no
        // longer answers; the field is cleared so stop after the test does nothing.
        backend.stop();
        backend = null;
        guideShown();
        MainActivity activity = launch().get();
        String expected = app.getString(de.quadeza.telderio.R.string.cannot_connect_retry_later);
        // The whole text of one TextView must equal the string resource, so any added words in the
        // splash message keep this wait from ending.
        await(() -> activity.splashFragment != null && activity.splashFragment.getView() != null
                && containsText(activity.splashFragment.getView(), expected));

        // Clicks position 0 of the drawer's place list with no row view and id 0, which must start
        // PlaceListActivity.
        activity.drawerSettings.onItemClick(activity.drawerSettings.placeList, null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceListActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the list activity from
        // it itself.
        PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class, intent).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(de.quadeza.telderio.R.id.action_add));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Depth-first search that stops at the first TextView whose whole text equals the given
     * string; contentEquals accepts any CharSequence, so styled text matches too, and a view that
     * is neither a TextView nor a group gives false.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
