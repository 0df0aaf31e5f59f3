/*
 * Builds a tree of content sections from nested JSON. fromJson parses one node and recurses into
 * its children, adding each kept node to the list the caller passes and also returning it. It
 * returns null when a node is dropped, and a parent collects its kept children through that list.
 * Each resulting node holds children, text content, or neither in the case of a header.
 */
package com.sytalin.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentNode {

    // Heading id of the node
    private String key;
    // Can be displayed as a section header
    private String title;
    // Recursive structure of nested content, if present, content is null
    private ContentNode[] children;
    // If present, children are null - one or the other
    private String content;

    ContentNode(String key, String title, ContentNode[] children, String content) {
        this.key = key;
        this.title = title;
        this.children = children;
        this.content = content;
    }

    static ContentNode fromJson(JSONObject json, ArrayList<ContentNode> ret) throws Exception {
        try {
            String cnKey = json.getString("headingid");

            String cnTitle = json.getString("title");
            if (cnTitle.equals("_")) cnTitle = ""; // "_" stands for an empty title

            ContentNode ch = null;

            String payloadType = json.getString("payloadtype");

            // Only "text/html" and "header" payloads produce nodes; any other type returns null
            // without touching ret.
            if (payloadType.equals("text/html")) {
                if (json.has("children")) { // parent node
                    JSONArray children = json.getJSONArray("children");
                    ArrayList<ContentNode> al = new ArrayList<>();

                    // A parent whose children are all dropped is dropped too. For example, two
                    // children where one has empty basictext give a parent with one child, while
                    // two empty children give null.
                    Boolean hasChildren = false;
                    for (int i = 0; i < children.length(); ++i)
                        if (fromJson((JSONObject) children.get(i), al) != null)
                            hasChildren = true;

                    // Only create node if it has children,
                    // and return it here
                    if (hasChildren) {
                        ContentNode[] chArr = al.toArray(new ContentNode[al.size()]);
                        ch = new ContentNode(cnKey, cnTitle, chArr, null);
                    } else
                        return ch; // null
                } else { // Content-only node
                    if (!json.has("data"))
                        return ch; // null

                    // Skip nodes without basictext
                    JSONObject data = json.getJSONObject("data");
                    if (!data.has("basictext"))
                        return ch; // null

                    String basicText = data.getString("basictext");
                    // Empty text and the literal string "null" both count as no content.
                    if (basicText.length() <= 0 || basicText.equals("null"))
                        return ch;

                    ch = new ContentNode(cnKey, cnTitle, null, basicText);
                }
                // Adding to ret is what hands a node from a recursive call into its parent's list;
                // the return value only signals whether anything was kept.
                ret.add(ch);
            } else if (payloadType.equals("header")) { // Node with title only
                ch = new ContentNode(cnKey, cnTitle, null, null);
                ret.add(ch);
            }
            return ch;
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("ContentNode", e.getMessage() + "\n" + Log.getStackTraceString(e));
            // JSON errors, such as a missing headingid, title or payloadtype, are logged and
            // rethrown, which aborts parsing of the whole subtree and of every parent above it.
            throw new Exception(e.getMessage(), e.getCause());
        }
    }

    public ContentNode[] getChildrenContentNodes() {
        return children;
    }

    public String getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        String sChildren = "";
        if (children != null)
            for (ContentNode cn : children)
                sChildren += (cn.toString() + " ");
        return "ContentNode [Key=" + key + ", Title=" + title + ", Nodes=" + sChildren + ", Content=" + content + "]";
    }
}
