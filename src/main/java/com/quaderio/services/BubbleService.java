/*
 * Shows a draggable floating bubble over other apps in a window added through WindowManager.
 * onStartCommand builds the overlay only once, measures the layout to find the right-edge docking
 * x, and attaches the touch listener; onDestroy removes the window. On press, the listener saves
 * the window and finger positions. On drag it moves the window. On release it opens
 * MapRaceActivity or RadarActivity for a short tap while the app is in the background, then snaps
 * the bubble to the left or right edge. The layout params, window manager and dockX are shared
 * between the setup code and the listener.
 */
package com.quaderio.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobapps.driver.flow.R;
import com.quaderio.CustomApplication;
import com.quaderio.ui.RadarActivity;
import com.quaderio.ui.race.MapRaceActivity;

public class BubbleService extends Service {

    private ImageView bubbleImage;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private CustomApplication application;
    private View overlayView;
    /**
     * X offset that puts the bubble flush with the right screen edge: screen width minus the
     * measured layout width. It stays 0 until the first layout pass has run.
     */
    private int dockX;
    private boolean moved;

    public BubbleService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        application = (CustomApplication) getApplication();

        // Later start commands reuse the existing overlay, so each service instance adds at most
        // one bubble window.
        if (overlayView == null){
            overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_layout,null);

            int LAYOUT_FLAG;
            // From API 26 apps may only use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and the translucent
            // format lets transparent parts of the bubble show through.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Top-left gravity makes x and y absolute offsets from the screen's top-left corner,
            // which both the drag math and the docking rely on. The bubble starts at the left
            // edge, 100 px down.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = 100;


            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            windowManager.addView(overlayView, layoutParams);

            Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);

            bubbleImage = overlayView.findViewById(R.id.fabOverlay);

            final RelativeLayout layout = overlayView.findViewById(R.id.layout);
            ViewTreeObserver vto = layout.getViewTreeObserver();

            // The layout's width is known only after layout, so dockX is computed in a global
            // layout listener that removes itself and runs once. A 1080 px screen and a 150 px
            // layout give dockX = 930.
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            final int width = layout.getMeasuredWidth();

                            dockX = size.x - width;
                        }

                    });


            bubbleImage.setOnTouchListener(touchListener);

        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        
        // The theme is applied before super.onCreate so that views inflated later use it.
        setTheme(R.style.AppTheme);
        
        super.onCreate();
        
    }

    @Override
    public void onDestroy() {
        // The window exists only if onStartCommand ran, so removal is skipped when no overlay was
        // ever added.
        if (overlayView != null){
            windowManager.removeView(overlayView);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The listener keeps its own press state, so an ACTION_DOWN must come before the move and
     * release handling can use it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private int downX;
        private int downY;
        private float rawDownX;
        private float rawDownY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eid = event.getAction();
            switch (eid){
                case MotionEvent.ACTION_MOVE:
                    // Offsets come from raw screen coordinates, which do not shift when the window
                    // moves. Adding them to the window position saved on press makes the bubble
                    // track the finger without drift.
                    int dx = Math.round(event.getRawX() - rawDownX);
                    int dy = Math.round(event.getRawY() - rawDownY);

                    if (dx > 1 || dy > 1){
                        moved = true;
                    }

                    layoutParams.x = downX + dx;
                    layoutParams.y = downY + dy;

                    windowManager.updateViewLayout(overlayView, layoutParams);

                    return true;

                case MotionEvent.ACTION_UP:
                    float newX;
                    float dxUp = event.getRawX() - rawDownX;
                    float dyUp = event.getRawY() - rawDownY;

                    // A short tap opens the app
                    if ( (Math.abs(dxUp) < 5 && (Math.abs(dyUp) < 5 ) )){

                            if (CustomApplication.isInBackground()){
                                Intent intent;
                                if (application.getSession().isInRace()){
                                    intent = new Intent(getBaseContext(), MapRaceActivity.class);
                                }else {
                                    intent = new Intent(getBaseContext(), RadarActivity.class);
                                }

                                // NEW_TASK is required to start an activity from a Service
                                // context; CLEAR_TOP brings an existing instance to the front
                                // instead of stacking a copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                    }

                    // Dock the bubble to the nearest screen edge
                    int currentCenterX = dockX / 2;
                    // Half of dockX is the dividing line: with dockX 930, a release at x 500 snaps
                    // to 930 and a release at x 400 snaps to 0. Docking also runs after a tap.
                    if (layoutParams.x >= currentCenterX){
                        newX = dockX;
                    }else {
                        newX = 0;
                    }

                    layoutParams.x = (int) newX;

                    windowManager.updateViewLayout(overlayView, layoutParams);
                    moved = false;

                    return  true;
                // Saves the window and finger positions at press; the move and release cases
                // measure from these values.
                case MotionEvent.ACTION_DOWN:
                    downX = layoutParams.x;
                    downY = layoutParams.y;

                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();

                    return true;
            }

            // Other actions, such as ACTION_CANCEL, are not consumed.
            return false;
        }
    };
}
