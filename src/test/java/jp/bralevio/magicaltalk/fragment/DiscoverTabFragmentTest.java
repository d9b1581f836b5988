/*
 * Drives the app's second tab under Robolectric against a stub API server that each test starts
 * fresh and stops afterwards. Two users exist before the activity is built, so the grid should
 * list both. A search result is then fed back to the activity, and the grid is expected to narrow
 * to the single match. Tapping that row should start the profile screen with the user passed as
 * JSON. The grid helper polls because rows arrive asynchronously.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Views;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.activity.MainActivity;
import jp.bralevio.magicaltalk.activity.ProfileActivity;
import jp.bralevio.magicaltalk.activity.SearchActivity;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DiscoverTabFragmentTest {
    /**
     * Started per test, so the grid only ever sees the two users created in setUp.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        Api.newUser(mServer, "nickname=Hanako&age=25&gender=1");
        Api.newUser(mServer, "nickname=Jiro&age=40&gender=0");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Waits until both the adapter count and the laid-out child count reach count, because the
     * adapter can hold rows before the grid has drawn them. The view is looked up again after
     * waiting because it may still be null when polling starts.
     */
    private static GridView grid(final Activity activity, final int count) {
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = (GridView) activity.findViewById(R.id.grid_view);
                return grid != null && grid.getAdapter().getCount() == count && grid.getChildCount() == count;
            }
        });
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    @Test
    public void showsUsersFiltersByTheSearchAndOpensAProfile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        // Two rows: Hanako and Jiro from setUp.
        GridView grid = grid(activity, 2);
        View hanako = Views.row(grid, "Hanako");
        assertNotNull(Views.withText(hanako, "(25)"));
        assertEquals(R.drawable.ic_placeholder_discover,
                shadowOf(((ImageView) hanako.findViewById(R.id.discover_profileImage)).getDrawable()).getCreatedFromResId());
        // The name label's parent carries the background tint; Hanako was created with gender=1.
        View tinted = (View) Views.withText(hanako, "Hanako").getParent();
        assertEquals(activity.getResources().getColor(R.color.mt_50_lightpink), ((ColorDrawable) tinted.getBackground()).getColor());

        activity.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Gender 0 aged 30 to 50 keeps Jiro (gender 0, age 40) and drops Hanako (gender 1, age
        // 25), so the grid should fall to one row.
        Intent result = new Intent().putExtra("gender", 0).putExtra("fromAge", 30).putExtra("toAge", 50);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        grid = grid(activity, 1);
        View jiro = Views.row(grid, "Jiro");

        // Position 0, because Jiro is the only row left after the search.
        grid.performItemClick(jiro, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Jiro", new com.google.gson.Gson().fromJson(profile.getStringExtra("user"),
                jp.bralevio.magicaltalk.common.User.class).nickname);
    }
}
