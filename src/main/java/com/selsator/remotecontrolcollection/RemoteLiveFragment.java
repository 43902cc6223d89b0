/*
 * Shows a live, zoomable view of a remote computer's screen and turns touch gestures on it into
 * mouse commands sent through global.network. A loop started by requestScreen posts
 * updateScreenRunnable, which sends a screen request over UDP and hands a Handler to getTcpBitmap;
 * the bitmap delivered to that Handler replaces screenshot, triggers a redraw and schedules the
 * next request. DrawView paints a region of screenshot chosen by zoom and
 * screen_x_offset/screen_y_offset, plus a cursor image at x_offset/y_offset. Its touch handler
 * pans that region or moves the cursor, and updateCursor maps the cursor into screenshot pixels
 * and sends it over UDP, throttled by refreshinterval. Taps, long presses, drags near the right
 * edge and the two button views become click, press, scroll and button commands, all coordinated
 * through fields shared by the touch, draw and handler callbacks.
 */
package com.selsator.remotecontrolcollection;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;

import java.util.Date;

public class RemoteLiveFragment extends Fragment{

    /**
     * Container that receives drawView; its measured size feeds setScreenDimensions.
     */
    LinearLayout img_screen;
    /**
     * Last bitmap passed to updateScreen; it is copied into screenshot only when not null.
     */
    Bitmap screenshot_new;
    DrawView drawView;

    private View myFragmentView;

    int duration = 0;
    /**
     * Runs updateScreenRunnable for the screen loop; the long-press timer uses mHandler instead,
     * so removeCallbacks on one never cancels the other.
     */
    Handler updateHandler = new Handler();

    GlobalClass global;
    EditText edit_focus;



    private ActionBar actionBar;
	private Handler mHandler = new Handler();
	

    private AdView adView;
	
    /**
     * Width and height in view pixels of the band screenshot is drawn into, set on every onDraw;
     * x_max is the canvas width, or the width that keeps screenshot's aspect at full height when
     * fix_ratio is set.
     */
    int x_max;
    int y_max;
    /**
     * Canvas centres; while the cursor sits exactly on a centre, drags pan the image on that axis
     * instead of moving the cursor.
     */
    int x_center;
    int y_center;
    /**
     * Fake cursor position in view pixels; the cursor image is drawn centred on this point.
     */
    int x_offset = 300;
    int y_offset = 100;

    /**
     * Snapshots taken on ACTION_DOWN; drag distance is added to these rather than to the live
     * values, so each move event recomputes from the gesture start.
     */
    int x_offset_last = 0;
    int y_offset_last = 0;
    int x_offset_down = 0;
    int y_offset_down = 0;


    /**
     * Last position sent by updateCursor, in screenshot pixels; an unchanged position is not
     * resent.
     */
    int cursor_position_last_x = 0;
    int cursor_position_last_y = 0;

    /**
     * Set when the long-press task sent a left-button down, so ACTION_UP knows to send the
     * matching up.
     */
    boolean cursor_isDown = false;
    /**
     * Cleared for the length of a pinch so drag events do not move the cursor while zooming.
     */
    boolean cursor_allowMove = true;


    /**
     * Top-left corner, in screenshot pixels, of the region of screenshot that is shown;
     * ACTION_MOVE keeps it between 0 and the pan limits.
     */
    int screen_x_offset = 0;
    int screen_y_offset = 0;

    int screen_x_offset_last = 0;
    int screen_y_offset_last = 0;

    /**
     * Anchor touch point of the gesture in view pixels, reset when panning hits a limit; the
     * _down_last pair holds the latest move point and is compared with the anchor by the
     * long-press task.
     */
    int screen_x_offset_down = 0;
    int screen_y_offset_down = 0;
    int screen_x_offset_down_last = 0;
    int screen_y_offset_down_last = 0;


	/**
	 * Larger and smaller measured side of img_screen, filled by setScreenDimensions.
	 */
	int display_width;
	int display_height;
	int display_width_real;
	int display_height_real;
	
	int raster_x = 50;
	int raster_y = 50;
	float raster_x_max = 20;
    
    /**
     * Minimum milliseconds between cursor or scroll packets.
     */
    int refreshinterval = 20;
    /**
     * Delay in milliseconds before each screen request is posted.
     */
    int refreshinterval_screen = 50;
	
    int speed = 4;


	/**
	 * Recreated on every drawSystem call.
	 */
	Paint paint;
    int seperator = 2;
    int seperator_number = 2;
    Float precision = 0.4f; 
    Bitmap screenshot;
    Bitmap cursor;
    public ScaleGestureDetector mScaleDetector;
    /**
     * Magnification kept between 1 and 2.5, changed only by ScaleListener.
     */
    float scale = 1;
    float zoom = 1;
    /**
     * Gate for the screen loop, checked by requestScreen.
     */
    boolean screen_active = false;
    byte pointer_id = 0;
    
    /**
     * Set by fixRatio when the view is wider than screenshot's aspect ratio; onDraw then narrows
     * x_max to match.
     */
    boolean fix_ratio = false;
    boolean keyboardVisible = false;
    
    /**
     * Set on down and move, cleared on up; the long-press task acts only while it is true.
     */
    boolean touching = false;
    /**
     * Chosen on ACTION_DOWN; while true, moves of that gesture send scroll commands instead of
     * moving the cursor.
     */
    boolean scrolling = false;
    boolean mousedown = false;
    
    boolean isFullscreen = false;
    
    Date last_pointer_update = new Date();


    
	/**
	 * Horizontal margin in view pixels on each side of the drawn screenshot; cursor x positions
	 * include it.
	 */
	int canvas_x_offset;
    
    
    LinearLayout controls;
    
    ImageView touch_left;
    ImageView touch_right;
	
	
	
	/**
	 * 
	 * Fragment setup
	 * 
	 */	
	public void onDestroy() {
		// Releases the ad view if one was set, then restores the navigation that onCreateView
		// minimized.
		if (adView != null) {
			adView.destroy();
		}
		((RemotesActivity) getActivity()).maximizeNavigation();

		// call superclass function
		super.onDestroy();  
		}
	
	/**
	 * Inflates the layout, sends an initial control command over UDP, adds drawView to img_screen
	 * and builds updateScreenRunnable; the loop itself is started from onResume once screen_active
	 * is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		myFragmentView = inflater.inflate(R.layout.remote_live, container, false);

        getActivity().setTitle(R.string.remote_live);

		global = (GlobalClass) getActivity().getApplicationContext();
		
		// send update request
		byte[] netcom_cmd = new byte[] {NetworkHelper.cmd_command, NetworkHelper.cmd_control, NetworkHelper.cmd_mouse};
		global.network.sendUdp(new byte[][] {netcom_cmd});
		
		edit_focus = (EditText) myFragmentView.findViewById(R.id.edit_focus);
		edit_focus.requestFocus();
		
		this.img_screen = (LinearLayout) myFragmentView.findViewById(R.id.layout_screen);
		drawView = new DrawView(getActivity());
		
		touch_left = (ImageView) myFragmentView.findViewById(R.id.touch_left);
		touch_right = (ImageView) myFragmentView.findViewById(R.id.touch_right);
		controls = (LinearLayout) myFragmentView.findViewById(R.id.layout_controls);


		// Draw Background
        screenshot = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
        // Placeholder shown until the first bitmap arrives; its size drives all scaling until
        // then.
        cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_white);
        
        mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());
        img_screen.addView(drawView);

        
    	// One cycle of the screen loop: ask for a full screen over UDP, then let getTcpBitmap
    	// deliver the result to a new Handler, which reads the bitmap under key "bmp". Any
    	// exception while reading it restarts the cycle through requestScreen so the loop does not
    	// stop.
    	updateScreenRunnable = new Runnable()
        {
            @Override
            public void run()
            {
        		byte[] netcom_cmd = NetworkHelper.cmd_request_screen_full;
        		global.network.sendUdp(new byte[][] {netcom_cmd});
        		
        		Handler handler = new Handler()
        		{
        			@Override
        			public void handleMessage(Message msg) 
        			{
        			    try {
            				Bundle b = msg.getData();
            				Bitmap bmp = b.getParcelable("bmp");
            			    
            			    updateScreen(bmp);
            			}
            			catch (Exception ex)
            			{
            				ex.printStackTrace();
            				requestScreen();
            			}
        			}
        		};
        		
        		global.network.getTcpBitmap(handler); 
        		
            }
        };
        



        
        setTouchListeners();
        setupActionBar();
        ((RemotesActivity) getActivity()).minimizeNavigation();


		
		return myFragmentView;
	
	}
	
	public void onResume() {
		super.onResume();
		
		// keep screen awake
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must be set before requestScreen below, which schedules nothing while it is false.
		screen_active = true;

		boolean low_traffic;
		// Low-traffic mode slows cursor and scroll packets from every 20 ms to 50 ms and screen
		// requests from 50 ms to 200 ms; these values are only raised here, never set back.
		low_traffic = DataHelper.getSetting("pref_low_traffic", false, global);
		if (low_traffic) {
			refreshinterval = 50;
			refreshinterval_screen = 200;
		}
		
		
		setScreenDimensions();
		requestScreen();
		checkLicense();
		getActivity().invalidateOptionsMenu();
		
		
	}
	
	public void onPause() {
		super.onPause();
				
		// Stops the screen loop from rescheduling itself.
		screen_active = false;
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	
	
	/**
	 * 
	 * License check
	 * 
	 */	
	public void checkLicense()
	{
		// Opens the upgrade dialog when purchases do not allow the remote named "live"; the dialog
		// is kept out of the back stack by FLAG_ACTIVITY_NO_HISTORY.
		Remote remote = global.getRemoteByName("live");
		boolean access_granted = global.purchases.canUseRemote(remote);
		
		if (!access_granted)
		{
	    	Intent intent = new Intent(getActivity(), DialogUpgrade.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}
    
	
	/**
	 * 
	 * On click methods
	 * 
	 */
    public void onClick(View v) {
    	// Matches the clicked view against the three buttons by looking each one up again in the
    	// fragment view; any other view is ignored.
    	if(v == getView().findViewById(R.id.btn_fullscreen)){
    		toggleFullscreen();
        } else if(v == getView().findViewById(R.id.btn_keyboard)){
		    toggleKeyboard();
        } else if(v == getView().findViewById(R.id.btn_windows)){
        	// The Windows key goes over the TCP feedback path as a keyboard string command.
        	byte[] command = DataHelper.encodeUTF8(NetworkHelper.cmd_keyboard_string + "<win>");
    		global.network.sendTcpFeedback(getActivity().getApplication(), 1, new byte[][] {command});
        }
    }
    
	
	
	/**
	 * 
	 * Actionbar methods
	 * 
	 */
	public void setupActionBar()
	{
		// Any failure leaves actionBar null; showControls and hideControls check for that.
		try {
			actionBar = getActivity().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {}
	}

	
	 /**
	  * 
	  * Runnables and Runnable Methods
	  * 
	  */
    
    Runnable updateScreenRunnable;
    

    
    
	 /**
	  * 
	  * Mouse Handling
	  * 
	  */
	
	private byte getScreenPosition(float position)
	{   
		// Scales a view coordinate to 0-255 against display_width. Example: width 1280, position
		// 1000 gives 199, which the cast stores as -57 with the same bit pattern. A resume before
		// layout read a width of 0, so the size is read again once the view has been measured.
		if (display_width == 0) {
			setScreenDimensions();
		}
		return (byte) (255 * position / (display_width));
	}
	
	
    
    /**
     * 
     * Scale gesture listener
     * 
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
        /**
         * Changes zoom by four times the gesture's relative change and shifts the region by half
         * the change in its size so its middle stays put. Example: screenshot height 1080, view
         * 1920x1080, zoom 1, factor 1.125: zoom becomes 1.5, visible width drops from 1920 to 1280
         * and height from 1080 to 720, so screen_x_offset grows by 320 and screen_y_offset by 180.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {        	
        	
        	float x_max_old = screenshot.getHeight() * x_max/y_max;
        	int x_offset_current = Math.round(x_max_old/zoom);
        	int y_offset_current = Math.round(screenshot.getHeight()/zoom);
        	
        	float scale_factor = (detector.getScaleFactor()-1) * 4;
        	zoom =  zoom + scale_factor;
        	
        	// A result under 1.1 snaps back to 1, so from zoom 1 a single event needs a factor of
        	// at least about 1.025 to start zooming.
        	if (zoom < 1.1) {
        		zoom = 1;
        	} else if (zoom > 2.5) {
        		zoom = 2.5f;
        	}

        	float x_max_new = screenshot.getHeight() * x_max/y_max;
        	int x_offset_zoom = Math.round(x_max_new/zoom);
        	int y_offset_zoom = Math.round(screenshot.getHeight()/zoom);
        	

        	int x_difference = Math.round((x_offset_zoom-x_offset_current)/2);
        	int y_difference = Math.round((y_offset_zoom-y_offset_current)/2);

        	screen_x_offset = screen_x_offset - x_difference;
        	screen_y_offset = screen_y_offset - y_difference;

        	redrawView();

            return true;
        }
        
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
        	// Cursor moves stay blocked for the whole pinch and are restored in onScaleEnd.
        	cursor_allowMove = false;
            return super.onScaleBegin(detector);
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	super.onScaleEnd(detector);
        	cursor_allowMove = true;
            
        }
    }
    
    
    
    
    
    /**
     * 
     * Draw view class
     * 
     */
    private class DrawView extends View {
        /**
         * Custom view holding the drawing and the single-finger gesture logic; it reads and writes
         * the fragment's fields directly.
         */
        public DrawView(Context context) {
            super(context);
        }
        
        /**
         * Clears to white, scales the source rectangle from getScaledRect onto a band y_max tall
         * and x_max wide centred by canvas_x_offset, then draws the cursor image centred on
         * (x_offset, y_offset).
         */
        public void drawSystem(Canvas canvas) {

        	paint = new Paint();
       	    paint.setStyle(Paint.Style.FILL);
       	    paint.setAntiAlias(false);
       	    
       	    Path path = new Path();
       	    
       	    paint.setColor(Color.WHITE);
       	    canvas.drawPaint(paint);
       	    
            
            // Zoomed screen
            Rect scaled_screen = getScaledRect();
            Rect draw_screen = new Rect();
            
            // Example: a canvas 1280 wide with x_max 960 gives a 160 px margin each side; with
            // fix_ratio off x_max equals the width and the margin is 0.
            canvas_x_offset = (canvas.getWidth() - x_max) / 2;

            draw_screen.top = 0;
        	draw_screen.left = canvas_x_offset;
        	draw_screen.right = canvas.getWidth()-canvas_x_offset;
        	draw_screen.bottom = y_max;

            canvas.drawBitmap(screenshot, scaled_screen, draw_screen, paint); 
       	    
            // draw fake cursor
            
        	canvas.drawBitmap(cursor, x_offset-cursor.getWidth()/2, y_offset-cursor.getHeight()/2, paint);

        }

        
        /**
         * Recomputes the layout values from the current canvas and screenshot on every frame
         * before drawSystem uses them. With fix_ratio set, a 1920x1080 screenshot on a 720 px tall
         * canvas gives x_max = 1920*720/1080 = 1280.
         */
        protected void onDraw(Canvas canvas) {
        	
        	super.onDraw(canvas);
        	
        	y_max = canvas.getHeight();
        	
        	if (fix_ratio) {
            	x_max = screenshot.getWidth() * y_max / screenshot.getHeight();
        	} else {
            	x_max = canvas.getWidth();
        	}
        	
        	x_center = canvas.getWidth()/2;
        	y_center = y_max/2;
        	
        	scale = y_max/(screenshot.getHeight()*zoom);
        	
        	drawSystem(canvas);
   
        }
        

        
        /**
         * Feeds every event to the scale detector first, then handles the single-finger gesture;
         * every event ends in a redraw and is consumed.
         */
        public boolean onTouchEvent(MotionEvent event) {

        	mScaleDetector.onTouchEvent(event);
        	
        	switch (event.getAction()) {
            
            	case MotionEvent.ACTION_DOWN:
            		
            		pointer_id = (byte) event.getPointerId(0);
            		lastPointerDown = new Date().getTime();
            		
            		x_offset_last = x_offset;
            		y_offset_last = y_offset;
            		screen_x_offset_last = screen_x_offset;
            		screen_y_offset_last = screen_y_offset;
            		// Anchor of this gesture; move distances are measured from here.
            		screen_x_offset_down = Math.round(event.getX());
            		screen_y_offset_down = Math.round(event.getY());
            		screen_x_offset_down_last = screen_x_offset_down;
            		screen_y_offset_down_last = screen_y_offset_down;
            		
            		touching = true;
            		mousedown = true;
            		
            		// A touch within 50 px of the right edge of the drawn screenshot, or beyond
            		// it, makes the whole gesture a scroll; with margin 160 and x_max 960 the
            		// threshold is 1070.
            		if (screen_x_offset_down > x_max + canvas_x_offset - 50) {
            			scrolling = true;
            		} else {
            			scrolling = false;
            		}
            		
            		// A press held 700 ms without moving becomes a left-button down through
            		// mLongClickTask.
            		timerLongClickStart(700);
            		
        			break;
            	case MotionEvent.ACTION_UP:
            		
            		// Re-enables the screen loop that moves paused; requestScreen at the end of
            		// this case restarts it.
            		screen_active = true;
            		mousedown = false;
            		
            		if (cursor_isDown) {
            			byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_left_up};
            			global.network.sendTcpFeedback(getActivity().getApplication(), 1, new byte[][] {cmd_mouse});
            			cursor_isDown = false;
            		}
            		
            		long pointer_time = new Date().getTime();
            		// A tap counts only when released within 100 ms and less than 10 px from the
            		// anchor on both axes; a release between 100 and 700 ms sends no click,
            		// because by then touching is false and the long-press task does nothing.
            		if (pointer_time < lastPointerDown + 100)
            		{
                		// simulate single click
                		int x_delta = Math.round(screen_x_offset_down - event.getX());
                		int y_delta = Math.round(screen_y_offset_down - event.getY());
                		if ((x_delta < 10) && (x_delta > -10) && (y_delta < 10) && (y_delta > -10)) {
                			byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_left_click};
                			global.network.sendTcpFeedback(getActivity().getApplication(), 1, new byte[][] {cmd_mouse});
                		}  
            		}
            		scrolling = false;
            		
            		touching = false;
            		requestScreen();
            		break;
            	case MotionEvent.ACTION_MOVE:
            		
            		// Pauses screen requests while the finger moves.
            		screen_active = false;
            		
            		if (scrolling) {

            			
            			long curtime = new Date().getTime();
                		// Scroll packets share lastCursorUpdate with updateCursor, so both obey
                		// the same refreshinterval.
                		if (curtime > lastCursorUpdate + refreshinterval) {

                    		byte[] cmd_scroll = new byte[5];
                    		cmd_scroll[0] = NetworkHelper.cmd_command;
                    		cmd_scroll[1] = NetworkHelper.cmd_mouse;
                    		cmd_scroll[2] = NetworkHelper.cmd_mouse_scroll;
                    		cmd_scroll[3] = 0;
                    		
                    		// The finger's vertical position is sent as 0-255 through
                    		// getScreenPosition; byte 3 stays 0.
                    		cmd_scroll[4] = getScreenPosition(event.getY(0));

                    		global.network.sendUdp(new byte[][] {cmd_scroll});
                    		
                    		lastCursorUpdate = new Date().getTime();
                    		requestScreen();
                		}
            			
            		} else if (cursor_allowMove) {
            			
            			// Latest move point, read by the long-press task to detect movement.
            			screen_x_offset_down_last = Math.round(event.getX());
                        screen_y_offset_down_last = Math.round(event.getY());
                        
                        // Finger travel from the anchor is amplified 1.5 times.
                        int x_difference = Math.round(1.5f * (event.getX() - screen_x_offset_down));
                        int y_difference = Math.round(1.5f * (event.getY() - screen_y_offset_down));
            			
            			// Pan limits in screenshot pixels: the region may start no further than
            			// the screenshot size minus the visible size. Example: screenshot and view
            			// 1920x1080 at zoom 2 show 960x540, so the limits are 960 and 540; at zoom
            			// 1 both are 0.
            			float x_max_old = screenshot.getHeight() * x_max/y_max;
            			int max_x_offset = Math.round(screenshot.getWidth()-x_max_old/zoom);
            			int max_y_offset = Math.round(screenshot.getHeight()-screenshot.getHeight()/zoom);

            			
            			// Two modes per axis. On the centre, dragging pans; when the pan hits a
            			// limit, the anchor resets and the cursor is nudged one pixel off centre
            			// so later moves drive the cursor. Off centre, dragging moves the cursor;
            			// crossing back over the centre pins it there and re-anchors, with
            			// screen_x_offset_last set to the limit reached so panning resumes from
            			// it.
            			if (x_offset == x_center) {
                			screen_x_offset = Math.round(x_difference + screen_x_offset_last);
                			if (screen_x_offset > max_x_offset) {
                				screen_x_offset = max_x_offset;
                				screen_x_offset_down = Math.round(event.getX());
                				x_offset_last = x_center;
                				x_offset = x_center + 1;
                			} else if (screen_x_offset < 0) {
                				screen_x_offset = 0;
                				screen_x_offset_down = Math.round(event.getX());
                				x_offset_last = x_center;
                				x_offset = x_center - 1;
                			}
                		} else if (x_offset > x_center) {
                			x_offset = x_difference + x_offset_last;
                			// The cursor stays inside the drawn band, which starts at
                			// canvas_x_offset.
                			if (x_offset > x_max + canvas_x_offset) {
                				x_offset = x_max + canvas_x_offset;
                			} else if (x_offset < x_center) {
                				x_offset = x_center;
                				screen_x_offset_down = Math.round(event.getX());
                				x_offset_last = x_center;
                				screen_x_offset_last = max_x_offset;
                			}
                		} else {
                			x_offset = x_difference + x_offset_last;
                			if (x_offset < canvas_x_offset) {
                				x_offset = canvas_x_offset;
                			} else if (x_offset > x_center) {
                				x_offset = x_center;
                				screen_x_offset_down = Math.round(event.getX());
                				x_offset_last = x_center;
                				screen_x_offset_last = 0;
                			}
                		}
                		
                		
                		
                		
                		
                		
                		
                		// Same modes as the horizontal axis; the vertical band runs from 0 to
                		// y_max with no margin.
                		if (y_offset == y_center) {
                			screen_y_offset = Math.round(y_difference + screen_y_offset_last);
                			if (screen_y_offset > max_y_offset) {
                				screen_y_offset = max_y_offset;
                				screen_y_offset_down = Math.round(event.getY());
                				y_offset_last = y_center;
                				y_offset = y_center + 1;
                			} else if (screen_y_offset < 0) {
                				screen_y_offset = 0;
                				screen_y_offset_down = Math.round(event.getY());
                				y_offset_last = y_center;
                				y_offset = y_center - 1;
                			}
                		} else if (y_offset > y_center) {
                			y_offset = y_difference + y_offset_last;
                			if (y_offset > y_max) {
                				y_offset = y_max;
                			} else if (y_offset < y_center) {
                				y_offset = y_center;
                				screen_y_offset_down = Math.round(event.getY());
                				y_offset_last = y_center;
                				screen_y_offset_last = max_y_offset;
                			}
                		} else {
                			y_offset = y_difference + y_offset_last;
                			if (y_offset < 0) {
                				y_offset = 0;
                			} else if (y_offset > y_center) {
                				y_offset = y_center;
                				screen_y_offset_down = Math.round(event.getY());
                				y_offset_last = y_center;
                				screen_y_offset_last = 0;
                			}
                		}
                		
                		// Sends the new position, subject to the refreshinterval throttle.
                		updateCursor();

            		}

            		
            		touching = true;
        			break;
            	default:
            		touching = false;
            }
        	
        	redrawView();
        	
        	return true;
        	
        }
    }
    
    /**
     * Maps the cursor from view pixels to screenshot pixels: the region offset plus the cursor's
     * share of the band times the visible region size. Example: screenshot and view 1920x1080,
     * zoom 2, screen_x_offset 480, x_offset 960, margin 0: 480 + 960*960/1920 = 960.
     */
    public int[] getCursorPosition()
    {
    	// The product and division run in int before widening to float, so the visible width is
    	// truncated.
    	float x_max_old = screenshot.getHeight() * x_max/y_max;
    	float y_max_old = screenshot.getHeight();
    	
    	int[] screen_position = new int[2];
    	screen_position[0] = Math.round(screen_x_offset+(x_max_old/zoom)*(x_offset-canvas_x_offset)/x_max);
    	screen_position[1] = Math.round(screen_y_offset+(y_max_old/zoom)*y_offset/y_max);
    	
    	return screen_position;
    }
    
    /**
     * Joins the byte forms of x and y into one array, x first; the second half is read at i -
     * byte_y.length, which lines up only when both arrays have the same length.
     */
    public byte[] convertCursorPosition(int[] cursor_position) {
    	
    	byte[] byte_x = DataHelper.intToByteArray(cursor_position[0]);
    	byte[] byte_y = DataHelper.intToByteArray(cursor_position[1]);
    
    	byte[] bytes_result = new byte[byte_x.length + byte_y.length];
    	
    	for (int i=0; i<bytes_result.length; i++) {
    		byte value;
    		if (i < byte_x.length) {
    			value = byte_x[i];
    		} else {
    			value = byte_y[i-byte_y.length];
    		}
    		bytes_result[i] = value;
    	}
    	    	
    	return bytes_result;
    }
    
    long lastCursorUpdate;
    
    /**
     * Sends at most once per refreshinterval and only on change; a call inside the interval is
     * dropped rather than queued, and lastCursorUpdate advances only on a send. With 20 ms, a move
     * 15 ms after the last packet sends nothing.
     */
    public void updateCursor() {

    	long curtime = new Date().getTime();
		if (! (curtime > lastCursorUpdate + refreshinterval)) {
			return;
		}
    	
    	int[] cursor_position = getCursorPosition();
    	
    	if ( (cursor_position_last_x != cursor_position[0]) || (cursor_position_last_y != cursor_position[1])) {
    		
    		byte[] cmd_cursor = new byte[7];
    		cmd_cursor[0] = NetworkHelper.cmd_command;
    		cmd_cursor[1] = NetworkHelper.cmd_mouse;
    		cmd_cursor[2] = NetworkHelper.cmd_mouse_set;

    		byte[] cursor_bytes = convertCursorPosition(cursor_position);
    		// The packet carries two bytes per axis, taken from positions 2-3 and 6-7 of the
    		// joined array, so that array must hold at least eight bytes.
    		cmd_cursor[3] = cursor_bytes[2];
    		cmd_cursor[4] = cursor_bytes[3];
    		cmd_cursor[5] = cursor_bytes[6];
    		cmd_cursor[6] = cursor_bytes[7];
    		
    		cursor_position_last_x = cursor_position[0];
    		cursor_position_last_y = cursor_position[1];

    		global.network.sendUdp(new byte[][] {cmd_cursor});
        	 
    		lastCursorUpdate = new Date().getTime();
            
    	}

    	
    }
    
	
    long lastScreenUpdate;
    
    /**
     * Visible region of screenshot at the current zoom, placed at the origin. Example: 1920x1080
     * at zoom 1.5 gives height 720 and width 720*1920/1080 = 1280; getScaledRect uses only the
     * height.
     */
    public Rect getScaledScreen()
    {
    	Rect scaled_screen = new Rect();
    	
    	int scaled_height = Math.round(screenshot.getHeight()/zoom);
    	int scaled_width = Math.round(scaled_height*screenshot.getWidth()/screenshot.getHeight());
		
    	
    	scaled_screen.top = 0;
    	scaled_screen.left = 0;
    	scaled_screen.right = scaled_width;
    	scaled_screen.bottom = scaled_height;
    	
    	return scaled_screen;
    }
    
    // Sets fix_ratio when the view is wider than the screenshot's aspect ratio
    private boolean fixRatio() {
    	// Called from getScaledRect during drawing, after onDraw has already computed x_max, so a
    	// change of the flag takes effect on the next frame.
    	float screenshot_ratio = (float) screenshot.getWidth() / screenshot.getHeight();
    	if ((float) drawView.getMeasuredWidth() / y_max > screenshot_ratio) {
    		fix_ratio = true;
    		return true;
    	}
    	fix_ratio = false;
    	return false;
    }
    
    /**
     * Source rectangle for drawBitmap: the zoomed height, a width matching the band's x_max:y_max
     * shape, shifted by the pan offsets. Example: screenshot height 1080, zoom 2, band 1280x720:
     * height 540, width 540*1280/720 = 960.
     */
    public Rect getScaledRect() {
    	
    	Rect scaled_screen = new Rect();
    	int scaled_height = getScaledScreen().height();
    	
    	fixRatio();
    	int scaled_width = scaled_height * x_max / y_max;

    	
    	scaled_screen.top = screen_y_offset;
    	scaled_screen.left = screen_x_offset;
    	scaled_screen.right = scaled_width+screen_x_offset;
    	scaled_screen.bottom = scaled_height+screen_y_offset;  
    	
    	return scaled_screen;
    }
    
    /**
     * Only invalidates; the drawing itself happens later in onDraw.
     */
    public void redrawView()
    {
    	drawView.invalidate();
    }
	
	/**
	 * A null bitmap keeps the previous screenshot and its timestamp, yet still redraws and
	 * schedules the next request, so the loop continues.
	 */
	public void updateScreen(Bitmap bitmap)
    {
		try {
			screenshot_new = bitmap;
	        if (screenshot_new != null) {
	            screenshot = screenshot_new;
	            lastScreenUpdate = new Date().getTime();
	    	}
	    	
	        redrawView();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Continues the loop; requestScreen decides whether anything is posted.
        requestScreen();
    }
    
    public void requestScreen()
    {
    	try {
        	// screen_active is cleared by onPause and during drags. While it is false no new
        	// request is scheduled, though a runnable already posted still runs once. onResume and
        	// ACTION_UP set it again and restart the loop. A pending run is replaced, so only one
        	// loop ever runs.
        	if (screen_active) {
        		updateHandler.removeCallbacks(updateScreenRunnable);
        		updateHandler.postDelayed(updateScreenRunnable, refreshinterval_screen);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    interface updateBitmap {
        void updateBitmap(Bitmap bmp);
    }
    
    /**
     * Stores the larger measured side of img_screen as the width, so a 720x1280 portrait layout
     * becomes 1280x720; both are 0 before layout.
     */
    private void setScreenDimensions()
    {
		display_width = img_screen.getMeasuredWidth();
		display_height = img_screen.getMeasuredHeight();
		if (display_width < display_height)
		{
			int tmp = display_width;
			display_width = display_height;
			display_height = tmp;
		}
		
		display_width_real = display_width;
		display_height_real = display_height;
    }
    
    
    /**
     * Hides the soft keyboard through edit_focus's window token and re-enables the home button
     * that showKeyboard disabled.
     */
    @SuppressLint("NewApi")
	private void hideKeyboard()
    {
    	actionBar.setHomeButtonEnabled(true);
    	
    	InputMethodManager imm =
    	(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edit_focus.getWindowToken(), 0);
    	
    	keyboardVisible = false;
    }
    
    
    /**
     * Requests the soft keyboard through toggleSoftInput; keyboardVisible records the request, not
     * a confirmed keyboard state.
     */
    @SuppressLint("NewApi")
    private void showKeyboard()
    {
    	actionBar.setHomeButtonEnabled(false);
    	
    	InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (inputMgr != null) {
    		inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    	
    	keyboardVisible = true;
    }
    
    private void toggleKeyboard()
    {
    	if (!keyboardVisible) {
    		showKeyboard();
    	} else {
    		hideKeyboard();
    	}
    }
    
    
    /**
	 * 
	 * Touch listeners
	 * 
	 */    
    public void setTouchListeners()
    {
    	// Left button area: down goes over TCP feedback, up over UDP. A second finger here sends
    	// second-button down and up with that finger's position, relative to this view, scaled to
    	// 0-255. Every event is consumed.
    	touch_left.setOnTouchListener(new OnTouchListener() {     

    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	
    	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	    		touch_left.setPressed(true);
    	    		byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_left_down};
    	    		global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] {cmd_mouse});
    	    	} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)  {
    	    		mousedown = true;
    	    		byte[] cmd_mouse = new byte[5];
        	    	cmd_mouse[0] = NetworkHelper.cmd_command;
        	    	cmd_mouse[1] = NetworkHelper.cmd_mouse;
        	    	cmd_mouse[2] = NetworkHelper.cmd_mouse_down_2;
        	    	cmd_mouse[3] = getScreenPosition(event.getX(1));
    	    		cmd_mouse[4] = getScreenPosition(event.getY(1));
    	    		global.network.sendUdp(new byte[][] {cmd_mouse});
    	    		return true;
    	    	} else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP)  {
    	    		mousedown = false;
    	    		byte[] cmd_mouse = new byte[5];
        	    	cmd_mouse[0] = NetworkHelper.cmd_command;
        	    	cmd_mouse[1] = NetworkHelper.cmd_mouse;
        	    	cmd_mouse[2] = NetworkHelper.cmd_mouse_up_2;
        	    	cmd_mouse[3] = getScreenPosition(event.getX(1));
    	    		cmd_mouse[4] = getScreenPosition(event.getY(1));
    	    		global.network.sendUdp(new byte[][] {cmd_mouse});
    	    		return true;
    	    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
    	    		touch_left.setPressed(false);
	   				byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_left_up};
	   				global.network.sendUdp(new byte[][] {cmd_mouse});
	   				return true;
    	    	}
    	    	
    	        return true;
    	    }
    	});
    	
    	
    	// Right button area: down over TCP feedback, up over UDP, with no second-finger handling.
    	touch_right.setOnTouchListener(new OnTouchListener() {     

    	    @Override
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	
    	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	    		touch_right.setPressed(true);
    	    		byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_right_down};
    	    		global.network.sendTcpFeedback(getActivity().getApplication(), new byte[][] {cmd_mouse});
    	    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
	   				touch_right.setPressed(false);
	   				byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_right_up};
	   				global.network.sendUdp(new byte[][] {cmd_mouse});
	   				return true;
    	    	}
    	    	
    	        return true;
    	    }
    	});
    }
    
    
    long lastPointerDown;
    
    /**
     * Cancels a pending run from an earlier touch before posting, so at most one long-press check
     * is queued.
     */
    public void timerLongClickStart(int wait)
	{
		mHandler.removeCallbacks(mLongClickTask);
		mHandler.postDelayed(mLongClickTask, wait);

	}
    
    
	
	/**
	 * Sends a left-button down only if the finger is still down, the gesture is not a scroll, and
	 * the latest move point lies within 5 px of the anchor on both axes; because panning can reset
	 * the anchor, the check uses the current anchor.
	 */
	private Runnable mLongClickTask = new Runnable() {
	    public void run() {
	    	if (touching && !scrolling) {
	    		int x_delta = screen_x_offset_down  - screen_x_offset_down_last;
	    		int y_delta = screen_y_offset_down - screen_y_offset_down_last;
	    		if ((x_delta < 5) && (x_delta > -5) && (y_delta < 5) && (y_delta > -5)) {
	    			
	    			byte[] cmd_mouse = {NetworkHelper.cmd_command, NetworkHelper.cmd_mouse, NetworkHelper.cmd_mouse_left_down};
	    			global.network.sendTcpFeedback(getActivity().getApplication(), 1, new byte[][] {cmd_mouse});
	    			cursor_isDown = true;
	    			
	    		}  
	    	}

	    	mHandler.removeCallbacks(mLongClickTask);
	    }
	};
	
	    
	    /**
	     * Flips between hideControls and showControls according to isFullscreen.
	     */
	    public void toggleFullscreen() {
	    	if (isFullscreen) {
	    		showControls();
	    	} else {
	    		hideControls();
	    	}
	    }
		
		/**
		 * Hides the controls row, asks the activity for fullscreen and hides the action bar when
		 * there is one; a failure there is printed and the flag stays set.
		 */
		public void hideControls()
		{
			isFullscreen = true;
			controls.setVisibility(View.GONE);
			
	        try {
	            ((RemotesActivity) getActivity()).enterFullscreen();
	        	if (actionBar != null) {
	        		actionBar.hide();
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		/**
		 * Shows the controls row and the action bar again; it makes no call on the activity.
		 */
		public void showControls()
		{
			isFullscreen = false;
			controls.setVisibility(View.VISIBLE);
			
	        try {
	        	if (actionBar != null) {
	        		actionBar.show();
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
	    
	    
	    
}
