/*
 * Lets the user edit their profile (nickname, age, gender, place, biography and icon) and sends it
 * to the server. The activity only sets up the toolbar and hosts the fragment. The fragment fills
 * its fields from the user held in SessionStore. On the register button it builds a Params set and
 * sends it as a POST that creates the account when no user is stored, or as a PATCH otherwise. On
 * success it registers the device token, re-fetches the user by id, stores that user and finishes
 * the activity. The icon is chosen from a gallery-or-camera chooser, re-encoded to a cache JPEG
 * and uploaded with the next save.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crittercism.app.Crittercism;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.DefaultImageCache;
import jp.bralevio.magicaltalk.api.Params;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.api.Util;
import jp.bralevio.magicaltalk.api.resource.UsersResource;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.ui.CircleNetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingActivity extends ActionBarActivity {
    private static final String TAG = "ProfileSettingActivity";
    private ProfileSettingFragment mFragment;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, so it does not cover the form by
        // focusing the first EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_profile_setting);
        setToolbar();

        mFragment = new ProfileSettingFragment();

        // replace, not add, so a container that already holds a restored fragment ends up with
        // only the new one.
        getFragmentManager().beginTransaction().replace(R.id.content, mFragment).commit();
    }


    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.profile_settings));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.mt_white));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow closes the screen without saving; edits are sent only by the register
        // button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static class ProfileSettingFragment extends Fragment {

        /**
         * Request code for the image chooser; onActivityResult routes only this code to
         * onProfileImageResult.
         */
        public static final int RESULT_PROFILE_IMAGE = 1021;
        private CircleNetworkImageView mImageView;
        private EditText mPlaceText;
        private EditText mBioText;
        private ImageLoader mImageLoader;
        private EditText mNameText;
        private Spinner mGenderSpinner;
        private TextView mAgeBtn;
        private NumberPicker mAgePicker;
        /**
         * MediaStore row created as the camera's output target; it is deleted once it turns out
         * unused.
         */
        private Uri mImageUri;
        private SessionStore mStore;
        private User mUser;
        /**
         * Cache JPEG of the chosen icon, set only after it is written successfully; savePreference
         * uploads it when the file exists.
         */
        private File mProfileImageFile;
        /**
         * Set in both onCreate and onAttach so that network callbacks can finish the hosting
         * activity.
         */
        private Activity mActivity;
        /**
         * True from the start of a save until its success or error listener resets it; while true,
         * savePreference returns at once, so repeated taps do not queue duplicate requests.
         */
        private boolean mIsDoing;
        /**
         * Time in elapsedRealtime milliseconds of the last accepted register tap, used for the
         * one-second debounce.
         */
        private long lastClickTime = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mStore = new SessionStore(getActivity());
            mActivity = getActivity();
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_profile_setting, container, false);
            // The loader uses the APIClient's Volley queue and DefaultImageCache, and bindUser
            // passes it to the icon view.
            mImageLoader = new ImageLoader(new APIClient(getActivity()).getQueue(), new DefaultImageCache());

            mImageView = (CircleNetworkImageView) view.findViewById(R.id.icon);

            mNameText = (EditText) view.findViewById(R.id.text_name);
            mGenderSpinner = (Spinner) view.findViewById(R.id.gender_spinner);
            // The age is shown as the text of this TextView; savePreference sends that text as the
            // age.
            mAgeBtn = (TextView) view.findViewById(R.id.profile_edit_age_Spinner);

            mAgeBtn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      showDialog();
                  }
              }
            );

            mPlaceText = (EditText) view.findViewById(R.id.text_place);
            mBioText = (EditText) view.findViewById(R.id.text_bio);

            final Button btn = (Button) view.findViewById(R.id.register_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce: a tap less than 1000 ms after the last accepted one is ignored.
                    // For example, taps at 5000, 5600 and 6000 ms run savePreference at 5000 and
                    // 6000 only. The initial 0 lets the first tap through.
                    if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                        btn.setTextColor(getResources().getColor(R.color.mt_green_dark));
                        savePreference();
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                }
            });

            // mUser is kept so that its id can be used after a PATCH whose response carries no
            // user_id.
            mUser = mStore.getUser();
            bindUser(mUser);

            View fab = view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseProfileImage();
                }
            });

            return view;
        }

        /**
         * Builds a chooser whose main entry picks an existing image and whose extra entry takes a
         * photo with the camera.
         */
        private void chooseProfileImage() {
            final Intent picIntent = new Intent(Intent.ACTION_GET_CONTENT);
            picIntent.setType("image/*");
            picIntent.addCategory(Intent.CATEGORY_OPENABLE);

            // The title is the current millisecond count followed by "profile.jpg", so each insert
            // gets a distinct title.
            final String PROFILE_TITLE = System.currentTimeMillis() + "profile.jpg";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, PROFILE_TITLE);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // An empty MediaStore row is inserted before the chooser opens, so the camera has a
            // URI to write to.
            mImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The URI is also persisted in the store, because a camera result can come back with
            // no data intent; onProfileImageResult reads it back in that case.
            mStore.setProfileUri(mImageUri.toString());

            final Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

            final Intent chooserIntent = Intent.createChooser(picIntent, getResources().getString(R.string.pick_image));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camIntent});
            startActivityForResult(chooserIntent, RESULT_PROFILE_IMAGE);
        }

        private void showDialog() {
            // A local DialogFragment that reads and writes the outer fragment's mAgePicker and
            // mAgeBtn fields.
            class MainFragmentDialog extends DialogFragment {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {

                    View viewRoot = getActivity().getLayoutInflater().inflate(R.layout.activity_age_picker, null, false);
                    NumberPicker np = (NumberPicker)viewRoot.findViewById(R.id.age_picker);
                    // Blocks focus on the picker's text field, so the age can only be scrolled and
                    // not typed.
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Max is set before min, so the picker opens at 18, not at the currently shown
                    // age. The 18–80 range matches SearchActivity's default age range.
                    np.setMaxValue(80);
                    np.setMinValue(18);
                    // The picker is stored in the outer field so that the OK listener can read its
                    // value.
                    mAgePicker = np;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.select_age));
                    builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("Show age", String.valueOf(mAgePicker.getValue()));
                            // OK writes the chosen number into mAgeBtn, where savePreference picks
                            // it up. Cancel has no listener and leaves the text unchanged.
                            mAgeBtn.setText(String.valueOf(mAgePicker.getValue()));
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.Cancel), null);
                    builder.setView(viewRoot);
                    return builder.create();
                }
            }

            MainFragmentDialog dialog = new MainFragmentDialog();
            dialog.show(getFragmentManager(), "span_setting_dialog");
        }

        /**
         * Copies only non-null fields, so missing values keep the layout defaults; a null user
         * (first registration) leaves the whole form untouched.
         */
        private void bindUser(User user) {
            if (user != null) {
                if (user.nickname != null) {
                    mNameText.setText(user.nickname);
                }
                if (user.place != null) {
                    mPlaceText.setText(user.place);
                }
                if (user.biography != null) {
                    mBioText.setText(user.biography);
                }
                if (user.gender != null) {
                    // The stored gender is used directly as the spinner index, so 0 and 1 must
                    // match the spinner's item order; savePreference maps the selection back by
                    // comparing it with the Male string.
                    mGenderSpinner.setSelection(user.gender.intValue());
                }
                if (user.age != null) {
                    mAgeBtn.setText(String.valueOf(user.age));
                }
                if (user.profile_icon != null) {
                    mImageView.setImageUrl(user.profile_icon, mImageLoader);
                } else {
                    // A null URL clears the network image, so the view shows no earlier icon.
                    mImageView.setImageUrl(null, mImageLoader);
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = activity;
        }

        /**
         * Entry point of a save: collects the form into Params, then queues a POST (new user) or a
         * PATCH (stored user) with shared listeners. The synchronized keyword and mIsDoing
         * together keep a second call from starting while one is running.
         */
        public synchronized void savePreference() {
            if (mIsDoing) return;
            mIsDoing = true;

            // The user is read fresh from a new SessionStore; null here selects the sign-up POST
            // below.
            final User user = new SessionStore(getActivity()).getUser();
            final Params params = new Params();
            params.put("nickname", mNameText.getText().toString());
            Log.d("age", mAgeBtn.getText().toString());
            // Whatever text the age view shows is sent as-is, without a range check.
            params.put("age", String.valueOf(mAgeBtn.getText()));

            // A selection equal to the Male string sends 0; any other selection sends 1.
            if (mGenderSpinner.getSelectedItem().equals(getResources().getString(R.string.Male))) {
                params.put("gender", String.valueOf(0));
            } else {
                params.put("gender", String.valueOf(1));
            }
            // The biography is always sent, even when empty, while the place below is sent only
            // when non-empty.
            params.put("biography", mBioText.getText().toString());

            if (!mPlaceText.getText().toString().isEmpty()) {
                params.put("place", mPlaceText.getText().toString());
            }

            if (mProfileImageFile != null && mProfileImageFile.exists()) {
                params.put("profile_icon", mProfileImageFile);
            }

            // The success listener for both POST and PATCH.
            final APIRequest.Listener<JSONObject> listener = new APIRequest.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {

                        // Swaps the File value for its absolute path before params are converted
                        // into a User.
                        if (params.containsKey("profile_icon") && params.get("profile_icon") instanceof File) {
                            params.put("profile_icon", ((File)params.get("profile_icon")).getAbsolutePath());
                        }

                        User user = params.toSymbol(User.class);
                        // On PATCH the id comes from the user loaded in onCreateView. On POST the
                        // response's user_id and tokens overwrite it.
                        if (mUser != null && mUser.id != null) {
                            user.id = mUser.id;
                        }
                        if (response.has("user_id")) {
                            user.id = String.valueOf(response.getInt("user_id"));
                            mStore.setAccessToken(response.getString("access_token"));
                            mStore.setRefreshToken(response.getString("refresh_token"));
                        }
                        // Ends the "login" transaction, which is begun only on the POST path.
                        Crittercism.endTransaction("login");
                        // Device-token registration runs on its own: its success is ignored and
                        // its errors are only logged, so it does not hold back finishing the
                        // screen.
                        Util.getDeviceId(getActivity().getApplicationContext(), new APIRequest.Listener<String>() {
                            @Override
                            public void onResponse(String registrationID) {
                                final Params params = new Params();
                                params.put("device_token", registrationID);
                                params.put("device_type", "android");
                                params.put("language", mStore.getLanguage());
                                params.put("uuid", mStore.getUUID());
                                new APIClient(getActivity()).users().deviceToken().post(params, new APIRequest.Listener<Boolean>() {
                                    @Override
                                    public void onResponse(Boolean response) {
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Crittercism.logHandledException(error);
                                    }
                                }).addToQueue();
                            }
                        });
                        // Re-fetches the saved user by id. Success stores it and finishes the
                        // activity; failure shows a toast and leaves the screen open.
                        new APIClient(getActivity()).users().id(user.id).get(
                                new APIRequest.Listener<User>() {

                                    @Override
                                    public void onResponse(User user) {
                                        mStore.setUser(user);
                                        mActivity.finish();
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Crittercism.logHandledException(error);
                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }).addToQueue();
                    } catch (JSONException e) {
                        Crittercism.logHandledException(e);
                    }
                    // The guard is cleared once the follow-up requests are queued, not when they
                    // complete.
                    mIsDoing = false;
                }
            };

            // The error listener for both POST and PATCH: it reports the error, fails the "login"
            // transaction and shows a message.
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crittercism.logHandledException(error);
                    Crittercism.failTransaction("login");
                    String message;
                    if (error.networkResponse == null || error.networkResponse.data == null) {
                        // no server body, e.g. timeout or no connection
                        message = error.getMessage();
                    } else {
                        // A server body is expected to be JSON with a "message" field. If parsing
                        // or decoding fails, the exception's own message is shown instead.
                        try {
                            message = new JSONObject(
                                    new String(error.networkResponse.data, "utf-8")).getString("message");
                        } catch (JSONException e) {
                            Crittercism.logHandledException(e);
                            message = e.getMessage();
                        } catch (UnsupportedEncodingException e) {
                            Crittercism.logHandledException(e);
                            message = e.getMessage();
                        }
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    // Clears the guard so the user can retry after an error.
                    mIsDoing = false;
                }
            };

            final UsersResource resource = new APIClient(getActivity()).users();
            APIRequest<JSONObject> request;

            // With no stored user, the request is a sign-up: it carries the api_key resource
            // string and the device uuid, and notifications are switched on.
            if (user == null) {
                Crittercism.beginTransaction("login");
                params.put("api_key", getResources().getString(R.string.api_key));
                params.put("uuid", mStore.getUUID());
                mStore.setNotification(true);
                // useProgress shows a progress indicator through this fragment manager while the
                // request runs.
                request = resource.post(params, listener, errorListener)
                        .useProgress(getFragmentManager());
            } else {
                request = resource.patch(params, listener, errorListener)
                        .useProgress(getFragmentManager());
            }
            // The request is sent only once it is queued.
            request.addToQueue();
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            Log.d(TAG, "onActivityResult");
            if (requestCode == RESULT_PROFILE_IMAGE) {
                onProfileImageResult(resultCode, data);
            }
        }

        /**
         * A non-OK result deletes the empty MediaStore row created for the camera and returns
         * without touching mProfileImageFile.
         */
        private void onProfileImageResult(final int resultCode, final Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                if (mImageUri != null) {
                    getActivity().getContentResolver().delete(mImageUri, null, null);
                    mImageUri = null;
                }
                return;
            }

            final Uri result;

            // A null data intent means the camera wrote to the URI given as EXTRA_OUTPUT, which is
            // read back from the store.
            if (data == null) {
                result = Uri.parse(mStore.getProfileUri());
            } else {
                result = data.getData();
            }

            // Always the same cache file name, so each new pick overwrites the previous one. The
            // field takes it only once the image is written, so a failed pick uploads no old file.
            File profileImageFile = new File(getActivity().getCacheDir().getAbsolutePath(), "profile.jpg");
            try {
                // Decodes the full image and re-encodes it as JPEG at quality 100 into the cache
                // file.
                final Bitmap profileBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), result);
                FileOutputStream out = new FileOutputStream(profileImageFile);
                profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                mProfileImageFile = profileImageFile;
                // The new icon is shown at once, but it reaches the server only on the next
                // register tap.
                mImageView.setImageBitmap(profileBitmap);
            } catch (Exception e) {
                Crittercism.logHandledException(e);
                // Any failure in decode, write or close lands here.
                Toast.makeText(getActivity(), "Icon create error", Toast.LENGTH_LONG).show();
                return;
            }

            // Cleared only on success; after a decode error the MediaStore row is kept. A picked
            // image leaves the camera's row unused, so it is deleted.
            if (mImageUri != null && !mImageUri.equals(result)) {
                getActivity().getContentResolver().delete(mImageUri, null, null);
            }
            mImageUri = null;
        }
    }
}
