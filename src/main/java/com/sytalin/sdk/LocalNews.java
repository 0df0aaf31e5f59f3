/*
 * Holds one news item (title, lead paragraph, time and link) and builds LocalNews arrays from
 * JSON. parseNews maps one object's title, description, link and utcEpoch fields. parseNewsList
 * applies it to each element and returns an empty array if any element fails.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//LocalNews class

public class LocalNews
{
	private String title, leadParagraph;
	private URL link;
	private Date timestamp;
	
	//Do not allow instantiation outside the package
	LocalNews( String title, String leadParagraph, Date timestamp, URL link)
	{
		this.title = title;
		this.leadParagraph = leadParagraph;
		this.timestamp = timestamp;
		this.link = link;
	}
	
	//Private method to parse a JSON object into a LocalNews object
	private static LocalNews parseNews( JSONObject j) throws Exception
	{
		try
		{
            String title = j.getString( "title" );
            String leadParagraph = j.getString( "description" );
            String lnk = j.getString( "link" );
            // An empty link string is replaced by the bare scheme text before the URL is built. A
            // MalformedURLException is not handled by the two catches here, so it propagates to
            // parseNewsList, which then returns an empty array.
            URL link = ( lnk.length() > 0 ) ? new URL( lnk ) : new URL( "http://" );
            // utcEpoch is in seconds and Date takes milliseconds, hence the factor of 1000. For
            // example, utcEpoch 90 gives a Date 90000 ms after the epoch, and the product is
            // computed as a long because getLong returns a long.
            Date timestamp = new Date( 1000 * j.getLong( "utcEpoch" ) );
            return new LocalNews( title, leadParagraph, timestamp, link );
        }
		catch( JSONException e )
		{
            Log.e("LocalNews", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("LocalNews", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to parse a JSONArray into a LocalNews array
	static LocalNews[] parseNewsList( JSONArray ja ) throws Exception
	{
        try
		{
            ArrayList<LocalNews> news = new ArrayList<LocalNews>();
		
            for( int idx = 0; idx < ja.length(); idx++ )
            {
                news.add( parseNews( ja.getJSONObject( idx ) ) );
            }

            return news.toArray( new LocalNews[news.size()] );
		}
		catch( Exception e )
		{
			Log.e("LocalNews", e.getMessage() + "\n" + Log.getStackTraceString(e));
		}
		
		return new LocalNews[0];
	}

	//Method to access private members

	public String getLeadParagraph()
	{
		return this.leadParagraph;
	}
	
	public URL getLink()
	{
		return this.link;
	}
	
	public Date getTimestamp()
	{
		return this.timestamp;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
    @Override
	public String toString()
	{
		return "LocalNews [Title=" + title + ", LeadParagraph=" + leadParagraph + ", Timestamp=" + timestamp.toString() + ", Link=" + link + "]";
	}
}
