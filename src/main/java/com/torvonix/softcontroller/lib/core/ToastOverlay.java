/*
 * Keeps one shared Toast whose view is a white, centred TextView sized from the screen height and
 * placed at the bottom centre. Callers get the instance from getInstance and must call init with a
 * Context before the toast and text view exist. A Handler clears the text whenever it receives any
 * message.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastOverlay {
    private final String tag = "AppGlobal";
    private Context context = null;
    private static ToastOverlay instance = null;

    private Toast toast = null;
    public TextView messageView = null;

    public boolean shown = false;
    public Thread worker = null;

    public static ToastOverlay getInstance(){
        if(instance == null){
            instance = new ToastOverlay();
        }
        return instance;
    }

    private void configureToast(){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm   = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Font size is 3.889% of screen height, so 1920 px gives 74.67, which is cut to 74 px.
        double fontSize = dm.heightPixels * 0.03889;
        toast           = new Toast(this.context);
        messageView     = new TextView(this.context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)fontSize);
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0,0,0,40);
        toast.setView(messageView);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 0);
    }

    /**
     * Calling init again replaces the context and builds a new toast and text view.
     */
    public final void init(Context ctx){
        this.context = ctx;
        configureToast();
    }

    /**
     * Built when the singleton is constructed, so it runs on the Looper of the thread that first
     * calls getInstance.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg){
            // Before init, messageView is null, and the resulting exception is caught and printed.
            try {
                messageView.setText("");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
