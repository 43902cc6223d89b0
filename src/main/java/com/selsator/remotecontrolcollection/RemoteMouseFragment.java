/*
 * Turns touches on a touch pad into mouse packets for a remote host, and also drives the soft
 * keyboard and a banner ad. onCreateView sends a control packet that switches the host into mouse
 * mode, then wires listeners that send press and release packets at once over UDP or TCP. Finger
 * moves only store the latest packet in values. A Handler task started in onResume sends and
 * clears that packet every refreshinterval milliseconds, and onPause stops it. Coordinates are
 * scaled to 0–255 of the longer screen side, which onResume measures, so scaling depends on
 * onResume having run.
 */
package com.selsator.remotecontrolcollection;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;

public class RemoteMouseFragment extends Fragment {

	private AdView adView;
	private ActionBar actionBar;
	GlobalClass global;
	private View myFragmentView;

	/**
	 * Touch state shared by the listeners; scrolling is set on each first touch and cleared on
	 * release, and moveEvent reads it to choose between move and scroll packets.
	 */
	Boolean mousedown = false;
	Boolean scrolling = false;
	/**
	 * Flag set by showKeyboard and cleared by hideKeyboard; toggleKeyboard reads it to pick the
	 * next action.
	 */
	Boolean keyboardVisible = false;

	ImageView touch_main;
	ImageView touch_left;
	ImageView touch_right;
	ImageView btn_keyboard;
	EditText edit_focus;

	/**
	 * Longer side (width) and shorter side (height) of the screen, filled by setScreenDimensions;
	 * display_width is the divisor for every coordinate sent.
	 */
	int display_height;
	int display_width;
	/**
	 * Raw metrics as reported in the current orientation.
	 */
	int display_height_real;
	int display_width_real;

	/**
	 * Latest pending move or scroll packet. moveEvent overwrites it and updateValuesTask sends and
	 * clears it, so several moves within one interval collapse into a single packet.
	 */
	byte[] values;
	Handler updateHandler;
	/**
	 * Milliseconds between sends of values; onResume raises it to 50 when the low traffic setting
	 * is on.
	 */
	int refreshinterval = 20;

	public RemoteMouseFragment() {
		updateHandler = new Handler();
	}

	/**
	 * Sends the pending packet if there is one, then reschedules itself. Removing callbacks first
	 * keeps only one copy queued, so repeated startUpdating calls don't multiply the send rate.
	 */
	private Runnable updateValuesTask = new Runnable() {
		public void run() {
			if (values != null) {
				global.network.sendUdp(values);
			}
			values = null;
			updateHandler.removeCallbacks(updateValuesTask);
			updateHandler.postDelayed(updateValuesTask, refreshinterval);
		}
	};

	/**
	 * Scales a pixel coordinate to 0–255 of display_width: 640 on a 1280 wide display gives 127.
	 * Results above 127 become negative Java bytes with the same bit pattern, and Y values go
	 * through the same width-based scale.
	 */
	private byte getScreenPosition(float position) {
		int value = (int) (255 * position / display_width);
		return (byte) value;
	}

	/**
	 * Hides the soft keyboard via edit_focus's window token, re-enables the home button and shows
	 * the ad again; onPause calls this whatever keyboardVisible says.
	 */
	@SuppressLint("NewApi")
	private void hideKeyboard() {
		actionBar.setHomeButtonEnabled(true);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
		showAd();
		keyboardVisible = false;
	}

	/**
	 * Treats a touch in the right-most tenth of touch_main as a scroll, and also stores the result
	 * in scrolling. It measures against the view width, not display_width: x 950 on a 1000 pixel
	 * wide view gives 95, which is above 90.
	 */
	private boolean isScroll(float position) {
		int value = (int) (100 * position / touch_main.getWidth());
		if (value > 90) {
			scrolling = true;
		} else {
			scrolling = false;
		}

		return scrolling;
	}

	/**
	 * Builds the packet for a finger move without sending it. Two fingers give a move packet with
	 * both positions, a touch that started in the scroll strip gives a scroll packet with X fixed
	 * at 0, and anything else gives a move packet with one position.
	 */
	private void moveEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			values = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_move,
					getScreenPosition(event.getX(0)),
					getScreenPosition(event.getY(0)),
					getScreenPosition(event.getX(1)),
					getScreenPosition(event.getY(1)) };
		} else if (scrolling) {
			values = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_scroll,
					getScreenPosition(0.0f), getScreenPosition(event.getY(0)) };
		} else {
			values = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_move,
					getScreenPosition(event.getX(0)),
					getScreenPosition(event.getY(0)) };
		}
	}

	/**
	 * Normalizes to landscape: a 720x1280 portrait display still gives display_width 1280 and
	 * display_height 720, so scaling doesn't change with rotation.
	 */
	private void setScreenDimensions() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		if (metrics.widthPixels > metrics.heightPixels) {
			display_height = metrics.heightPixels;
			display_width = metrics.widthPixels;
		} else {
			display_width = metrics.heightPixels;
			display_height = metrics.widthPixels;
		}
		display_height_real = metrics.heightPixels;
		display_width_real = metrics.widthPixels;
	}

	/**
	 * Toggles the soft keyboard on and disables the home button while it is up. The ad is hidden
	 * only if the input manager was found, but keyboardVisible is set either way.
	 */
	@SuppressLint("NewApi")
	private void showKeyboard() {
		actionBar.setHomeButtonEnabled(false);
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
			hideAd();
		}
		keyboardVisible = true;
	}

	private void toggleKeyboard() {
		if (!keyboardVisible) {
			showKeyboard();
		} else {
			hideKeyboard();
		}
	}

	/**
	 * Collapses the ad container with GONE so it takes no layout space while typing.
	 */
	public void hideAd() {
		LinearLayout ad_wrapper = (LinearLayout) myFragmentView
				.findViewById(R.id.layout_ad);
		if (ad_wrapper != null) {
			ad_wrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds and loads a banner only when ads are enabled and the layout has an ad container;
	 * multi-pane layouts get the wide leaderboard size. When skipped, adView stays null, which
	 * onDestroy checks.
	 */
	public void initAd() {
		LinearLayout ad_wrapper = (LinearLayout) myFragmentView
				.findViewById(R.id.layout_ad);
		if ((PurchaseHelper.showAds()) && (ad_wrapper != null)) {
			Log.d(getTag(), "loading ad");
			if (global.isMultiPane) {
				adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD,
						GlobalClass.admobLargeBannerId);
			} else {
				adView = new AdView(getActivity(), AdSize.BANNER,
						GlobalClass.admobSmallBannerId);
			}
			ad_wrapper.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.setGender(AdRequest.Gender.MALE);
			adView.loadAd(adRequest);
		}
	}

	public void onClick(View v) {
		if (v == getView().findViewById(R.id.home_server_1))
			;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here. global must be set before the mode packet is sent and before any
		// listener runs, and the views must be found before setTouchListeners and initAd use them.
		myFragmentView = inflater.inflate(R.layout.remote_mouse, container,
				false);
		getActivity().setTitle(R.string.remote_mouse);
		global = (GlobalClass) getActivity().getApplicationContext();
		// start mouse mode
		global.network.sendUdp(new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_control,
				NetworkHelper.cmd_mouse });

		// initializing gui elements
		edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
		// Gives edit_focus input focus so that text typed on the soft keyboard lands in it.
		edit_focus.requestFocus();
		touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);
		touch_left = (ImageView) myFragmentView.findViewById(R.id.touch_left);
		touch_right = (ImageView) myFragmentView.findViewById(R.id.touch_right);
		btn_keyboard = (ImageView) myFragmentView
				.findViewById(R.id.btn_keyboard);

		setTouchListeners();
		setupActionBar();
		initAd();
		return myFragmentView;
	}

	@Override
	public void onDestroy() {
		// Get rid of adView if it exists
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the periodic sender so no pending packets go out while paused; keep-screen-on is
		// cleared to match onResume.
		stopUpdating();
		hideKeyboard();
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Measured on every resume so that rotation or display changes are picked up before
		// touches are scaled.
		setScreenDimensions();

		if (DataHelper.getSetting("pref_low_traffic", false,
				global)) {
			refreshinterval = 50;
		}

		// The first send runs 50 ms from now regardless of refreshinterval; later runs use
		// refreshinterval.
		startUpdating(50);
	}

	public void setTouchListeners() {
		// Every branch returns true and so consumes the gesture; Android delivers the following
		// MOVE and UP events only once DOWN has been consumed.
		touch_main.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Presses and releases are sent at once, unlike moves, which wait for the periodic
				// task.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mousedown = true;
					scrolling = isScroll(event.getX());
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_down, getScreenPosition(event.getX(0)),
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(encoded);
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_down_2, getScreenPosition(event.getX(0)),
							getScreenPosition(event.getY(0)),
							getScreenPosition(event.getX(1)),
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(encoded);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					// just send pointerUp
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_up_2, getScreenPosition(event.getX(0)),
							getScreenPosition(event.getY(0)),
							getScreenPosition(event.getX(1)),
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(encoded);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mousedown = false;
					scrolling = false;
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_up, getScreenPosition(event.getX(0)),
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(encoded);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveEvent(event);
					return true;
				}
				return true;
			}
		});

		// The left button's press goes through sendTcpFeedback with the application, and its
		// release goes through UDP. A second finger on the button reports that finger's position
		// as a second pointer.
		touch_left.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_left.setPressed(true);
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_left_down };
					global.network.sendTcpFeedback(getActivity()
							.getApplication(), encoded);
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
					mousedown = true;
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_down_2, getScreenPosition(event.getX(1)),
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(encoded);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
					mousedown = false;
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_up_2, getScreenPosition(event.getX(1)),
							getScreenPosition(event.getY(1)) };
					global.network.sendUdp(encoded);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_left.setPressed(false);
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_left_up };
					global.network.sendUdp(encoded);
					return true;
				}
				return true;
			}
		});

		// Works like the left button but ignores second fingers.
		touch_right.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touch_right.setPressed(true);
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_right_down };
					global.network.sendTcpFeedback(getActivity()
							.getApplication(), encoded);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touch_right.setPressed(false);
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_right_up };
					global.network.sendUdp(encoded);
					return true;
				}
				return true;
			}
		});

		btn_keyboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleKeyboard();
			}
		});
	}

	public void setupActionBar() {
		// Exceptions are swallowed, so actionBar stays null when the activity has no action bar.
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	public void showAd() {
		LinearLayout ad_wrapper = (LinearLayout) myFragmentView
				.findViewById(R.id.layout_ad);
		if (ad_wrapper != null) {
			ad_wrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The interval delays only the first run; updateValuesTask then reschedules itself with
	 * refreshinterval until stopUpdating removes it.
	 */
	public void startUpdating(int interval) {
		try {
			updateHandler.removeCallbacks(updateValuesTask);
			updateHandler.postDelayed(updateValuesTask, interval);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopUpdating() {
		try {
			updateHandler.removeCallbacks(updateValuesTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
