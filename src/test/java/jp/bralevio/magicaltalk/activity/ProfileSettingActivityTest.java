/*
 * Exercises ProfileSettingActivity with native graphics, so bitmaps are really decoded and
 * encoded. One test fills every field, picks an icon through the chooser and registers. It then
 * checks the stored user, the token, the notification flag, the JPEG upload and the device token.
 * One test taps register with nothing filled in and expects the server's error as a toast and
 * nothing stored. One test logs in first and checks that editing updates that user instead of
 * adding one.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.bralevio.magicaltalk.Api;
import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.Wait;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.User;
import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingActivityTest {
    private ApiServer mServer;
    private Application mApp;
    private SessionStore mStore;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mStore = new SessionStore(mApp);
        // The register button ignores taps within a second of the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * setText fires the field's text watchers as typing would.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registersWithIconAndClosesOnceStored() throws Exception {
        final Activity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        type(activity, R.id.text_name, "Hanako");
        // The age field opens a dialog with a NumberPicker; settle lets it show before the latest
        // dialog is read.
        activity.findViewById(R.id.profile_edit_age_Spinner).performClick();
        Wait.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.age_picker)).setValue(27);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.settle();
        ((Spinner) activity.findViewById(R.id.gender_spinner)).setSelection(1);
        type(activity, R.id.text_bio, "Hello");
        type(activity, R.id.text_place, "Tokyo");

        // The icon: the chooser's result is an image that the screen re-encodes as JPEG.
        activity.findViewById(R.id.fab).performClick();
        // The fab starts a chooser for a result; handing that same intent back to receiveResult
        // lets the result match its request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shadow content resolver is given an 8x8 PNG for this URI, so the screen has a real
        // image to decode.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(mApp.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Wait.settle();
        // The picked icon stays in place of the placeholder.
        assertNotEquals(R.drawable.profile_setting_placeholder_normal,
                shadowOf(((ImageView) activity.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // The clock was advanced in setUp, so this tap is not ignored.
        activity.findViewById(R.id.register_btn).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        User user = mStore.getUser();
        assertEquals("Hanako", user.nickname);
        assertEquals(Integer.valueOf(27), user.age);
        assertEquals(Integer.valueOf(1), user.gender);
        assertEquals("Tokyo", user.place);
        assertEquals("Hello", user.biography);
        // The stored token maps on the server to the stored user's id, so the session saved is the
        // one the server issued.
        assertEquals(user.id, mServer.tokens.get(mStore.getAccessToken()));
        // Registering switches notifications on in the store.
        assertTrue(mStore.useNotification());
        byte[] icon = mServer.icons.get(0);
        // 0xFF 0xD8 is the JPEG start marker, so the PNG that was picked was re-encoded before
        // upload.
        assertEquals((byte) 0xFF, icon[0]);
        assertEquals((byte) 0xD8, icon[1]);
        // The first uploaded icon is index 0 on the server, and the user's icon URL points at it.
        assertTrue(user.profile_icon.endsWith("/icons/0.jpg"));
        // The device token is posted separately and may land after the activity has finished, so
        // it is waited for on its own.
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.deviceTokens.containsKey(mStore.getUser().id);
            }
        });
    }

    @Test
    public void emptyNameShowsTheServersMessageAndStoresNothing() {
        final Activity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        activity.findViewById(R.id.register_btn).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getTextOfLatestToast stays null until a toast is shown.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast shows the server's error text as given.
        assertEquals("nickname is required", ShadowToast.getTextOfLatestToast());
        assertNull(mStore.getUser());
        assertNull(mStore.getAccessToken());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editSendsTheStoredUsersChanges() throws Exception {
        // Logs Taro in with place Osaka, so the form opens filled from the stored user.
        User before = Api.login(mServer, mStore, "nickname=Taro&age=30&gender=0&place=Osaka");
        final Activity activity = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.text_name);
        assertEquals("Taro", name.getText().toString());
        name.setText("Jiro");
        activity.findViewById(R.id.register_btn).performClick();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("Jiro", mStore.getUser().nickname);
        // A field left untouched, place, keeps its stored value through the edit.
        assertEquals("Osaka", mStore.getUser().place);
        assertEquals(before.id, mStore.getUser().id);
        Map<String, Object> onServer = mServer.users.get(before.id);
        assertEquals("Jiro", onServer.get("nickname"));
        // Still one user on the server: the edit updated Taro and registered no one new.
        assertEquals(1, mServer.users.size());
    }
}
