/*
 * Location record turned into the channel's JSON reply by MainActivity; the constructor takes
 * doubles and truncates accuracy and capture time to int, e.g. accuracy 12.9 becomes 12, and sets
 * source to a fixed label.
 */
package com.example.workflowsapp.model;

public class LocationModel {
    final String source;
    final double latitude;
    final double longitude;
    final int accuracy;
    final int captureTime;
    final String capturedAddress;

    public LocationModel(double latitude, double longitude, double accuracy, double locationTime, String capturedAddress) {
        this.source = "location 1.3.4";
        this.latitude = latitude;
        this.longitude = longitude;
        this.captureTime = (int) locationTime;
        this.capturedAddress = capturedAddress;
        this.accuracy = (int) accuracy;
    }

    public String getCapturedAddress() {
        return capturedAddress;
    }
}
