/*
 * Wraps the raw JSON of a personal context, taking accountId from MobSI.UserData.accountId when a
 * top-level MobSI key exists, else null.
 */
package com.meltarix.portal.android.lib.pacs;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PersonalContext implements Serializable{
	private static final long serialVersionUID = 512831714642949882L;
	private final String json;
	public String accountId;

    public PersonalContext(String json_string) throws JSONException {
		json = json_string;
        // A MobSI lacking UserData or accountId makes the constructor throw JSONException.
        if(toJsonObject().has("MobSI"))
            accountId = toJsonObject().getJSONObject("MobSI").getJSONObject("UserData").getString("accountId");
        else
            accountId = null;
	}

	/**
	 * Reparses the stored text on each call; a non-object top level, such as an array, throws
	 * IllegalStateException.
	 */
	public JSONObject toJsonObject() throws JSONException {
		Object object = new JSONTokener(json).nextValue();
		if (object instanceof JSONObject) {
			return (JSONObject) object;
		} else {
			throw new IllegalStateException("Illegal Personal Context\n" + json);
		}
	}
}
