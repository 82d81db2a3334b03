package com.talvavan.raltenix;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import locationapi.FusedLocationClient;
import locationapi.LocationClients;

import java.util.Iterator;

public class LocationTracker
{
    // references
    private static LocationTracker instance;

    public static interface StatusListener
    {
        void onStatus(String connectionStatus);
    }

    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private String status = "";
    private Location lastLocation;
    private FusedLocationClient locationClient;
    private StatusListener listener = null;

    // getLastLocation
    static Location getLastLocation(Context c)
    {
        // validate instance
        if (instance == null)
        {
            // get out
            return null;
        }

        // get out
        if (!instance.status.equals("connection_ok"))
        {
            return null;
        }

        // return sample if any
        return instance.lastLocation;
    }

    // onLocation
    private void onLocation(Location lastLocation)
    {
        // stopped before the cached location came: nothing to ask for
        if (instance != this)
        {
            return;
        }

        // if valid location
        if (lastLocation != null)
        {
            // here we are.
            status = "connection_ok";

            // store it
            this.lastLocation = lastLocation;

            // pass status to caller
            listener.onStatus(status);
        }

        // add callback, with or without a cached location
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    // start
    public static void start(Context c, StatusListener statusListener)
    {
        if(instance!=null)
        {
            statusListener.onStatus(instance.status);
            return;
        }
        instance=new LocationTracker();

        // init status
        instance.status = "connecting";

        // save listener
        instance.listener = statusListener;

        // create request
        instance.createRequest();

        // start sampling gps
        instance.requestLocation(c);
    }

    // createRequest
    private void createRequest()
    {
        // fill request
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // create location result callback
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                // extract locations
                Iterator iterator = locationResult.getLocations().iterator();

                // if valid
                if (iterator.hasNext())
                {
                    // store location
                    Location location = (Location) iterator.next();

                    // connection status is ok
                    status = "connection_ok";

                    // copy out
                    lastLocation = location;
                }
            }
        };
    }

    // requestLocation
    private synchronized void requestLocation(Context context)
    {
        // catch play service gone errors
        try
        {
            // get location client
            locationClient = LocationClients.getClient(context);
        }
        catch (Throwable e)
        {
            // print
            e.printStackTrace();
        }

        // if could grab a location provider
        if (locationClient != null)
        {
            // catch runtime permissions errors
            try
            {
                // request location
                locationClient.getLastLocation().addOnSuccessListener(location ->
                {
                    // provide location
                    onLocation(location);
                });
            }
            catch (java.lang.SecurityException e)
            {
                // say so
                listener.onStatus("no_permissions");
            }
        }
        else
        {
            // if valid listener
            if (listener != null)
            {
                // forward status to caller
                listener.onStatus("no_location_provider");
            }
        }
    }

    // stop
    static void stop()
    {
        // validate
        if (instance == null)
        {
            // get out
            return;
        }

        // catch client errors
        try
        {
            // remove updating
            instance.removeUpdates();
        }
        catch (Throwable e)
        {
            // print
            e.printStackTrace();
        }

        // if valid listener
        if (instance.listener != null)
        {
            // forward status to caller
            instance.listener.onStatus("stopped");
        }

        // release instance
        instance = null;
    }

    // removeUpdates
    private void removeUpdates()
    {
        // stop location updates
        locationClient.removeLocationUpdates(locationCallback);
    }
}
