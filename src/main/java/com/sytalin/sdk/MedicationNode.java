/*
 * Builds a tree of medication content from a JSON content card, following the same rules as
 * MedicalConditionNode. parseNodes keeps only top-level tree entries whose headingid is
 * medications and passes each one to parseNode. parseNode recurses through children and appends
 * each kept node to its caller's list. A text/html node survives as a leaf with real basictext or
 * as a branch with a surviving child, a header is kept bare, and other payload types are dropped.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//MedicationNode class

public class MedicationNode
{
	/**
	 * content is set only on leaves, and children only on text/html branches; both are null on
	 * headers.
	 */
	private String key, title, content;
	private MedicationNode[] children;
	
	//Do not allow instantiation outside the package
	MedicationNode( String key, String title, MedicationNode[] children, String content )
	{
		this.key = key;
		this.title = title;
		this.children = children;
		this.content = content;
	}
	
	//Method to parse a JSON object into a Medication object
	//Note that only text/html payload types are parsed
	static MedicationNode parseNode( JSONObject j, ArrayList<MedicationNode> nodeList) throws Exception
	{
		try
		{
			String key = j.getString("headingid");
			String title = j.getString("title");
			
			if( title.equals("_") )
				title = "";
			
			MedicationNode node;
			String payloadType = j.getString( "payloadtype" );

			if( payloadType.equals( "text/html" ) )
			{
				if( j.has("children") )
				{
					JSONArray ja = j.getJSONArray("children");
					ArrayList<MedicationNode> children = new ArrayList<MedicationNode>();

					// Becomes true for any kept child, headers included, so a branch of only
					// headers survives.
					Boolean obtainedMeaningfulPayload = false;

					for( int idx = 0; idx < ja.length(); idx++ )
					{
						// Kept children are appended to the local list inside the recursive call,
						// and the return value only flags success. An element that is not a JSON
						// object makes the cast throw ClassCastException, which passes through
						// uncaught.
						MedicationNode childNode = parseNode( (JSONObject)ja.get(idx), children );
						if( childNode != null )
							obtainedMeaningfulPayload = true;
					}

					// No kept child: the node and its subtree are dropped and nothing is added to
					// the parent's list.
					if( !obtainedMeaningfulPayload )
						return null;
					
					MedicationNode[] childNodes = children.toArray( new MedicationNode[children.size()] );
					node = new MedicationNode( key, title, childNodes, null );
				}
				else
				{
					if( j.has("data") )
					{
						j = j.getJSONObject("data");
						
						if( !j.has( "basictext" ) )
							return null;

						String contentString = j.getString("basictext");
						
						// Empty text and the literal string null both count as missing, so the
						// leaf is dropped.
						if( contentString.length() > 0 && !contentString.equals("null") )
							node = new MedicationNode( key, title, null, contentString );
						else
							return null;
					}
					else
						return null;
				}

                // Only kept text/html nodes reach here; every early return above skips the append.
                nodeList.add( node );
			}
			else if( payloadType.equals( "header" ) )
			{
				node = new MedicationNode( key, title, null, null );
                nodeList.add( node );
			}
			else
				node = null;

			// Payload types other than text/html and header give null and add nothing.
			return node;
		}
		catch( JSONException e )
		{
            Log.e("MedicationNode", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("MedicationNode", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to parse multiple JSON objects into Medication objects
	//Note that only the "Medications" key is parsed
	static MedicationNode[] parseNodes( JSONObject j) throws Exception
	{
		ArrayList<MedicationNode> nodes = new ArrayList<MedicationNode>();

		// A null card gives null, whereas a card without generalcontentcard or tree gives an empty
		// array.
		if( j == null )
			return null;
		
		try
		{
            if( j.has( "generalcontentcard" ) )
            {
                j = j.getJSONObject( "generalcontentcard" );

                if( j.has( "tree" ) )
                {
                    JSONArray ja = j.getJSONArray( "tree" );

                    for( int idx = 0; idx < ja.length(); idx++ )
                    {
                        JSONObject nodeObj = (JSONObject) ja.get( idx );
                        String headingID = nodeObj.getString( "headingid" );
                        // Other headings are ignored, but every entry still needs a headingid or
                        // getString throws.
                        if( headingID.equals( "medications" ) )
                            parseNode( nodeObj, nodes );
                    }
                }
            }

			return nodes.toArray( new MedicationNode[nodes.size()] );
		}
		catch( JSONException e )
		{
            Log.e("MedicationNode", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("MedicationNode", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to access private members

	public MedicationNode[] getChildrenMedicationNodes()
	{
		return this.children;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
    @Override
	public String toString()
	{
		String nodes = "";

		if( children != null )
		{
			for( MedicationNode node : children )
			{
				nodes += node.toString() + " ";
			}
		}
		
		return "MedicationNode [Key=" + key + ", Title=" + title + ", Nodes=" + nodes + ", Content=" + content + "]";
	}
}
