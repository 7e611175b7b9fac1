package com.torvonix.softcontroller.ott;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import com.torvonix.softcontroller.MainApplication;

/** The app on a phone that has a speech recognizer: the platform's recognizer activity is installed before the app starts. */
public class OttSpeechApp extends MainApplication {
    @Override
    public void onCreate() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognize";
        shadowOf(getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        super.onCreate();
    }
}
