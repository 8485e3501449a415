package com.college.smartattendance;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers every Geocoder the app makes with the place that a test sets, as a device's geocoder would. */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    /**
     * Filled by a test before the app looks anything up. Each lookup gets a copy, so the app can't
     * change this list.
     */
    static final List<Address> places = new ArrayList<>();
    /** The thread of each lookup. */
    static final List<Thread> callers = new CopyOnWriteArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Called off the main thread while the test reads callers, so that list is copy-on-write.
        callers.add(Thread.currentThread());
        return new ArrayList<>(places);
    }
}
