/*
 * Describes a country or region: its descriptions, phone prefixes, two-letter ISO code and flag
 * image. parseNationalities converts a JSON array into Nationality objects and loads each flag
 * bitmap through SytalinUtilities by region id. It either returns one object per element or
 * throws, never a partial array.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Nationality class

public class Nationality
{
	private String regionDescription, translatedDescription, isoCode;
	/**
	 * A region can carry several prefixes, kept in the order of the phonePrefix array.
	 */
	private String[] phonePrefixes;
	private Bitmap flag;
	
	public Nationality(String regionDescription, String translatedDescription, String[] phonePrefixes, Bitmap flag, String isoCode)
	{
		this.regionDescription = regionDescription;
		this.translatedDescription = translatedDescription;
		this.phonePrefixes = phonePrefixes;
		this.flag = flag;
		this.isoCode = isoCode;
	}
	
	//Method to parse multiple JSON objects into Nationality objects
	static Nationality[] parseNationalities(Context context, JSONArray ja) throws Exception
	{
		ArrayList<Nationality> nationalities = new ArrayList<Nationality>();
		
		try
		{
            for( int idx = 0; idx < ja.length(); idx++ )
            {
                JSONObject j = ja.getJSONObject( idx );

                String regionDescription = j.getString( "description" );
                String translatedDescription = j.getString( "translatedDescription" );

                JSONArray prefArr = j.getJSONArray( "phonePrefix" );

                String[] phonePrefixes = new String[prefArr.length()];

                for( int i = 0; i < prefArr.length(); i++ )
                {
                    // Each prefix must be a JSON string. A number in the array makes this cast
                    // throw ClassCastException, which the catches below do not handle and which
                    // reaches the caller unchanged.
                    phonePrefixes[i] = (String) prefArr.get( i );
                }

                // isoCode2 and regionId are both required. A missing one raises JSONException,
                // which is logged and rethrown as a plain Exception, so one bad element fails the
                // whole call.
                String isoCode = j.getString( "isoCode2" );
                //A missing flag gives a null flag
                Bitmap flagBitmap = SytalinUtilities.getFlagBitmap(context, j.getString( "regionId" ));
                nationalities.add( new Nationality( regionDescription, translatedDescription, phonePrefixes, flagBitmap, isoCode ) );
            }
			
			// Unlike Language.parseLanguages, this method reports failure by throwing rather than
			// by returning an empty array.
			return nationalities.toArray( new Nationality[nationalities.size()] );
		}
		catch( JSONException e )
		{
            Log.e("Nationality", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("Nationality", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}

	//Method to access private members

	public Bitmap getFlag()
	{
		return this.flag;
	}
	
	public String getIsoCode()
	{
		return this.isoCode;
	}

	public String[] getPhonePrefixes()
	{
		return this.phonePrefixes;
	}
	
	public String getRegionDescription()
	{
		return this.regionDescription;
	}
	
	public String getTranslatedDescription()
	{
		return this.translatedDescription;
	}
	
    @Override
	public String toString()
	{
		String prefixes = "";
		
		// Each prefix is followed by a space, so the prefixes "+1" and "+2" print as "+1 +2 ".
		if( phonePrefixes != null )
			for( String prefix : phonePrefixes )
				prefixes += prefix.toString() + " ";
		
		return "Nationality [RegionDescription=" + regionDescription + ", TranslatedDescription=" + translatedDescription + ", PhonePrefixes=" + prefixes + ", Flag=" + flag + ", IsoCode=" + isoCode + "]";
	}
}
