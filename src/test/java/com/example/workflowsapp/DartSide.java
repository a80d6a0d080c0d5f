package com.example.workflowsapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
        shadowOf(Looper.getMainLooper()).idle();
        return answer.reply;
    }

    @Override
    public void success(Object result) {
        reply = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply = "error " + errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        reply = NOT_IMPLEMENTED;
    }
}
