/*
 * Turns phone accelerometer and gyroscope readings into controller messages sent through a
 * DeviceConnectionManager, and switches sensor handling when an app-change broadcast arrives. The
 * constructor caches the SensorManager and default display in static fields and registers an
 * AppChangeReceiver. initSensors must then run to fill the static accelerometer and gyroscope
 * fields before applyLayout can register the tilt listener. Each broadcast stores the app's
 * support and button masks in static fields that the listeners read on every event, and
 * applyLayout reports the chosen mode to a LayoutListener. release undoes the registrations, sends
 * neutral messages and clears the shared state.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import com.torvonix.protocol.message.OneIntMessage;
import com.torvonix.protocol.message.TwoIntRequest;
import com.torvonix.protocol.message.Vector3Message;
import com.torvonix.softcontroller.lib.bluetooth.DeviceConnectionManager;
import com.torvonix.softcontroller.lib.bluetooth.VendorConfig;

public final class SensorHandler {
    private static int defaultLayout = SensorMode.modeOne;
    
    /**
     * Static, so every instance shares the manager, display, sensors and app masks; constructing a
     * second handler replaces the manager and display for all of them.
     */
    protected static SensorManager sensorManager;
    private static Display display;
    protected static Sensor accelerometer = null;
    protected static Sensor gyroscope = null;
    protected static String ipAddress = null;
    protected static int pendingSensors = 0;
    protected static Thread workerThread = null;
    protected static Thread auxThread = null; 
    
    /**
     * Support mask from the last app-change broadcast; the bit with value 2 marks tilt input,
     * which lets accelListener send and makes linearAccelListener return early.
     */
    protected static int currentAppSupport = 0;
    /**
     * Button mask from the last broadcast; applyLayout reads bits 20-23 as the layout label and
     * bits 28-31 as the mode.
     */
    protected static int currentAppGamepadButtons = 0;

    private final String logTag = "SensorEventListener";
    
    private DeviceConnectionManager eventSink = null;
    private Context context = null;
    
    /**
     * The receiver applies a layout only while this is 0, and applyLayout sets it back to 0 after
     * its wait.
     */
    private int appChangeCount = 0;
    
    private LayoutListener layoutListener;
    private SoftController softController;
    
    /**
     * Registers the receiver on the given context, so release must run to unregister it; the
     * context is stored afterwards, and release checks it for null before unregistering.
     */
    public SensorHandler(DeviceConnectionManager eventSink, Context context, LayoutListener layoutListener) {
    	this.eventSink = eventSink;
    	this.layoutListener = layoutListener;
    	
       sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
       display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED");
        context.registerReceiver(appChangeReceiver, intentFilter);
        this.context = context;
    }
    
       /**
        * Does nothing until a handler has been constructed, since sensorManager is null before
        * that; getDefaultSensor returns null on a device without that sensor, leaving the field
        * null.
        */
       public static void initSensors() {
            try{
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        }catch(Exception exceptn){
        	Log.e("SensorEventListener",exceptn.toString());
        }
    }
    
    /**
     * Holds the three mode constants, 1 to 3, one of which seeds defaultLayout.
     */
    public static final class SensorMode {
        protected SensorMode() {
        }

        public static final int modeOne = 1;
        public static final int modeTwo = 2;
        public static final int modeThree = 3;

        private static final int[] values = {modeOne, modeTwo, modeThree};

    }

    private Thread inputThread = null;

    /**
     * Reads the app masks and identity extras from the broadcast, stores the masks statically,
     * then applies the layout; missing int extras default to 0.
     */
    public final class AppChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws here; the outer catch prints it and the stored masks stay
                // unchanged.
                if (intent.getAction().equals("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED")) {
                    int newAppSupport = intent.getIntExtra("current_app_support", 0);
                    int newAppGamepadButtons = intent.getIntExtra("current_app_gamepad_buttons", 0);
                    int appInfoId = intent.getIntExtra("app_info_id", 0);
                    String appName = intent.getStringExtra("INTENT_EXTRA_DEVICE_INFO");
                    String layoutInfo = "";
                    try{
                        // getExtras returns null when the intent carries no extras; the inner
                        // catch then leaves layoutInfo empty, as does a missing key.
                        layoutInfo = intent.getExtras().getString("app_layout_info")==null?"":intent.getExtras().getString("app_layout_info");
                        }catch(Exception exceptn){
                        }
                    // The masks are stored before applyLayout runs, so the listeners already
                    // filter events by the new support bits during the wait.
                    currentAppSupport = newAppSupport;
                    currentAppGamepadButtons = newAppGamepadButtons;
                    if (appChangeCount == 0) {
                        applyLayout(currentAppSupport, currentAppGamepadButtons, appInfoId, layoutInfo, appName);
                    }
                    else {
                        appChangeCount++;
                    }
                }
            } catch (Exception exceptn) {
                exceptn.printStackTrace();
            }
        }
    }

    public interface LayoutListener {
        void onLayoutChanged(boolean isRemoteInputSelected, boolean isAccelerometerSelected ,int layoutId, int keypadId, int panelId, String layoutInfo, String AppName);
    }

    /**
     * Runs on the thread that delivered the broadcast and may sleep there. Order: release any held
     * soft key, wait while a gamepad is active, re-register the tilt listener according to the
     * support mask, then notify the layout listener.
     */
    final void applyLayout(int supported, int buttons, int appInfoId, String layoutInfo, String appName) {
        // Bits 20-23 of the button mask hold the layout type
        int layoutLabel = (buttons & 0xF00000) >> 20;
        
        try {
            int waitTime = 50;
            // Labels 3 and 0xF bypass the soft controller entirely; for any other label the
            // controller is fetched once and cached in the field.
            if (layoutLabel != 3 && layoutLabel != 0x0F) {
                if (softController == null) {
                    softController = SoftController.getInstance(this.context);
                }
                // While layout is suppressed, a held D-pad center triggers a status request and
                // the wait becomes the vendor start-game time instead of 50 ms.
                if (SoftController.layoutSuppressed) {
                    if (softController.isDpadCenterPressed()) {
                        eventSink.sendStatusRequest();
                    }
                    waitTime = VendorConfig.getStartGameWaitTime();
                }
                softController.recordKey(-1);
            }
            // An interrupt during this sleep jumps to the catch, skipping the re-registration and
            // the layout callback for this broadcast.
            if (SoftController.isGamepadActive()) {
                Thread.sleep(waitTime);
            }
            appChangeCount = 0;

            try{
                // Removing the previous registration first means each broadcast starts with no
                // tilt registration; a failure to unregister is ignored.
                sensorManager.unregisterListener(accelListener);
                }catch(Exception exceptn){
                    }

            boolean isAccelSupported = true;
            // isAccelSupported follows only the mask bit, not whether registration happened, since
            // registration also requires a live connection.
            if((supported & 2) != 0) {
                if (eventSink.isConnected() == true) {
                    sensorManager.registerListener(accelListener,accelerometer,SensorManager.SENSOR_DELAY_GAME);
                }
            }else {
                isAccelSupported = false;
            }
            
            boolean isGamepadMode = true;
            boolean isAccelSelected = isAccelSupported;
            // Bits 28-31 of the button mask hold the input mode
            int mode =     (buttons & 0xF0000000)>>28;
            // Modes 5 and 0 are the only non-gamepad modes; in every other mode tilt is reported
            // as not selected even when supported.
            if (mode == 5 || mode == 0 ) {
                isGamepadMode = false;
            }else{
                isAccelSelected = false;
            }
            
            // The first argument is the gamepad flag; appInfoId fills both the keypadId and
            // panelId slots.
            layoutListener.onLayoutChanged(isGamepadMode,isAccelSelected , layoutLabel, appInfoId, appInfoId,layoutInfo,appName);
                
        } catch(InterruptedException exceptn) {
            exceptn.printStackTrace();
            Log.e(logTag,exceptn.toString());
        }
    }

    /**
     * Tears down the receiver and tilt listener, sends a level tilt reading and zero two-int
     * messages, then clears the static sensors and masks, so initSensors must run again before the
     * sensors are reused.
     */
    public final void release() {
        if (inputThread != null) {
            inputThread.interrupt();
            inputThread = null;
        }
        // unregisterReceiver throws if the receiver is not registered; the catch swallows that,
        // but the listener unregister inside the same try is then skipped.
        try {
            if (context != null) {
                context.unregisterReceiver(appChangeReceiver);
            }
            sensorManager.unregisterListener(accelListener);
        }catch(Exception exceptn){}
        
        Vector3Message accelEventParams = new Vector3Message();
        accelEventParams.x = 0;
        accelEventParams.y = 0;
        accelEventParams.z = 9.8f;
        eventSink.sendMessage(accelEventParams); 

        TwoIntRequest twoIntEventParams = new TwoIntRequest();
        twoIntEventParams.start = 0;
        twoIntEventParams.end = 0;
        eventSink.sendMessage(twoIntEventParams); 
        // The same zero message is sent a second time.
        eventSink.sendMessage(twoIntEventParams); 
         
        // Clearing these static fields affects every handler instance that shares them.
        accelerometer = null;
        gyroscope = null;
        currentAppSupport = 0;
        currentAppGamepadButtons = 0;
    }

    /**
     * Created during field initialization, so it exists before the constructor body registers it.
     */
    private AppChangeReceiver appChangeReceiver = new AppChangeReceiver();
    
    /**
     * Sends screen-aligned, scaled tilt as a Vector3Message, throttled: it sends on the first
     * event, or once the accumulated change on an axis exceeds 0.2; z is always sent as 9.8.
     */
    protected SensorEventListener accelListener = new SensorEventListener() {
        // -1000 marks that no reading has been seen yet, which forces the first event to send.
        float last_x = -1000.0f;
        float last_y = -1000.0f;
        float last_z = -1000.0f;
        float sigma_x = 0.0f;
        float sigma_y = 0.0f;
        float sigma_z = 0.0f;
        
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public final void onSensorChanged(SensorEvent event) {
            try {
                // Drops events while disconnected or while the current app lacks the tilt bit, so
                // a leftover registration sends nothing.
                if (eventSink.isConnected() == false) {
                    return;
                }
                if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    return;
                }

                if ((currentAppSupport & 2) == 0) {
                    return;
                }

                boolean sendState = false;
                float[] values = new float[]{0.0f, 0.0f, 0.0f};
                values[0] = event.values[0];
                values[1] = event.values[1];
                values[2] = event.values[2];
                // Example: a tuning level of 5 gives scale 1.0, so readings pass unchanged; level
                // 0 turns every sent x and y into 0.
                float scale = SoftController.getTuningLevel()* 0.2f ;
                float x = event.values[0];
                float y = event.values[1];
                
                // Remaps the axes to follow the screen rather than the device: at ROTATION_90 a
                // raw (ax, ay) becomes (-ay, ax). Any other rotation value keeps the raw readings.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        x = event.values[0];
                        y = event.values[1];
                        break;
                    case Surface.ROTATION_90:
                        x = -event.values[1];
                        y = event.values[0];
                        break;
                    case Surface.ROTATION_180:
                        x = -event.values[0];
                        y = -event.values[1];
                        break;
                    case Surface.ROTATION_270:
                        x = event.values[1];
                        y = -event.values[0];
                        break;
                }
                x *= scale;
                y *= scale;
                
                // Each later check skips accumulating once sendState is set, so nothing
                // accumulates on the first event.
                if (last_x != -1000.0f) {                    
                    sigma_x += Math.abs(last_x - x);                    
                }else {
                    sendState = true;
                }
                
                if (last_y != -1000.0f && !sendState) {                    
                    sigma_y += Math.abs(last_y - y);                    
                }else {
                    sendState = true;
                }
                if (last_z != -1000.0f && !sendState) {                    
                    // After the first event last_z is always 9.8, so this adds 0 and sigma_z stays
                    // 0.
                    sigma_z += Math.abs(last_z - 9.8f);
                }else {
                    sendState = true;
                }
                // There motions to send 
                if (sigma_x > 0.2f || sigma_y > 0.2f || sigma_z > 0.2f) {
                    // Example: x changing by 0.15 per event gives sums 0.15, then 0.30, so the
                    // second change sends and the sums reset.
                    sendState = true;
                }
                
                if (sendState == true) {
                    Vector3Message accelEventParams = new Vector3Message();
                    accelEventParams.x = x;
                    accelEventParams.y = y;
                    accelEventParams.z = 9.8f;
                    eventSink.sendMessage(accelEventParams); 

		    // Resetting the sums after a send means small drift must build up past 0.2 again
		    // before the next message.
		    sigma_x = sigma_y = sigma_z = 0;
                }
                // Set the last values
                last_x = x;
                // The last values update on every event, sent or not, so the sums measure
                // per-event change rather than distance from the last sent reading.
                last_y = y;
                last_z = 9.8f;
            } catch (Exception exceptn) {
                Log.e(logTag, exceptn.toString());
                exceptn.printStackTrace();
            }
        }
    };
    
    /**
     * Detects shakes along x or z and sends a direction code followed by 0, acting only when the
     * current app lacks the tilt bit. A low-pass filter estimates gravity, and the remainder is
     * treated as linear acceleration.
     */
    private SensorEventListener linearAccelListener = new SensorEventListener() {
        // The gravity estimate starts at 9.8 on every axis, so the first events show nonzero
        // linear values on axes that read near 0 until the filter settles.
        private float[] smoothedValues = {9.8f, 9.8f, 9.8f};
        private float[] previous_linear_accel_value = {0.0f, 0.0f, 0.0f};
        private int ignore_next_n_events = 0;
        // Candidate direction: 0 none, 1 positive x, 2 negative x, 3 negative z, 4 positive z.
        private int possible_motion_direction = 0;
        private float last_possible_motion_high_val = 0;
        
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public final void onSensorChanged(SensorEvent event) {
        try{                
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            if ((currentAppSupport & 2) != 0) {
                return;
            }
            
            // Example: a smoothed 9.8 and a raw 14.8 give 0.8*9.8 + 0.2*14.8 = 10.8, so the linear
            // value is 4.0.
            final float alpha = 0.8f;            

            // Isolate the force of gravity with the low-pass filter.
            smoothedValues[0] = alpha * smoothedValues[0] + (1 - alpha) * event.values[0];
            smoothedValues[1] = alpha * smoothedValues[1] + (1 - alpha) * event.values[1];
            smoothedValues[2] = alpha * smoothedValues[2] + (1 - alpha) * event.values[2];

            float linear_accel_value_x = 0.0f,linear_accel_value_y = 0.0f,linear_accel_value_z = 0.0f;
            
            linear_accel_value_x  = event.values[0] - smoothedValues[0];
            linear_accel_value_y = event.values[1] - smoothedValues[1];
            linear_accel_value_z = event.values[2] - smoothedValues[2];
            
            boolean x_direction_motion=false;
            boolean z_direction_motion=false;
            int send_direction = 0;
            
            // With no candidate, the larger of |x| and |z| picks the axis; equal magnitudes pick
            // neither, so nothing changes on that event.
            if(possible_motion_direction == 0)
            {
                if(Math.abs(linear_accel_value_x)>Math.abs(linear_accel_value_z))
                    x_direction_motion = true;
                else if(Math.abs(linear_accel_value_x)<Math.abs(linear_accel_value_z))
                    z_direction_motion = true;
            }
            else
            {
                // With a candidate, an axis exceeding the stored peak wins, x checked first;
                // otherwise the candidate's own axis is kept.
                if(Math.abs(linear_accel_value_x)>last_possible_motion_high_val){
                    x_direction_motion = true;
                }
                else if(Math.abs(linear_accel_value_z)>last_possible_motion_high_val){
                    z_direction_motion = true;
                }
                else if(possible_motion_direction==1 || possible_motion_direction==2)
                    x_direction_motion = true;
                else if(possible_motion_direction==3 || possible_motion_direction==4)
                    z_direction_motion = true;
            }
                
            if(z_direction_motion)
            {
                // Thresholds are asymmetric, below -10 or above 15, and a reading qualifies only
                // while it is still moving outward past the previous one.
                if(linear_accel_value_z < -10){
                    if( ((possible_motion_direction == 0) || (possible_motion_direction == 3) ||
                            Math.abs(linear_accel_value_z)> last_possible_motion_high_val) && (linear_accel_value_z < previous_linear_accel_value[2])){
                        possible_motion_direction = 3;
                        if(Math.abs(linear_accel_value_z)> last_possible_motion_high_val){
                            // A new peak restarts the quiet window, 10 events for z and 15 for x,
                            // and raises the bar that later readings must beat.
                            ignore_next_n_events = 10;
                            last_possible_motion_high_val = Math.abs(linear_accel_value_z);
                        }
                    }
                }else if(linear_accel_value_z > 15){
                    if( ((possible_motion_direction == 0) || (possible_motion_direction == 4) ||
                            Math.abs(linear_accel_value_z)> last_possible_motion_high_val ) && (linear_accel_value_z > previous_linear_accel_value[2])){
                        possible_motion_direction = 4;
                        if(Math.abs(linear_accel_value_z)> last_possible_motion_high_val){
                            ignore_next_n_events = 10;
                            last_possible_motion_high_val = Math.abs(linear_accel_value_z);
                        }
                    }
                }
            }
            else if(x_direction_motion)
            {
                if(linear_accel_value_x < -10){
                    if( ((possible_motion_direction == 0) || (possible_motion_direction == 2) ||
                            (possible_motion_direction==1?Math.abs(linear_accel_value_x)> last_possible_motion_high_val:Math.abs(linear_accel_value_x)> last_possible_motion_high_val) ||
                            (possible_motion_direction==2?Math.abs(linear_accel_value_x)> last_possible_motion_high_val:Math.abs(linear_accel_value_x)> last_possible_motion_high_val) ) 
                            && (linear_accel_value_x < previous_linear_accel_value[0])){
                        possible_motion_direction = 2;
                        if(Math.abs(linear_accel_value_x)> last_possible_motion_high_val){
                            ignore_next_n_events = 15;
                            last_possible_motion_high_val = Math.abs(linear_accel_value_x);
                        }
                    }

                }else if(linear_accel_value_x > 15){
                    if( ((possible_motion_direction == 0) || (possible_motion_direction == 1) ||
                            (possible_motion_direction==2?Math.abs(linear_accel_value_x)> last_possible_motion_high_val:Math.abs(linear_accel_value_x)> last_possible_motion_high_val) ||
                            (possible_motion_direction==1?Math.abs(linear_accel_value_x)> last_possible_motion_high_val:Math.abs(linear_accel_value_x)> last_possible_motion_high_val) )
                            && (linear_accel_value_x > previous_linear_accel_value[0])){
                        possible_motion_direction=1;
                        if(Math.abs(linear_accel_value_x)> last_possible_motion_high_val){
                            ignore_next_n_events = 15;
                            last_possible_motion_high_val = Math.abs(linear_accel_value_x);
                        }
                    }
                }
            }
                    
            // Example for x: a peak sets 15 and this same event lowers it to 14; the 15th event
            // after the peak finds 0 and sends the direction. With no candidate, send_direction
            // stays 0 and nothing is sent.
            if(ignore_next_n_events>0)
            {
                ignore_next_n_events--;
            }else if(ignore_next_n_events==0)
            {
                send_direction=possible_motion_direction;
                possible_motion_direction=0;
                last_possible_motion_high_val=0;
            }

            // Kept for the outward-motion check on the next event.
            previous_linear_accel_value[0]=linear_accel_value_x;
            previous_linear_accel_value[1]=linear_accel_value_y;
            previous_linear_accel_value[2]=linear_accel_value_z;
            
            boolean sendState = (send_direction == 0) ? false : true;
                if(sendState == true)
                {
                    // The direction code is followed at once by a 0 message, so each detected
                    // shake produces exactly one pair.
                    OneIntMessage gamePadKeyMessage = new OneIntMessage();
                    gamePadKeyMessage.value = send_direction;
                    eventSink.sendMessage(gamePadKeyMessage);
                    
                    OneIntMessage gamePadReturnKeyMessage = new OneIntMessage();
                    gamePadReturnKeyMessage.value = 0;
                    eventSink.sendMessage(gamePadReturnKeyMessage);
                }
            }catch (Exception exceptn) {
                Log.e(logTag,exceptn.toString());
            }
        }
    };
    
    /**
     * Maps gyroscope rotation rates to stepped pointer deltas and sends them as a TwoIntRequest
     * (start = dx, end = dy) only when the step pair changes.
     */
    private SensorEventListener airMouseListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        int mDeltaX = 0;
        int mDeltaY = 0;
        public void onSensorChanged(SensorEvent event) {

            // values[0] drives vertical movement and values[2] horizontal; values[1] is ignored,
            // and rates within ±0.2 give a step of 0.
            float sensorX = event.values[0];
            float sensorZ = event.values[2];
            float absmSensorX = Math.abs(sensorX);
            float absmSensorZ = Math.abs(sensorZ);
            int dx = 0;
            int dy = 0;
            // Map gyroscope rotation rates to stepped mouse deltas
            if(sensorX >= 0)
            {
                // Example: sensorX 1.5 gives dy -20, and -1.5 gives dy 20.
                if(sensorX > 10)  dy = -50;
                else if(sensorX > 6)     dy = -40;
                else if(sensorX > 2)     dy = -30;
                else if(sensorX > 1)     dy = -20;
                else if(sensorX > 0.5f)  dy = -10;
                else if(sensorX > 0.3f)  dy = -5;
                else if(sensorX > 0.2f)  dy = -2;
            }
            else
            {
                if(sensorX < -10)  dy = 50;
                else if(sensorX < -6)     dy = 40;
                else if(sensorX < -2)     dy = 30;
                else if(sensorX < -1)     dy = 20;
                else if(sensorX < -0.5f)  dy = 10;
                else if(sensorX < -0.3f)  dy = 5;
                else if(sensorX < -0.2f)  dy = 2;
            }

            if(sensorZ >= 0)
            {
                // Positive z has no step above 6, so rates over 10 still give -40, while negative
                // z reaches 50 below -10.
                if(sensorZ > 6) dx = -40;
                else if(sensorZ > 2) dx = -30;
                else if(sensorZ > 1) dx = -20;
                else if(sensorZ > 0.5f) dx = -10;
                else if(sensorZ > 0.3f) dx = -5;
                else if(sensorZ > 0.2f) dx = -2;
            }
            else
            {
                if(sensorZ < -10) dx = 50;
                else if(sensorZ < -6) dx = 40;
                else if(sensorZ < -2) dx = 30;
                else if(sensorZ < -1) dx = 20;
                else if(sensorZ < -0.5f) dx = 10;
                else if(sensorZ < -0.3f) dx = 5;
                else if(sensorZ < -0.2f) dx = 2;
            }
            // Sending only on change means a steady rotation sends one message, and coming back to
            // rest sends a single (0, 0).
            if(dx != mDeltaX || dy != mDeltaY)
            {
                TwoIntRequest twoIntEventParams = new TwoIntRequest();
                twoIntEventParams.start = dx;
                twoIntEventParams.end = dy;
                eventSink.sendMessage(twoIntEventParams); 
            }
            mDeltaX = dx;
            mDeltaY = dy;
        }
    };    

    
}
