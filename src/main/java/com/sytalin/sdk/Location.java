/*
 * Wraps an Android location with a description and a radius, and builds these objects from values
 * kept in Preferences or from JSON. getGriddedCurrentLocation sends the current position through
 * toLatLng and snapCoordinate, which replace each coordinate with the centre of a grid cell of the
 * given side. The JSON parsers differ in field names and in how they fail: parseLocation and
 * parseLocationWithAltitude return null on bad input, while parseLocationWithRadius logs and
 * throws.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Location
{
    private String description;
    private android.location.Location location;
    /**
     * Stored in metres because the constructor multiplies its argument by 1000, so a radiusinkm of
     * 2.5 becomes 2500.
     */
    private Float radius;

    //Do not allow instantiation outside the package
    Location( String description, android.location.Location location, Float radius )
    {
        this.description = description;
        this.location = location;
        this.radius = radius * (float)1000.0;
    }

    //Method to snap a Location to a LatLng
    static LatLng toLatLng( android.location.Location l, Float gridCellSideInMetres )
    {
        return new LatLng( snapCoordinate( l.getLatitude(), gridCellSideInMetres, 90.0 ), snapCoordinate( l.getLongitude(), gridCellSideInMetres, 180.0 ) );
    }

    //Method to get the current Location
    static Location getCurrentLocation( Context context )
    {
        // Only an empty latitude or longitude string means no location. Altitude and accuracy
        // strings are parsed as they are, so a non-numeric one throws NumberFormatException to the
        // caller.
        if( Preferences.getLatitude( context ).equals( "" ) || Preferences.getLongitude( context ).equals( "" ) )
            return null;

        Float latitude = Float.parseFloat( Preferences.getLatitude( context ) );
        Float longitude = Float.parseFloat( Preferences.getLongitude( context ) );
        Float altitude = Float.parseFloat( Preferences.getAltitude( context ) );
        Float accuracy = Float.parseFloat( Preferences.getAccuracy( context ) );

        android.location.Location loc = new android.location.Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setAltitude(altitude);
        loc.setAccuracy(accuracy);
        loc.setTime( Preferences.getLocationTimeStamp( context ) );

        return new Location( "Current location", loc, (float) 0.0 );
    }

    //Method to get the current gridded Location
    static Location getGriddedCurrentLocation( Context context, Float gridCellSideInMetres )
    {
        Location loc = getCurrentLocation( context );

        // A grid side under one metre turns snapping off and returns the unsnapped location, still
        // described as the current location.
        if( loc == null || gridCellSideInMetres < 1 )
            return loc;

        LatLng griddedLatLng = toLatLng( loc.getLocation(), gridCellSideInMetres );

        android.location.Location griddedLoc = new android.location.Location("");
        griddedLoc.setLatitude( griddedLatLng.latitude );
        griddedLoc.setLongitude( griddedLatLng.longitude );
        // Only latitude and longitude are snapped. Altitude, accuracy and time are copied over,
        // and the radius stays zero.
        griddedLoc.setAltitude( loc.getLocation().getAltitude() );
        griddedLoc.setAccuracy( loc.getLocation().getAccuracy() );
        griddedLoc.setTime( Preferences.getLocationTimeStamp( context ) );

        return new Location( "Current gridded location", griddedLoc, (float) 0.0 );
    }

    //Method to parse a JSON object into a Location object
    static Location parseLocation( String description, JSONObject j )
    {
        // A missing field or a non-numeric value (NumberFormatException is an
        // IllegalArgumentException) ends in the null return below, with nothing logged.
        try
        {
            Float latitude = Float.parseFloat(j.getString("latitude"));
            Float longitude = Float.parseFloat(j.getString("longitude"));

            android.location.Location loc = new android.location.Location("");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            return new Location( description, loc, (float) 0 );
        }
        catch( JSONException e )
        {
        }
        catch( IllegalArgumentException f )
        {
        }

        return null;
    }

    //Method to parse a JSON object into a Location object
    static Location parseLocationWithRadius( JSONObject j) throws Exception
    {
        try
        {
            Float latitude = Float.parseFloat( j.getString( "latitude" ) );
            Float longitude = Float.parseFloat( j.getString( "longitude" ) );
            Float radius = Float.parseFloat( j.getString( "radiusinkm" ) );

            String description = j.getString( "description" );

            android.location.Location loc = new android.location.Location("");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            return new Location( description, loc, radius );
        }
        catch( JSONException e )
        {
            Log.e("Location", e.getMessage() + "\n" + Log.getStackTraceString(e));
            // The original exception is logged with its stack trace, and callers receive a plain
            // Exception carrying its message.
            throw new Exception( e.getMessage(), e.getCause() );
        }
        catch( IllegalArgumentException f )
        {
            Log.e("Location", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
    }

    //Method to snap a coordinate to a grid
    static Double snapCoordinate( Double original, Float gridCellSideInMetres, Double maxLimitInDegrees )
    {
        Double metresPerDegree = 111319.44444444444;
        // Converts the cell side from metres to degrees, about 0.008983 degrees for a 1000 m side.
        // Latitude and longitude use the same degree size.
        Double gridCellSide = gridCellSideInMetres.doubleValue() / metresPerDegree;
        // Takes the centre of the cell holding the coordinate. For 51.5 and a 1000 m side, 51.5 /
        // 0.008983 is about 5732.96, floor gives 5732, and adding 0.5 and scaling back gives about
        // 51.4959. Negative values also floor downward, so -0.001 falls in the cell that starts at
        // -0.008983.
        Double snapped = (Math.floor(original / gridCellSide) + 0.5 )  * gridCellSide;

        if( snapped > maxLimitInDegrees )
            snapped -= maxLimitInDegrees;
        else if( snapped < -maxLimitInDegrees )
            snapped += maxLimitInDegrees;

        // Rounds to four decimal places, so positions inside one cell give identical values.
        return Math.round( 10000.0 * snapped ) / 10000.0;
    }

    //Method to parse a JSON object into a Location object
    static Location parseLocationWithAltitude( String description, JSONObject j )
    {
        try
        {
            Float latitude = Float.parseFloat( j.getString( "lat" ) );
            Float longitude = Float.parseFloat( j.getString( "long" ) );
            android.location.Location loc = new android.location.Location("");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            Float altitude = new Float( 0.0 );

            // Altitude stays 0 when alt is absent or its text is the literal string null.
            if( j.has( "alt" ) && !j.getString( "alt" ).equals( "null" ) )
                altitude = Float.parseFloat( j.getString( "alt" ) );

            loc.setAltitude(altitude);

            return new Location( description, loc, (float) 0 );
        }
        catch( JSONException e )
        {
        }
        catch( IllegalArgumentException f )
        {
        }

        return null;
    }

    //Method to access private members
    public String getDescription()
    {
        return description;
    }

    public android.location.Location getLocation()
    {
        return location;
    }

    public Float getRadius()
    {
        return radius;
    }

    @Override
    public String toString()
    {
        return "Location [Description=" + description + ", Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude() + ", Radius in m=" + radius.toString() + "]";
    }
}
