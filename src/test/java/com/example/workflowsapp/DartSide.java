/*
 * Plays the Flutter side of MainActivity's method channel in Robolectric tests. invoke sends a
 * MethodCall through the activity engine's binary messenger with a new DartSide as the reply
 * handler, lets the main looper run, and returns what success, error or notImplemented stored in
 * reply. trackLocationList reads the list the app saves in the plugin's shared preferences.
 */
package com.example.workflowsapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side: invokes a method on MainActivity's channel and keeps its answer.
 */
class DartSide implements MethodChannel.Result {
    static final String CHANNEL = "workflowapp.flutter.io/devicedetail";
    static final String NOT_IMPLEMENTED = "notImplemented";
    Object reply;

    static Object invoke(MainActivity activity, String method, Map<String, Object> arguments) {
        DartSide answer = new DartSide();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(CHANNEL, new MethodCall(method, arguments), answer);
        // Running the main looper's queued tasks lets the handler answer before reply is read;
        // otherwise reply could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return answer.reply;
    }

    /**
     * The fixes kept in flutter.trackLocationList, read back as the Dart side reads them.
     */
    static List<String> trackLocationList(Context context) throws IOException {
        String saved = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.trackLocationList", null);
        // The key must already hold a value, because a missing key gives null here. The
        // list-identifier prefix is stripped before the rest is decoded.
        return LocationUtils.decodeList(saved.substring(LocationResultHelper.LIST_IDENTIFIER.length()));
    }

    @Override
    public void success(Object result) {
        reply = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Errors become one string, so a test can compare, for example, "error UNAVAILABLE: No
        // location available".
        reply = "error " + errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        reply = NOT_IMPLEMENTED;
    }
}
