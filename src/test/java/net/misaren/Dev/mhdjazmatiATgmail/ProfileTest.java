/*
 * Robolectric tests for the provider profile screen, favourites, endorsements, the user's own
 * profile and bookmarks, built on DirectoryTest's setup and its static helpers (signIn, home,
 * directory, cards, cardText, tapCard, next, call). A typical path is: sign in, open the directory
 * or home screen, find a card by its name in a RecyclerView, tap it and take the ProfileActivity
 * it starts. The tests then check that screen's views and map markers, the caches in
 * Misaren.GlobalPrefs (PrefJsonFavCards, UserObj) and the server's copy read back through
 * WebServiceHandler. Asynchronous results are awaited with StandIn.idleUntil and a condition.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.cardText;
import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.cards;
import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.home;
import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.next;
import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.signIn;
import static net.misaren.Dev.mhdjazmatiATgmail.DirectoryTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.misaren.Dev.mhdjazmatiATgmail.activity.BookmarksActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ProfileActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ScrollingActivity;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.LinkedHashMap;

/** Jobs 17-21: provider profiles, favourites, endorsements, the own profile and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Holds the picked image file, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // A fresh DirectoryTest instance runs its setup so that both classes start from the same
        // state.
        new DirectoryTest().setUp();
    }

    /**
     * A RecyclerView only holds children for rows on screen. So for each adapter position it
     * scrolls there, lets layout run, scans the visible children for a matching name, taps the
     * first match and returns the ProfileActivity it started. It throws AssertionError if no row
     * matches.
     */
    private static ProfileActivity profileOf(RecyclerView rv, String name) throws Exception {
        for (int at = 0; at < rv.getAdapter().getItemCount(); at++) {
            rv.scrollToPosition(at);
            // One second of main-looper time lets the scroll lay out the new rows before they are
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = 0; i < rv.getChildCount(); i++)
                if (cardText(rv, i, R.id.name).equals(name)) {
                    tapCard(rv, i);
                    ProfileActivity p = next((Activity) rv.getContext(), ProfileActivity.class);
                    StandIn.idleUntil(() -> true);
                    return p;
                }
        }
        throw new AssertionError(name + " is not shown");
    }

    /**
     * The map is passed back through a one-element array because the lambda can only capture
     * effectively final locals. idle() runs the callback, and the result stays null if the
     * callback never fires.
     */
    private static GoogleMap map(ProfileActivity p) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) p.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int themeColor(Activity a) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) a.findViewById(R.id.contentColorLyt).getBackground()).getColor();
    }

    /**
     * Reads the favourites stored on the server for userId. The map keys carry their "?" or "&"
     * prefix, and LinkedHashMap keeps them in insertion order.
     */
    private static String favourites(String userId) {
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?userId", userId);
        try {
            return DirectoryTest.call(WebServiceHandler.API_MOBILES_GET_FAVORITE_HEALTH_CARE_PROVIDER, "GET", prms, null).toString();
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the helper can be called inside idleUntil
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like DrawerJobsTest.tap but returns nothing; callers take the started activity with
     * next().
     */
    private static void drawer(Activity a, int item) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    @Test
    public void cardOpensTheProviderProfileWithThemeAndMapMarker() throws Exception {
        RecyclerView rv = cards(DirectoryTest.directory(), R.id.my_recycler_view_search_activity);
        ProfileActivity p = profileOf(rv, "Al Shifa Hospital");
        assertEquals("Al Shifa Hospital", text(p, R.id.title));
        assertEquals("Hospital", text(p, R.id.main_major));
        assertEquals("General hospital", text(p, R.id.sub_major));
        assertEquals("Syria", text(p, R.id.country));
        assertEquals("Damascus", text(p, R.id.city));
        // This provider's profile takes bus_color as its theme.
        assertEquals(p.getColor(R.color.bus_color), themeColor(p));
        GoogleMap map = map(p);
        assertEquals(1, map.getMarkers().size());
        // Coordinates are compared within 1e-9.
        assertEquals(33.5205, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(36.295, map.getMarkers().get(0).getPosition().longitude, 1e-9);

        // A second profile from the same list has no location: no marker, and select_loc shows
        // not_ser_loc.
        ProfileActivity lab = profileOf(rv, "City Lab"); // no location
        assertEquals(0, map(lab).getMarkers().size());
        assertEquals(p.getString(R.string.not_ser_loc), text(lab, R.id.select_loc));
    }

    @Test
    public void cardRulesPickTheProfileTypeAndTheLocation() throws Exception {
        home();
        // The first cached top-10 card is the template, and each case below overwrites its fields.
        JSONObject card = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonTop10Data", null)).getJSONObject(0);
        Object[][] cases = { // healthcareProviderType, accountType, specification, latitude, longitude; colour, marker
                {null, 1, "Cardiology", 33.5, 36.3, R.color.bus_color, true},
                {0, 1, "Cardiology", 6.0, 5.5, R.color.ind_color, true},
                {1, 0, "", 33.5, 5.0, R.color.nrm_color, false},
                {99, 0, "Cardiology", -33.5, 36.3, R.color.ind_color, false}};
        // Traced by row: no type with accountType 1 gives bus_color with a marker; type 0 gives
        // ind_color with a marker; type 1, accountType 0 and empty specification give nrm_color
        // without one; type 99 gives ind_color without one.
        for (Object[] c : cases) {
            // Copied through toString() so that changes made for one case do not leak into the
            // template.
            JSONObject info = new JSONObject(card.toString()).put("accountType", c[1]).put("specification", c[2])
                    .put("latitude", c[3]).put("longitude", c[4]).put("fullName", "Full Name");
            // null in the table means the key is left out entirely.
            if (c[0] == null) info.remove("healthcareProviderType");
            else info.put("healthcareProviderType", c[0]);
            // The profile is built directly from the CardInfo extra, without going through the
            // list.
            ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
                    new Intent().putExtra("CardInfo", info.toString())).setup().get();
            assertEquals(p.getColor((Integer) c[5]), themeColor(p));
            assertEquals(c[6], map(p).getMarkers().size() == 1);
            // With an empty specification the title is the full name, the major reads User and
            // l_ind is hidden.
            if (c[2].equals("")) {
                assertEquals("Full Name", text(p, R.id.title));
                assertEquals(p.getString(R.string.User), text(p, R.id.main_major));
                assertEquals(View.GONE, p.findViewById(R.id.l_ind).getVisibility());
            }
        }
        // A card without a photo stops before the favourites are read; its star still adds it.
        JSONObject noPhoto = new JSONObject(card.toString());
        noPhoto.remove("photo");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("CardInfo", noPhoto.toString())).setup().get();
        p.findViewById(R.id.action_btn).performClick();
        // The star turns gold at once, although the favourites were never read.
        assertEquals(R.drawable.star_gold, starRes(p));
    }

    /**
     * Gives the drawable resource the star was created from, so it can be compared with R.drawable
     * ids.
     */
    private static int starRes(Activity p) {
        return shadowOf(((android.widget.ImageView) p.findViewById(R.id.action_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouriteStarAddsAndRemovesAndBookmarksFollow() throws Exception {
        signIn("sara@example.com", "sara1234"); // her favourites: Rami and Al Shifa
        ScrollingActivity dir = DirectoryTest.directory();
        // Waits for the favourites cache so that the profile stars are drawn from the saved list.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonFavCards"));
        RecyclerView rv = cards(dir, R.id.my_recycler_view_search_activity);
        ProfileActivity lina = profileOf(rv, "Dr. Lina Khoury");
        // Not a favourite yet: white star, then gold after the tap.
        assertEquals(R.drawable.star_white, starRes(lina));
        lina.findViewById(R.id.action_btn).performClick();
        assertEquals(R.drawable.star_gold, starRes(lina));
        // The cache is updated first, then the server list for user id 7 must include the new
        // card.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.getString("PrefJsonFavCards", "").contains("Lina"));
        assertTrue(favourites("7").contains("Dr. Lina Khoury"));

        drawer(dir, R.id.nav_bookmarks);
        RecyclerView marks = cards(next(dir, BookmarksActivity.class), R.id.my_recycler_view);
        // Three bookmarks: the two kept from before plus the one just added.
        assertEquals(3, marks.getAdapter().getItemCount());
        marks.scrollToPosition(2);
        // After scrolling to the last position the new card is the last child laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Dr. Lina Khoury", cardText(marks, marks.getChildCount() - 1, R.id.name));

        lina.findViewById(R.id.action_btn).performClick();
        StandIn.idleUntil(() -> !Misaren.GlobalPrefs.getString("PrefJsonFavCards", "").contains("Lina"));
        assertFalse(favourites("7").contains("Lina"));
        drawer(dir, R.id.nav_bookmarks); // the kept favourites still show as cards
        marks = cards(next(dir, BookmarksActivity.class), R.id.my_recycler_view);
        // Two remain, and the first is the one kept from the start.
        assertEquals(2, marks.getAdapter().getItemCount());
        assertEquals("Dr. Rami Haddad", cardText(marks, 0, R.id.name));

        // Opened again from the directory list, which is still alive behind the bookmarks.
        ProfileActivity rami = profileOf(rv, "Dr. Rami Haddad"); // a favourite from the start
        assertEquals(R.drawable.star_gold, starRes(rami));
        rami.findViewById(R.id.action_btn).performClick();
        StandIn.idleUntil(() -> !Misaren.GlobalPrefs.getString("PrefJsonFavCards", "").contains("Rami"));
        assertFalse(favourites("7").contains("Rami"));
        rami.findViewById(R.id.action_btn).performClick(); // and back
        // Waits until the server list has the favourite again, calling the helper inside the
        // lambda.
        StandIn.idleUntil(() -> favourites("7").contains("Rami"));
    }

    @Test
    public void endorsementsShowTheAverageAndTakeARating() throws Exception {
        signIn("karim@example.com", "karim1234");
        RecyclerView rv = cards(DirectoryTest.directory(), R.id.my_recycler_view_search_activity);
        ProfileActivity lina = profileOf(rv, "Dr. Lina Khoury");
        // Opening the endorsements fills the spinner asynchronously, so the test waits until its
        // adapter is set.
        lina.findViewById(R.id.r_ind).performClick();
        Spinner kinds = lina.findViewById(R.id.activity_start_spinner);
        StandIn.idleUntil(() -> kinds.getAdapter() != null);
        // Three entries, with the named kind at index 1.
        assertEquals(3, kinds.getAdapter().getCount());
        assertEquals("Bedside manner", kinds.getAdapter().getItem(1));
        RatingBar bar = lina.findViewById(R.id.rating_bar);
        kinds.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The average container shows the average: two ratings of 5 give 5.
        lina.findViewById(R.id.avg_rating_container).performClick();
        assertEquals(5f, bar.getRating(), 0f); // Bedside manner: 5 and 5
        // The raters line is the label followed by ": 2".
        assertEquals(lina.getString(R.string.ratersNumber) + ": 2", text(lina, R.id.ratersNumber));

        kinds.setSelection(2); // Punctuality, not rated yet
        shadowOf(Looper.getMainLooper()).idle();
        // The own-rating container makes the bar editable.
        lina.findViewById(R.id.my_rating_container).performClick();
        assertFalse(bar.isIndicator());
        bar.setRating(3f);
        // The listener is called directly with fromUser true, as a touch would report it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3f, true);
        lina.findViewById(R.id.avg_rating_container).performClick();
        // The average is clicked again on each poll so the bar refreshes until the single rating
        // of 3 shows as the average.
        StandIn.idleUntil(() -> {
            lina.findViewById(R.id.avg_rating_container).performClick();
            return bar.getRating() == 3f;
        });
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?healthcareProviderId", "2");
        prms.put("&accountId", "8");
        // Reads the endorsements straight from the server for provider 2 and account 8; the third
        // kind must hold the rating of 3.
        JSONObject held = new JSONObject(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN
                + WebServiceHandler.API_MOBILES_GET_HEALTHCARE_PROVIDER_ENDORSEMENTS, "GET", prms, null));
        assertEquals(3, held.getJSONArray("viewEndorsements").getJSONObject(2).getInt("currentUserRating"));

        // A reply longer than one character is an error and changes nothing.
        LocalBroadcastManager.getInstance(lina).sendBroadcast(new Intent(
                WebServiceHandler.API_MOBILES_SET_ENDORSEMENT_FOR_HEALTHCARE_PROVIDER).putExtra("result", "false"));
        // idle() delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lina.getString(R.string.web_seervice_err), ShadowToast.getTextOfLatestToast());
        lina.findViewById(R.id.avg_rating_container).performClick();
        // After the error the shown average is still 3.
        assertEquals(3f, bar.getRating(), 0f);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void ownProfileSetsLocationAndPhotoAndShowsLinks() throws Exception {
        signIn("omar@example.com", "omar1234");
        MainActivity home = home();
        // The drawer's profile item opens the user's own profile.
        drawer(home, R.id.nav_profile);
        ProfileActivity p = next(home, ProfileActivity.class);
        StandIn.idleUntil(() -> true);
        GoogleMap map = map(p);
        // The marker starts at the stored latitude.
        assertEquals(31.9539, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // A long press three quarters across and a quarter down is (45, 90).
        View surface = p.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The press point is taken from the map view's size.
        float x = surface.getWidth() * 0.75f, y = surface.getHeight() * 0.25f;
        // Both events share the down time t, and the up comes 1000 ms later, which makes the press
        // a long one.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second passes between down and up so that the long-press timeout runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        // Waits until UserObj holds the new latitude, which is stored as the string "45.0".
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.getString("UserObj", "").contains("\"latitude\":\"45.0\""));
        LatLng marker = map.getMarkers().get(0).getPosition();
        assertEquals(45.0, marker.latitude, 1e-9);
        assertEquals(90.0, marker.longitude, 1e-9);
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?searchText", "Omar");
        // A text search returns the server's record, whose coordinates must match the marker.
        JSONObject held = DirectoryTest.call(WebServiceHandler.API_MOBILES_TEXT_SEARCH, "POST", prms, null).getJSONObject(0);
        assertEquals(45.0, held.getDouble("latitude"), 1e-9);
        assertEquals(90.0, held.getDouble("longitude"), 1e-9);

        // New photo: pick, crop, upload.
        File picked = tmp.newFile("picked.png");
        // A 1000 by 800 red bitmap written as PNG is the file the chooser returns.
        Bitmap image = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // On the own profile this button starts the image chooser for a result.
        p.findViewById(R.id.action_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        // The chooser result carries the file URI, which leads the profile to start the crop
        // request.
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The cropper is built from the crop request's own intent, so it receives the same
        // options.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick(); // Crop
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop result goes back to the profile, which then uploads the photo.
        shadowOf(p).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The uploaded photo is expected at this URL under the server domain.
        String photo = WebServiceHandler.SERVER_DOMAIN + "/Images/ProfilesPictures/5.jpg";
        // The upload is done once the loading indicator is hidden.
        StandIn.idleUntil(() -> p.findViewById(R.id.profile_pic_loading).getVisibility() == View.GONE);
        byte[] cropped = java.nio.file.Files.readAllBytes(new File(p.getDir("profile_image", 0), "profile_image.jpg").toPath());
        Bitmap oval = android.graphics.BitmapFactory.decodeByteArray(cropped, 0, cropped.length);
        // The cropped copy kept in the app's profile_image directory is 600 by 600.
        assertEquals(600, oval.getWidth());
        assertEquals(600, oval.getHeight());
        byte[] jpeg;
        try (InputStream in = new URL(photo).openStream()) {
            jpeg = in.readAllBytes();
        }
        // (Robolectric's MediaStore hands the app a stand-in bitmap: only check it is a JPEG.)
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The photo opens full size; more info opens the profile page on the configured host.
        p.findViewById(R.id.profile_pic).performClick();
        // Tapping the photo shows a popup window holding it.
        assertNotNull(shadowOf(p.getApplication()).getLatestPopupWindow());
        assertTrue(shadowOf(p.getApplication()).getLatestPopupWindow().isShowing());
        p.findViewById(R.id.more_info).performClick();
        // More info opens the redirect page for user id 5 on SERVER_DOMAIN_ONLY.
        assertEquals(WebServiceHandler.SERVER_DOMAIN_ONLY + "/RedirectToUserProfile/5",
                shadowOf(p).getNextStartedActivity().getDataString());
    }

    @Test
    public void bookmarksShowFavouritesOrThePlaceholder() throws Exception {
        signIn("karim@example.com", "karim1234"); // his favourite: Lina
        MainActivity home = home();
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonFavCards"));
        drawer(home, R.id.nav_bookmarks);
        BookmarksActivity b = next(home, BookmarksActivity.class);
        RecyclerView marks = cards(b, R.id.my_recycler_view);
        // One bookmark, and tapping it opens that provider's profile.
        assertEquals(1, marks.getAdapter().getItemCount());
        tapCard(marks, 0);
        ProfileActivity lina = next(b, ProfileActivity.class);
        assertEquals("Dr. Lina Khoury", text(lina, R.id.title));
        // The profile opened from the bookmark has its marker at the card's latitude.
        assertEquals(36.2021, map(lina).getMarkers().get(0).getPosition().latitude, 1e-9);

        // Signed out there are none: the placeholder's button opens the directory.
        Misaren.GlobalPrefs.edit().remove("PrefJsonFavCards").apply();
        BookmarksActivity empty = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ViewGroup placeholder = empty.findViewById(R.id.placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // The button is found by type among the placeholder's children; if there is none, the
        // click throws NullPointerException.
        View button = null;
        for (int i = 0; i < placeholder.getChildCount(); i++)
            if (placeholder.getChildAt(i) instanceof android.widget.Button) button = placeholder.getChildAt(i);
        button.performClick();
        // The button starts the directory and finishes the bookmarks screen.
        next(empty, ScrollingActivity.class);
        assertTrue(empty.isFinishing());
    }
}
