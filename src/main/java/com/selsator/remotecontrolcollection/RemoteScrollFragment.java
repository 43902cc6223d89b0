/*
 * Turns touches and button presses into scroll and page commands for a remote host. onCreateView
 * switches the host into scroll mode and wires the touch pad. Vertical moves on the pad are
 * buffered in values and sent by a Handler task every refreshinterval milliseconds, between
 * onResume and onPause. Presses and releases go out at once over UDP, while onClick sends named
 * commands such as zoom or page moves as UTF-8 text over TCP.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

public class RemoteScrollFragment extends Fragment {

	private ActionBar actionBar;
	GlobalClass global;
	private View myFragmentView;
	ImageView touch_main;

	Boolean mousedown = false;

	int display_height;
	int display_width;

	/**
	 * Pending scroll packet, overwritten by moveEvent and sent and cleared by updateValuesTask, so
	 * only the last move in each interval is sent.
	 */
	byte[] values;
	Handler updateHandler;
	int refreshinterval = 20;

	public RemoteScrollFragment() {
		updateHandler = new Handler();
	}

	/**
	 * Sends any pending packet and reschedules itself; removing callbacks first keeps a single
	 * copy queued.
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
	 * Scales to 0–255 of the longer screen side: Y 360 on a 1280 wide display gives 71. Values
	 * above 127 wrap to negative bytes.
	 */
	private byte getScreenPosition(float position) {
		int value = (int) (255 * position / display_width);
		return (byte) value;
	}

	/**
	 * Every move becomes a scroll packet with X fixed at 0, so only the vertical position matters.
	 */
	private void moveEvent(MotionEvent event) {
		values = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_scroll,
				getScreenPosition(0.0f), getScreenPosition(event.getY(0)) };
	}

	/**
	 * Normalized to landscape, so display_width is always the longer side.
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
	}

	/**
	 * Matches the clicked view against each button by identity and sends that button's command
	 * word; any other view sends nothing.
	 */
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.btn_scroll_zoom_out))
			sendScrollCommand("zoomout");
		else if (v == getView().findViewById(R.id.btn_scroll_zoom_in))
			sendScrollCommand("zoomin");
		else if (v == getView().findViewById(R.id.btn_scroll_back))
			sendScrollCommand("back");
		else if (v == getView().findViewById(R.id.btn_scroll_forward))
			sendScrollCommand("forward");
		else if (v == getView().findViewById(R.id.btn_scroll_up))
			sendScrollCommand("pageup");
		else if (v == getView().findViewById(R.id.btn_scroll_down))
			sendScrollCommand("pagedown");
		else if (v == getView().findViewById(R.id.btn_scroll_cancel))
			sendScrollCommand("cancel");
		else if (v == getView().findViewById(R.id.btn_scroll_refresh))
			sendScrollCommand("refresh");
		else if (v == getView().findViewById(R.id.btn_scroll_fullscreen_exit))
			sendScrollCommand("fullexit");
		else if (v == getView().findViewById(R.id.btn_scroll_fullscreen))
			sendScrollCommand("fullscreen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.remote_scroll, container,
				false);
		getActivity().setTitle(R.string.remote_scroll);
		global = (GlobalClass) getActivity().getApplicationContext();
		// start scroll mode
		global.network.sendUdp(new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_control,
				NetworkHelper.cmd_scroll });
		touch_main = (ImageView) myFragmentView.findViewById(R.id.touch_main);

		setTouchListeners();
		setupActionBar();
		return myFragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		stopUpdating();
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Re-measured on each resume, before any move is scaled.
		setScreenDimensions();

		if (DataHelper.getSetting("pref_low_traffic", false,
				global)) {
			refreshinterval = 50;
		}

		// The first send comes after 50 ms; later ones use refreshinterval.
		startUpdating(50);
	}

	/**
	 * Prefixes the command word with the scroll string marker, encodes it as UTF-8 and passes 2 to
	 * sendTcpRetry along with the bytes.
	 */
	public void sendScrollCommand(String cmd) {
		byte[] encoded = DataHelper.encodeUTF8(NetworkHelper.cmd_scroll_string + cmd);
		global.network.sendTcpRetry(2, encoded);
	}

	public void setTouchListeners() {
		// Only DOWN, UP and MOVE are handled, and every event returns true so the rest of the
		// gesture keeps arriving.
		touch_main.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mousedown = true;
					byte[] encoded = new byte[] { NetworkHelper.cmd_command, NetworkHelper.cmd_mouse,
							NetworkHelper.cmd_mouse_down, getScreenPosition(event.getX(0)),
							getScreenPosition(event.getY(0)) };
					global.network.sendUdp(encoded);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mousedown = false;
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
	}

	/**
	 * Exceptions are swallowed, leaving actionBar null if the activity has none.
	 */
	public void setupActionBar() {
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The interval delays only the first run; after that the task reschedules itself with
	 * refreshinterval.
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
