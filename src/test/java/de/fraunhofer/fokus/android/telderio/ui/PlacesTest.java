/*
 * Exercises the place list and the add-place screen reached from the drawer, as well as subscribe
 * links handed to the running main screen. Setup starts a backend with one service area and two
 * enabled places, Home and Work, builds MainActivity, and waits for its pager to load the device.
 * The Gazetteer shadow replaces Geocoder for every test in the class. Helpers open the place list
 * from the drawer's last row, open the add screen for a result and feed that result back, and read
 * the backend's stored places as label:enabled strings. Each step is then checked against the
 * backend, the list and the main screen's pages.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.support.DeviceInfo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.fraunhofer.fokus.android.telderio.profile.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import standin.StandInBackend;
import standin.TestSupport;

/** The place list opened from the drawer: switch, remove, and add places by address search or a long press on the map; a place from a subscribe link. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = PlacesTest.Gazetteer.class)
public class PlacesTest {

    /** A geocoder over three towns: a name finds the towns it names (inside the box, if given); a position the town within 0.1 degrees. */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * Each row is name, postal code, country, latitude, longitude. find reads the columns by
         * position and casts them, so this column order must stay fixed.
         */
        private static final Object[][] TOWNS = {
                {"Potsdam", "14467", "Germany", 52.40, 13.06},
                {"Spandau", "13597", "Germany", 52.54, 13.20},
                {"Paris", "75001", "France", 48.86, 2.35}};

        /**
         * Geocoder.isPresent reports whether geocoding is available, and answering true keeps the
         * search paths open under Robolectric.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookup searches a box 0.1 degrees each way. For a long press at 52.55, 13.21
            // the box is 52.45–52.65 by 13.11–13.31, which holds Spandau at 52.54, 13.20 but not
            // Potsdam at 52.40, 13.06. max is not used, so every match comes back.
            return find(null, lat - 0.1, lng - 0.1, lat + 0.1, lng + 0.1);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Without bounds, the name search covers the whole globe.
            return find(name, -90, -180, 90, 180);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
            // If the app passes the service area here (latitude 52–53, longitude 12.5–14),
            // "Potsdam" at 52.40, 13.06 matches, while "Paris" at 48.86, 2.35 falls outside and
            // yields an empty list.
            return find(name, south, west, north, east);
        }

        private static List<Address> find(String name, double south, double west, double north, double east) {
            List<Address> found = new ArrayList<>();
            for (Object[] town : TOWNS) {
                double lat = (Double) town[3];
                double lng = (Double) town[4];
                // A null name matches every town, which is what reverse lookup needs. Otherwise
                // the query must contain the town's name, so "14467 Potsdam" also matches Potsdam.
                // All box edges are inclusive.
                if ((name == null || name.contains((String) town[0])) && lat >= south && lat <= north && lng >= west && lng <= east) {
                    // Only locality, postal code, country and position are filled. The tests
                    // expect the app to label a place as postal code then town, as in "14467
                    // Potsdam".
                    Address address = new Address(Locale.GERMANY);
                    address.setLocality((String) town[0]);
                    address.setPostalCode((String) town[1]);
                    address.setCountryName((String) town[2]);
                    address.setLatitude(lat);
                    address.setLongitude(lng);
                    found.add(address);
                }
            }
            return found;
        }
    }

    /**
     * Builds a GeoJSON point with longitude first: point(13.4, 52.5) gives coordinates
     * [13.4,52.5].
     */
    private static String point(double lng, double lat) {
        return "{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}";
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    /**
     * The device id is kept so backendPlaces can look up this device's document on the backend.
     */
    private String deviceId;
    /**
     * The main screen's controller is kept so tests can pause, stop, restart and resume it, and
     * deliver new intents to it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        deviceId = DeviceInfo.getDeviceId(app);
        // The area reaches west to longitude 12.5, so Potsdam at 13.06 lies inside it. Incidents
        // and topics are empty, so only places are in play.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-bb\",\"priority\":1,"
                + "\"shorthand\":\"BB\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[12.5,52],[14,52],[14,53],[12.5,53],[12.5,52]]]}}]}],"
                + "\"incidents\":[],\"topics\":[],"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":" + point(13.4, 52.5) + "},"
                + "{\"id\":\"work\",\"type\":1,\"label\":\"Work\",\"enabled\":true,\"geometry\":" + point(13.3, 52.45) + "}]}}]}");
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Tests begin only once the pager holds the device, so the drawer's place rows exist by
        // the time openPlaceList counts them.
        await(() -> main.get().pagerAdapter.device != null);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** The places (type 1) the backend holds for this device, as "label:enabled". */
    private List<String> backendPlaces() {
        List<String> places = new ArrayList<>();
        try {
            // A document without a subscriptions array yields an empty list rather than an error.
            JSONArray subscriptions = new JSONObject(backend.deviceJson(deviceId)).optJSONArray("subscriptions");
            for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.getJSONObject(i);
                // Only type 1 entries count as places; optInt gives 0 when type is absent, so such
                // entries are skipped.
                if (subscription.optInt("type") == 1) {
                    places.add(subscription.optString("label") + ":" + subscription.optBoolean("enabled"));
                }
            }
        } catch (JSONException e) {
            // A parse failure becomes an AssertionError, so the method needs no throws clause and
            // can be used inside await conditions.
            throw new AssertionError(e);
        }
        return places;
    }

    /** The drawer's last place row opens the place list, as the user reaches it. */
    private PlaceListActivity openPlaceList() {
        MainActivity activity = main.get();
        ListView rows = activity.drawerSettings.placeList;
        // The last row is counted from the adapter at call time, so it stays the target however
        // many places have loaded.
        int last = rows.getAdapter().getCount() - 1;
        activity.drawerSettings.onItemClick(rows, null, last, last);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceListActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as when the user leaves it. The first test later
        // restarts it to see whether changes reach its pages.
        main.pause().stop();
        return Robolectric.buildActivity(PlaceListActivity.class, intent).setup().get();
    }

    /** The add screen opened last. */
    private ActivityController<AddPlaceActivity> added;

    /** The list's add action opens the add screen with its map ready. */
    private AddPlaceActivity openAddPlace(PlaceListActivity list) throws Exception {
        // The add action starts the add screen for a result, which is why the intent is taken from
        // getNextStartedActivityForResult.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        added = Robolectric.buildActivity(AddPlaceActivity.class, intent).setup();
        AddPlaceActivity add = added.get();
        // The long press, the marker and destroy steps all use the map, so the helper returns only
        // once it exists.
        await(() -> add.map != null);
        return add;
    }

    private static void returnResult(PlaceListActivity list, AddPlaceActivity add) {
        // Only a finishing add screen has a result to hand back.
        assertTrue(add.isFinishing());
        // Robolectric does not pass results between activities that were built separately, so the
        // add screen's request intent, result code and result data are delivered to the list by
        // hand.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static View row(ListView list, int position) {
        // Returns a fresh view from the adapter that is not attached to the list; it serves as the
        // clicked view for performItemClick.
        return list.getAdapter().getView(position, null, list);
    }

    /** Switching one place off and removing the other reach the backend; places added by search and by a long press reach the backend, the list and the main screen's pages. */
    @Test
    public void placeListSwitchesRemovesAndAddsPlaces() throws Exception {
        PlaceListActivity list = openPlaceList();
        // The list starts with the two places from setup, Home and Work.
        assertEquals(2, list.adapter.getCount());
        // notifications are allowed: no band tells of a missing requirement
        assertEquals(View.GONE, list.requirementsCard.getVisibility());

        ((CompoundButton) list.list.getChildAt(1).findViewById(R.id.toggle)).setChecked(false);
        // Toggling the second row (Work) off must reach the backend before the removal below.
        await(() -> backendPlaces().contains("Work:false"));
        // Removing the first row (Home) must leave only Work, still off, on the backend, and a
        // single child in the list.
        list.list.getChildAt(0).findViewById(R.id.remove).performClick();
        await(() -> backendPlaces().equals(List.of("Work:false")) && list.list.getChildCount() == 1);
        // the row that now shows "Work" can be removed in its turn
        assertTrue(list.list.getChildAt(0).findViewById(R.id.remove).isEnabled());

        AddPlaceActivity search = openAddPlace(list);
        search.searchView.setIconified(false);
        // The query is set without submitting it; the wait below covers results arriving.
        search.searchView.setQuery("Potsdam", false);
        await(() -> search.resultsList.getAdapter().getItem(0) != null);
        // Picking the first result, Potsdam, finishes the add screen with that address as its
        // result.
        search.resultsList.performItemClick(row(search.resultsList, 0), 0, 0);
        returnResult(list, search);
        // The new place is stored enabled under "postal code town", and the list grows back to two
        // rows: Work and Potsdam.
        await(() -> backendPlaces().contains("14467 Potsdam:true") && list.adapter.getCount() == 2);

        AddPlaceActivity press = openAddPlace(list);
        // As in the Gazetteer box example, this position resolves to Spandau.
        press.map.performMapLongClick(new LatLng(52.55, 13.21));
        await(() -> press.map.getMarkers().size() == 1);
        Marker marker = press.map.getMarkers().get(0);
        assertEquals("13597 Spandau", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());
        // Tapping the marker's info window confirms the place and finishes the add screen.
        press.map.performInfoWindowClick(marker);
        returnResult(list, press);
        // The list now holds Work, Potsdam and Spandau.
        await(() -> backendPlaces().contains("13597 Spandau:true") && list.adapter.getCount() == 3);

        list.finish();
        // The list is closed and the main screen restarted, and its pages must then show all three
        // places.
        main.restart().resume();
        await(() -> {
            Device pages = main.get().pagerAdapter.device;
            // Index 2 among the type 1 subscriptions is the third place, which must be Spandau,
            // the last one added.
            return pages != null && pages.getSubscriptionCount(1) == 3
                    && "13597 Spandau".equals(pages.getSubscription(1, 2).getLabel());
        });
    }

    /** A link as another app hands it to the running screen: a signed token of the static type with its payload. */
    private Intent link(String payload) {
        // Each token part is URL-safe base64 without padding.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The token is a header, the payload and a fixed third segment joined by dots. The header
        // names the content type of a static subscribe link.
        String token = base64.encodeToString("{\"alg\":\"HS256\",\"cty\":\"vnd.kwrn.static+json\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_url_scheme) + "://subscribe/" + token));
        // Android pauses an activity before delivering onNewIntent, so the controller pauses the
        // screen, hands it the intent, then resumes it.
        main.pause().newIntent(intent).resume();
        return intent;
    }

    /** A subscribe link with a geohash and a label adds the place, whose page then shows; one without its label, or without a token, adds nothing. */
    @Test
    public void subscribeLinkAddsThePlaceAndShowsItsPage() throws Exception {
        MainActivity activity = main.get();
        link("{\"geohash\":\"u33dmh0xk\",\"label\":\"Cottage\"}");
        // Both conditions are awaited: the new place is stored on the backend, and its page is the
        // one shown.
        await(() -> backendPlaces().contains("Cottage:true") && "Cottage".equals(shownPlace(activity)));
        // The new place is the third of type 1. Its coordinates come back latitude first, about
        // 52.45 and 13.58, matched to within 0.001.
        float[] place = activity.device.getSubscription(1, 2).getCoordinates();
        assertEquals(52.45, place[0], 1e-3);
        assertEquals(13.58, place[1], 1e-3);

        // This link carries the same geohash but no label.
        Intent unlabelled = link("{\"geohash\":\"u33dmh0xk\"}");
        // The wait ends when the handed intent's data is null; the test takes that as the sign
        // that the link was handled.
        await(() -> unlabelled.getData() == null);
        // The backend still holds exactly the three places, in this order, so the unlabelled link
        // added nothing.
        assertEquals(List.of("Home:true", "Work:true", "Cottage:true"), backendPlaces());
        assertEquals(3, activity.device.getSubscriptionCount(1));
        assertEquals("Cottage", shownPlace(activity));

        // This link has no token at all: its path stops at subscribe.
        Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_url_scheme) + "://subscribe"));
        main.pause().newIntent(empty).resume();
        await(() -> empty.getData() == null);
        assertEquals(3, activity.device.getSubscriptionCount(1));
        assertEquals("Cottage", shownPlace(activity));
    }

    /** The label of the place whose page the main screen shows. */
    private static String shownPlace(MainActivity activity) {
        // Reads the fragment registered for the pager's current page; any page that is not an
        // AlertDetailFragment yields null.
        Object page = activity.pagerAdapter.getRegisteredFragment(activity.viewPager.getCurrentItem());
        return page instanceof AlertDetailFragment ? ((AlertDetailFragment) page).subscription.getLabel() : null;
    }

    /** The search looks inside the service areas only: a town outside them gives the no-addresses row, which picks nothing; cancelled, the screen lets its map go. */
    @Test
    public void searchOutsideTheServiceAreasShowsNoAddresses() throws Exception {
        PlaceListActivity list = openPlaceList();
        AddPlaceActivity add = openAddPlace(list);
        add.searchView.setIconified(false);
        add.searchView.setQuery("Paris", false);
        // The search is finished when the adapter's status resource becomes no_addresses_found,
        // which means Paris was filtered out.
        await(() -> ((AddPlaceBaseActivity.AddressAdapter) add.resultsList.getAdapter()).statusResId == R.string.no_addresses_found);
        // The status occupies row 0, in place of an address.
        View status = row(add.resultsList, 0);
        assertEquals(app.getString(R.string.no_addresses_found), ((TextView) status.findViewById(R.id.textView)).getText().toString());
        add.resultsList.performItemClick(status, 0, 0);
        // Clicking the status row picks nothing, so the add screen stays open.
        assertFalse(add.isFinishing());

        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        assertTrue(add.isFinishing());
        // Driving the controller through destroy must pass the lifecycle on to the map view, which
        // then reports "destroyed".
        added.pause().stop().destroy();
        assertEquals("destroyed", add.mapView.getLifecycleState());
    }
}
