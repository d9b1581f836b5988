/*
 * Layout view that hosts an ad and feeds its controller. Construction takes the slot and test
 * settings, from XML attributes or arguments, and creates an AdController. Window visibility
 * changes are forwarded to it, and a screen broadcast receiver lives from window attach to detach.
 * startAd begins loading, and runs automatically when the XML autoStart attribute is true.
 */
package com.calbevik.ad;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class AdView extends RelativeLayout {
	private final String tag = AdView.class.getName();
	private Context context;
	private BroadcastReceiver screenReceiver;
	AdController controller;

	public AdView(Context context) {
		super(context);
		throw  new IllegalArgumentException("Please use other constructor to set slotId and isTest.");
	}

	// Attributes are read without a namespace; missing isTest and autoStart default to false, and
	// a missing slotId fails in init.
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(
				context,
				attrs.getAttributeValue(null, "slotId"),
				attrs.getAttributeBooleanValue(null, "isTest", false),
				attrs.getAttributeBooleanValue(null, "autoStart", false)
		);
	}

	public AdView(Context context, String slotId, boolean isTest) {
		super(context);
		init(context, slotId, isTest, false);
	}

	private void init(Context context, String slotId, boolean isTest, boolean autoStart) {
		if (slotId == null) {
			throw new IllegalArgumentException("slotId for " + getClass().getName() + " must not be null.");
		}
		this.context = context;
		controller =  new AdController(context, this, slotId, isTest);
		// Color 0 makes the background transparent.
		setBackgroundColor(0);
		if (autoStart) {
			startAd();
		}
	}

	// Listens for screen-off and user-present broadcasts; a new receiver is registered on each
	// attach.
	private void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		screenReceiver = new ScreenReceiver(this);
		this.context.registerReceiver(screenReceiver, filter);
	}

	// unregisterReceiver throws for a receiver that is not registered; the exception is swallowed
	// so detaching always completes.
	private void unregisterScreenReceiver() {
		try {
			this.context.unregisterReceiver(this.screenReceiver);
		} catch (Exception e) {
			//ignore
		}
	}

	@Override
	protected void onAttachedToWindow() {
		registerScreenReceiver();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterScreenReceiver();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Anything other than VISIBLE, INVISIBLE or GONE alike, counts as hidden.
		if (visibility == VISIBLE) {
			controller.setWindowVisible(true);
		} else {
			controller.setWindowVisible(false);
		}
	}

	public void startAd() {
		controller.loadAd();
	}

	public void setAdListener(AdListener listener) {
		controller.setListener(listener);
	}
}
