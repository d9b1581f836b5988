/*
 * Collects search filters — gender, an age range and an optional "nearby" flag with the current
 * location — and returns them to the caller as result extras. Location updates run from onResume
 * to onPause. Each fix stores the coordinates, re-enables the search button and posts the location
 * to the server. While the nearby switch is on and no fix has arrived, the search button is
 * disabled, so the returned extras carry coordinates whenever nearby is set.
 */
package jp.bralevio.magicaltalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appyvet.rangebar.RangeBar;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.CheckBox;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.api.APIClient;
import jp.bralevio.magicaltalk.api.APIRequest;
import jp.bralevio.magicaltalk.api.Params;

public class SearchActivity extends Activity implements LocationListener,View.OnClickListener {

 
    private ButtonFlat searchBtn;
    /**
     * 0 for male, 1 for female, set by the checkbox listeners; onClick reads the male checkbox's
     * state rather than this field.
     */
    private Integer gender = 1;
	/**
	 * 1 while the nearby switch is on, 0 otherwise; onClick adds location extras only when it is 1
	 * or more.
	 */
	private Integer nearby = 0;

    private CheckBox chkMale, chkFemale;
    private Double latitude, longitude;
    private TextView mFromAgeText;
    private TextView mToAgeText;
    private RangeBar mAgeRange;
    /**
     * Default age range of 18–80, kept until the range bar reports a change.
     */
    private Integer mFromAge = 18;
    private Integer mToAge = 80;
    private SwitchCompat switchView;

    private LocationManager mLocationManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.search_item);
        processViews();
    }

    private void processViews(){
        switchView = (SwitchCompat) findViewById(R.id.switchView);

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // Until a first fix has set latitude, the search button is disabled so that a
                    // nearby search cannot be returned without coordinates.
                    if (latitude == null) {
                        searchBtn.setEnabled(false);
                    }
                } else {
                    if (!searchBtn.isEnabled()) {
                        searchBtn.setEnabled(true);
                    }
                }
                nearby = (isChecked? 1 : 0);
            }
        });

        searchBtn = (ButtonFlat) findViewById(R.id.search);
        searchBtn.setOnClickListener(this);
        // Applies the same rule to a switch that starts checked from the layout.
        if (switchView.isChecked()) {
            searchBtn.setEnabled(false);
        }

        mFromAgeText = (TextView)findViewById(R.id.from_age);
        mToAgeText = (TextView)findViewById(R.id.to_age);
        mAgeRange = (RangeBar)findViewById(R.id.age_range);
        
        mAgeRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int left, int right, String leftPinValue, String rightPinValue) {
                // Pin values arrive as strings and are parsed to ints; for example, pins "20" and
                // "35" give ages 20 to 35.
                setAgeFromRange(Integer.parseInt(leftPinValue),Integer.parseInt(rightPinValue));
            }
        });

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        chkMale = (CheckBox)findViewById(R.id.checkBox_male);
        chkFemale = (CheckBox)findViewById(R.id.checkBox_female);
        // The two checkboxes act as a radio pair. Any check event on one forces it on and the
        // other off, whatever the new state, so tapping the checked box again keeps it checked.
        chkMale.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean b) {
                gender = 0;
                chkMale.setChecked(true);
                chkFemale.setChecked(false);
            }
        });
        chkFemale.setOncheckListener(new CheckBox.OnCheckListener() {
            @Override
            public void onCheck(boolean b) {
                gender = 1;
                chkMale.setChecked(false);
                chkFemale.setChecked(true);
            }
        });
    }

	@Override
	public void onClick(View view) {
        Intent data = new Intent();
        Bundle args = new Bundle();
        // Male checked sends 0; otherwise 1.
        args.putInt("gender", chkMale.isCheck() ? 0 : 1);
        args.putInt("fromAge", mFromAge);
        args.putInt("toAge",mToAge);
        // Coordinates are added only for a nearby search. The disabled button keeps this path from
        // running before latitude is set.
        if (nearby >= 1){
            args.putInt("nearby", nearby);
            args.putDouble("latitude",latitude);
            args.putDouble("longitude",longitude);
        }
        data.putExtras(args);
        setResult(RESULT_OK, data);
        finish();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for a coarse, low-power provider among the enabled ones only.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = mLocationManager.getBestProvider(criteria, true);
        // no provider is enabled, e.g. location turned off
        if (provider != null) {
            // Minimum time and distance of 0 deliver every update, and each update triggers one
            // location POST.
            mLocationManager.requestLocationUpdates(provider, 0, 0, this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the updates started in onResume, so none arrive while the screen is paused.
        mLocationManager.removeUpdates(this);
    }


    /**
     * Stores the range for onClick and shows both ends in the text views.
     */
    public void setAgeFromRange(int fromAge, int toAge){
        mFromAge = fromAge;
        mToAge = toAge;
        mFromAgeText.setText(String.valueOf(fromAge));
        mToAgeText.setText(String.valueOf(toAge));
    }


    /**
     * Each fix replaces the stored coordinates, enables the search button and posts the
     * coordinates to the server; that request's response and errors are both ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (!searchBtn.isEnabled()){
            searchBtn.setEnabled(true);
        }
        final Params params = new Params();
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        new APIClient(this).users().location().post(params, new APIRequest.Listener<Boolean>() {

            @Override
            public void onResponse(Boolean response) {

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }).addToQueue();
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
    @Override
    public void onProviderEnabled(String s) {

    }
    @Override
    public void onProviderDisabled(String s) {

    }
}
