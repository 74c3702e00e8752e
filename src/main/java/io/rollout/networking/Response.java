/*
 * Holds one HTTP reply: the status code, the header map, the raw body bytes and an isRoxyMode
 * flag. The body is decoded only when asked for. getString decodes the bytes as UTF-8 on every
 * call, and getJSONObject and getJSONArray parse that string. A body that is not the matching JSON
 * shape makes those two throw JSONException.
 */
package io.rollout.networking;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to hold Response parts
 * - Status Code
 * - Headers
 * - Data
 *
 */
public class Response implements Serializable {

	private static final long serialVersionUID = -4621413553969908145L;

	/**
	 * Every body decode uses UTF-8; headers are never consulted for a charset.
	 */
	private static final Charset CHARSET = Charset.forName("UTF-8");

	private int statusCode;
	private Map<String, List<String>> headers;
	private byte[] data;
    private boolean isRoxyMode;

    public Response(final int statusCode, final Map<String, List<String>> headers, final byte[] data) {
        // The three-argument form always records isRoxyMode as false.
        this(statusCode, headers, data, false);
    }

	public Response(final int statusCode, final Map<String, List<String>> headers, final byte[] data, boolean isRoxyMode) {
        this.data = data;
		this.headers = headers;
		this.statusCode = statusCode;
        this.isRoxyMode = isRoxyMode;
	}


    public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}


    public byte[] getData() {
		return data;
	}

	public String getString() {
		return new String(getData(), CHARSET);
	}

	public JSONObject getJSONObject() throws JSONException{
		return new JSONObject(getString());
	}

	public JSONArray getJSONArray() throws JSONException{
		return new JSONArray(getString());
	}

    public boolean isRoxyMode() {
        return isRoxyMode;
    }

    @Override
	public boolean equals(final Object obj){
		// Equality compares only the body bytes, so two responses with different status codes or
		// headers but identical data are equal.
		if(!(obj instanceof Response))
			return false;
		else
			return Arrays.equals(getData(), ((Response) obj).getData());
	}
}
