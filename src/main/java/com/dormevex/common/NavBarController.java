/*
 * Shows the time and battery percentage in a white, shadowed text view centred at the top of the
 * given frame layout, and refreshes it every 30 seconds. attach records the activity, adds the
 * view and runs the first update, and run then reposts itself on the handler. detach removes the
 * pending post and the view before it clears the activity, so a later run returns at once. The
 * view starts invisible, and only setMode makes it show, so attaching alone displays nothing.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The clock and battery level shown over the game while the system bar is hidden.
 */
public class NavBarController implements Runnable {

    private final FrameLayout frameLayout;
    private final TextView textView;
    /**
     * Handler() binds to the looper of the constructing thread, and each repost of run executes
     * there.
     */
    private final Handler handler = new Handler();
    private Activity activity = null;

    public NavBarController(Context context, FrameLayout frameLayout) {
        this.frameLayout = frameLayout;
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(2, 1, 1, Color.BLACK);
        textView.setVisibility(View.INVISIBLE);
    }

    public void attach(Activity activity) {
        this.activity = activity;
        frameLayout.addView(textView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        run();
    }

    public void detach(Activity activity) {
        handler.removeCallbacks(this);
        frameLayout.removeView(textView);
        this.activity = null;
    }

    /** View.VISIBLE (0) shows the overlay, View.INVISIBLE (4) hides it. */
    public void setMode(int visibility) {
        textView.setVisibility(visibility);
    }

    @Override
    public void run() {
        // The activity is null before attach and after detach, and returning here also ends the
        // repost chain.
        if (activity == null) {
            return;
        }
        String text = DateFormat.getTimeFormat(activity).format(new Date());
        // A null receiver registers nothing and returns the last sticky battery broadcast, or null
        // if there is none.
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90%, and integer division
            // truncates any remainder. A missing level (-1) or a zero scale leaves only the time.
            if (level >= 0 && scale > 0) {
                text += "  " + (level * 100 / scale) + "%";
            }
        }
        textView.setText(text);
        handler.postDelayed(this, 30000);
    }
}
