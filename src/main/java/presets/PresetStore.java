/*
 * Reads the JSON resource /presets/presets.json once into a lazily built, process-wide instance
 * and answers lookups on it. getPresetName maps a probe, by its string form, through the "probes"
 * object, and getPresetParams returns the object stored under "params" for a given preset name.
 */
package presets;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Exam presets shipped with the app in presets/presets.json: for each probe (or "default") the
 * preset in use, and the parameters of each preset.
 */
public class PresetStore {
	private static PresetStore instance;
	private JSONObject data;

	public static synchronized PresetStore getInstance(Context context) {
		if (instance == null)
			instance = new PresetStore();
		return instance;
	}

	private PresetStore() {
		try (InputStream in = PresetStore.class.getResourceAsStream("/presets/presets.json")) {
			// The \\A delimiter makes the Scanner return the whole stream as one token; any
			// exception, including a missing resource, leaves an empty object, so later lookups
			// return empty results.
			data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			e.printStackTrace();
			data = new JSONObject();
		}
	}

	public String getPresetName(Object probe) {
		JSONObject probes = data.optJSONObject("probes");
		if (probes == null)
			return "";
		// optString returns "" for an absent key, so an unlisted probe gets "" when "probes" has
		// no "default" entry.
		return probes.optString(String.valueOf(probe), probes.optString("default"));
	}

	public JSONObject getPresetParams(Object probe, String name) {
		JSONObject params = data.optJSONObject("params");
		JSONObject preset = params == null ? null : params.optJSONObject(name);
		return preset == null ? new JSONObject() : preset;
	}
}
