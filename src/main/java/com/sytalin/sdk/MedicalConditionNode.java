/*
 * Builds a tree of medical-condition content from a JSON content card. parseNodes picks the
 * top-level tree entries whose headingid is med-conds and hands each one to parseNode. parseNode
 * recurses through children and appends every kept node to the list its caller passes in. Only
 * text/html and header entries become nodes: a text/html node is kept as a leaf with real text or
 * as a branch with at least one kept child, and a header has neither children nor content.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//MedicalConditionNode class

public class MedicalConditionNode
{
	/**
	 * Only leaves carry content, and only text/html branches carry children; the other fields stay
	 * null.
	 */
	private String key, title, content;
	private MedicalConditionNode[] children;
	
	//Do not allow instantiation outside the package
	MedicalConditionNode( String key, String title,
                          MedicalConditionNode[] children, String content )
	{
		this.key = key;
		this.title = title;
		this.children = children;
		this.content = content;
	}
	
	//Method to parse a JSON object into a MedicalCondition object
	//Note that only text/html payload types are parsed
	static MedicalConditionNode parseNode( JSONObject j, ArrayList<MedicalConditionNode> nodeList) throws Exception
	{
		try
		{
			String key = j.getString("headingid");
			String title = j.getString("title");
			
			if( title.equals("_") )
				title = "";
			
			MedicalConditionNode node;
			String payloadType = j.getString( "payloadtype" );

			if( payloadType.equals( "text/html" ) )
			{
				if( j.has("children") )
				{
					JSONArray ja = j.getJSONArray("children");
					ArrayList<MedicalConditionNode> children = new ArrayList<MedicalConditionNode>();

					// A header child also counts as meaningful, so a branch holding only headers
					// is kept.
					Boolean obtainedMeaningfulPayload = false;

					for( int idx = 0; idx < ja.length(); idx++ )
					{
						// The recursive call itself appends each kept child to the local list, and
						// its return value only signals whether anything was kept. An element that
						// is not a JSON object makes the cast throw ClassCastException, which the
						// catches here do not handle.
						MedicalConditionNode childNode = parseNode( (JSONObject)ja.get(idx), children );
						if( childNode != null )
							obtainedMeaningfulPayload = true;
					}

					// Returning here discards the whole subtree and adds nothing to the parent's
					// list.
					if( !obtainedMeaningfulPayload )
						return null;
					
					MedicalConditionNode[] childNodes = children.toArray( new MedicalConditionNode[children.size()] );
					node = new MedicalConditionNode( key, title, childNodes, null );
				}
				else
				{
					if( j.has("data") )
					{
						j = j.getJSONObject("data");
						
						if( !j.has( "basictext" ) )
							return null;

						String contentString = j.getString("basictext");
						
						// Empty text and the literal string null both count as no content, so the
						// leaf is dropped.
						if( contentString.length() > 0 && !contentString.equals("null") )
							node = new MedicalConditionNode( key, title, null, contentString );
						else
							return null;
					}
					else
						return null;
				}

                // Reached only by kept text/html nodes, because every early return above skips it.
                nodeList.add( node );
			}
			else if( payloadType.equals( "header" ) )
			{
				node = new MedicalConditionNode( key, title, null, null );
                nodeList.add( node );
			}
			else
				node = null;

			// Any other payload type returns null without being added to the list.
			return node;
		}
		catch( JSONException e )
		{
            Log.e("MedicalCondition", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("MedicalCondition", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to parse multiple JSON objects into MedicalCondition objects
	//Note that only the "Medical conditions" key is parsed
	static MedicalConditionNode[] parseNodes( JSONObject j) throws Exception
	{
		ArrayList<MedicalConditionNode> nodes = new ArrayList<MedicalConditionNode>();

		// A null card gives a null result, while a card that lacks generalcontentcard or tree
		// gives an empty array.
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
                        // Entries with other headings are skipped, but every entry still needs a
                        // headingid or getString throws.
                        if( headingID.equals( "med-conds" ) )
                            parseNode( nodeObj, nodes );
                    }
                }
            }

			return nodes.toArray( new MedicalConditionNode[nodes.size()] );
		}
		catch( JSONException e )
		{
            Log.e("MedicalCondition", e.getMessage() + "\n" + Log.getStackTraceString(e));
            throw new Exception( e.getMessage(), e.getCause() );
		}
        catch( IllegalArgumentException f )
        {
            Log.e("MedicalCondition", f.getMessage() + "\n" + Log.getStackTraceString(f));
            throw new Exception( f.getMessage(), f.getCause() );
        }
	}
	
	//Method to access private members

	public MedicalConditionNode[] getChildrenMedicalConditionNodes()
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
			for( MedicalConditionNode node : children )
			{
				nodes += node.toString() + " ";
			}
		}
		
		return "MedicalCondition [Key=" + key + ", Title=" + title + ", Nodes=" + nodes + ", Content=" + content + "]";
	}
}
