package com.college.smartattendance;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Answers every Geocoder the app makes with the place that a test sets, as a device's geocoder would. */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    static final List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(places);
    }
}
