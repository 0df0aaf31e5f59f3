/*
 * Holds one language entry and turns a JSON array of language objects into Language instances.
 * parseLanguage reads one object and rethrows field or value errors as a plain Exception.
 * parseLanguages calls it for each element and returns an empty array when anything fails.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Language class

public class Language
{
	private String code, description, nativeDescription;
	private Boolean isNative;
	
	//Do not allow instantiation outside the package
	Language( String code, String description, String nativeDescription, Boolean isNative )
	{
		this.code = code;
		this.description = description;
		this.nativeDescription = nativeDescription;
		this.isNative = isNative;
	}
	
	//Private method to parse a JSON object into a Language object
	private static Language parseLanguage( JSONObject j) throws Exception
	{
		try
		{
            // code, description, nativedescription and native must all be present. A missing one
            // raises JSONException, which is logged and rethrown below with the same message.
            return new Language( j.getString( "code" ), j.getString( "description" ), j.getString( "nativedescription" ), j.getBoolean( "native" ) );
        }
		catch( JSONException e )
		{
            Log.e("Language", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("Language", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to parse a JSONArray into a Language array
	static Language[] parseLanguages( JSONArray ja ) throws Exception
	{
        try
		{
            ArrayList<Language> languages = new ArrayList<Language>();
		
            // All or nothing: if any element fails, the catch below discards the languages already
            // parsed. Callers then get an empty array rather than an exception.
            for( int idx = 0; idx < ja.length(); idx++ )
            {
                languages.add( parseLanguage( ja.getJSONObject( idx ) ) );
            }

            return languages.toArray( new Language[languages.size()] );
        }
		catch( Exception e )
		{
			Log.e("Language", e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		
		return new Language[0];
	}

	//Method to access private members

	public String getCode()
	{
		return this.code;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public Boolean getIsNative()
	{
		return this.isNative;
	}
	
	public String getNativeDescription()
	{
		return this.nativeDescription;
	}
	
    @Override
	public String toString()
	{
		return "Language [Code=" + code + ", Description=" + description + ", NativeDescription=" + nativeDescription + ", Native=" + isNative + "]";
	}
}
