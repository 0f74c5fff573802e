/*
 * Parses the release-info JSON once, in the constructor, and keeps only the imageUrl string.
 */
package com.valvitra.firmware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A firmware release, read from the release-info JSON: {"imageUrl": "..."}.
 */
public class ReleaseInfo
{
    private final String imageUrl;

    public ReleaseInfo(String json) throws ReleaseInfoParseException
    {
        try
        {
            imageUrl = new JSONObject(json).getString("imageUrl");
        } catch(JSONException e)
        {
            // Malformed text or a missing imageUrl key ends up here, carrying the JSON error's
            // message, so no half-built ReleaseInfo exists.
            throw new ReleaseInfoParseException(e.getMessage());
        }
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * The text is not release info.
     */
    public static class ReleaseInfoParseException extends Exception
    {
        public ReleaseInfoParseException(String message)
        {
            super(message);
        }
    }
}
