/*
 * Tests SearchActivity, whose search button finishes with RESULT_OK and returns the chosen filters
 * as extras. The first test checks the gender boxes: clicking the checked one keeps it checked and
 * the other stays clear. It also checks that the range bar's two thumbs set the ages shown and
 * returned. The second test turns nearby on, which keeps search disabled until a network fix
 * arrives and has been posted to the server for the logged-in user. The result then carries the
 * nearby flag and the coordinates.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.gc.materialdesign.views.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private ApiServer mServer;
    private LocationManager mLocations;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mLocations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the network provider on, the activity can listen for a fix, which simulateLocation
        // delivers below.
        shadowOf(mLocations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Taps search and returns the result extras, after asserting that the activity finished with
     * RESULT_OK.
     */
    private static Bundle search(Activity activity) {
        activity.findViewById(R.id.search).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    @Test
    public void gendersActAsAPairAndTheRangeSetsTheAges() {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        CheckBox male = (CheckBox) activity.findViewById(R.id.checkBox_male);
        CheckBox female = (CheckBox) activity.findViewById(R.id.checkBox_female);
        // The first click checks male and leaves female clear; a second click on male must not
        // clear it.
        male.performClick();
        assertTrue(male.isCheck());
        assertFalse(female.isCheck());
        male.performClick();
        assertTrue(male.isCheck());

        RangeBar range = (RangeBar) activity.findViewById(R.id.age_range);
        ((SeekBar) range.getChildAt(0)).setProgress(2);
        ((SeekBar) range.getChildAt(1)).setProgress(12);
        assertEquals("20", ((TextView) activity.findViewById(R.id.from_age)).getText().toString());
        assertEquals("30", ((TextView) activity.findViewById(R.id.to_age)).getText().toString());

        Bundle result = search(activity);
        // Male gives 0; with the boxes untouched, the second test gets 1.
        assertEquals(0, result.getInt("gender"));
        assertEquals(20, result.getInt("fromAge"));
        assertEquals(30, result.getInt("toAge"));
        // Without the nearby switch, the result has neither the nearby key nor coordinates.
        assertFalse(result.containsKey("nearby"));
        assertFalse(result.containsKey("latitude"));
    }

    @Test
    public void nearbyWaitsForAFixThatIsAlsoPosted() throws Exception {
        final User me = Api.login(mServer, new SessionStore(RuntimeEnvironment.getApplication()), "nickname=Taro&age=30&gender=0");
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((CompoundButton) activity.findViewById(R.id.switchView)).setChecked(true);
        // With nearby on and no fix yet, search is disabled.
        assertFalse(activity.findViewById(R.id.search).isEnabled());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(34.69);
        fix.setLongitude(135.50);
        shadowOf(mLocations).simulateLocation(fix);
        final Activity shown = activity;
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the button is re-enabled and the server has a location for this
                // user.
                return shown.findViewById(R.id.search).isEnabled() && mServer.locations.containsKey(me.id);
            }
        });
        // Index 1 of the posted pair is the longitude.
        assertEquals(135.50, mServer.locations.get(me.id)[1], 0.001);

        Bundle result = search(activity);
        assertEquals(1, result.getInt("gender"));
        assertEquals(1, result.getInt("nearby"));
        assertEquals(34.69, result.getDouble("latitude"), 0.001);
        assertEquals(135.50, result.getDouble("longitude"), 0.001);
    }
}
