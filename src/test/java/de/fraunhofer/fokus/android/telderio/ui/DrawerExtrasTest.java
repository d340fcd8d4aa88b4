/*
 * Drives the main screen's drawer extras under Robolectric against a backend that
 * TestSupport.start serves from a JSON snapshot with one service area and one device holding a
 * single place. Each test builds MainActivity, acts on drawerSettings through onItemClick or its
 * toggles, and then checks the intents the activity starts, the dialogs it raises and the
 * preferences it writes. Licence dates come from the package's application metadata, so that
 * metadata must be set before the activity is built. The default time zone that one test changes
 * is saved in a field and restored in stop.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.support.DeviceInfo;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import standin.StandInBackend;
import standin.TestSupport;

/** The drawer's extra rows: the feedback mail, the info screen, the critical-alerts setting; and the licence check at the start. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DrawerExtrasTest {

    /**
     * Setup, helpers and assertions all share this one application: preferences, package info and
     * the device id are read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    /**
     * Captured when the test instance is created, before any test changes the default, so stop can
     * restore it for the tests that follow in the same process.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        // The device is listed under DeviceInfo.getDeviceId(app), so the app's own id finds the
        // Home place. The area polygon spans longitude 13–14 and latitude 52–53, which contains
        // Home at 13.4, 52.5.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"devices\":[{\"device_id\":\"" + DeviceInfo.getDeviceId(app) + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}]}");
        // commit writes the preference synchronously, before any activity starts. This is the same
        // preference that the info screen's guide toggle later sets to true.
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
    }

    @After
    public void stop() {
        backend.stop();
        // Without this restore, the New York zone set in the first test would leak into later
        // tests.
        TimeZone.setDefault(zone);
    }

    /**
     * Builds the main screen and sets it up fully, then blocks until drawerSettings holds the
     * device, so no row is clicked before the device data has arrived.
     */
    private MainActivity mainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        await(() -> activity.drawerSettings.device != null);
        return activity;
    }

    /**
     * The feedback row starts a mail chooser to the support address with the app id; the info row opens the info screen with it
     * and the licence's end (given in UTC) in the phone's time, whose guide toggle and privacy link work.
     */
    @Test
    public void feedbackMailAndInfoScreen() throws Exception {
        // The metadata is placed before mainScreen builds the activity, so the licence end under
        // this key is already present when the app starts.
        Bundle metaData = new Bundle();
        metaData.putString("de.fraunhofer.fokus.android.valid_to", "2020-01-01T00:00:00Z");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // New York is behind UTC, so midnight UTC shows as the previous evening there. The
        // expected text below is formatted in the same default zone, so the check requires a
        // conversion from UTC and does not match a fixed string.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity activity = mainScreen();
        // The app id expected on screen and in the mail is the first ten characters of the device
        // id.
        String appId = DeviceInfo.getDeviceId(app).substring(0, 10);

        // Position 0 of the extras list is the feedback row.
        activity.drawerSettings.onItemClick(activity.drawerSettings.extrasList, null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, so the mail fields are read
        // from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.support_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Only containment is checked, so the body may hold other text around the app id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(appId));

        // Position 1 is the info row. Its intent is only recorded by Robolectric, so the test
        // builds InfoActivity from it by hand.
        activity.drawerSettings.onItemClick(activity.drawerSettings.extrasList, null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals(appId, ((TextView) info.findViewById(R.id.app_id)).getText().toString());
        // getDateTimeInstance uses the default zone and locale, which are the same ones the info
        // screen is expected to render with.
        assertEquals(DateFormat.getDateTimeInstance().format(Date.from(Instant.parse("2020-01-01T00:00:00Z"))),
                ((TextView) info.findViewById(R.id.x_valid_to)).getText().toString());
        // The preference is read right after, with no looper idle, so switching the toggle on must
        // write it at once.
        info.guideToggle.setChecked(true);
        assertTrue(app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).getBoolean("kwrn:pref:key:guide", false));
        info.findViewById(R.id.privacy_link).performClick();
        // The privacy link must start a VIEW intent whose data is exactly the privacy_url string.
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.privacy_url), browser.getDataString());
    }

    /** Without do-not-disturb access, switching critical alerts on shows the dialog: one button unchecks the toggle, the other opens the settings. */
    @Test
    public void criticalAlertsDialogButtons() throws Exception {
        // With notification policy access denied, switching critical alerts on must raise the
        // dialog instead of simply staying on.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        MainActivity activity = mainScreen();

        activity.drawerSettings.criticalAlertsToggle.setChecked(true);
        // The dialog is the AppCompat one, hence the cast. getLatestDialog returns whichever
        // dialog was shown last.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button declines. After the main looper runs the work posted by the click,
        // the toggle is back off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets callbacks posted by the click run before the toggle state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.drawerSettings.criticalAlertsToggle.isChecked());

        // Switching on again raises a fresh dialog. Its negative button leaves the toggle on and
        // starts an activity, which is checked only for being non-null.
        activity.drawerSettings.criticalAlertsToggle.setChecked(true);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.drawerSettings.criticalAlertsToggle.isChecked());
    }

    /** A licence whose end date has passed stops the app with a dialog whose only button exits. */
    @Test
    public void expiredLicenceExits() throws Exception {
        // This is the same past end date as in the first test; here the check is on the dialog
        // that the licence check raises during setup.
        Bundle metaData = new Bundle();
        metaData.putString("de.fraunhofer.fokus.android.valid_to", "2020-01-01T00:00:00Z");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Unlike the critical-alerts dialog, this one is a framework android.app.AlertDialog,
        // which is why ShadowAlertDialog can find it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License invalid", shadowOf(dialog).getTitle().toString());
        // A dialog that is not cancelable cannot be dismissed with back, so the only way out is
        // its button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the button is pressed and the main looper drained, the main activity must be
        // finishing.
        assertTrue(controller.get().isFinishing());
    }
}
