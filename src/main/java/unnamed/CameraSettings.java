/*
 * Holds the capture parameters of a frame and converts them to and from JSON; fromJson and toJson
 * use the same keys, so settings survive a round trip.
 */
package unnamed;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings a frame was captured with: its size, the torch and the exposure.
 */
public class CameraSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	public int width;
	public int height;
	public boolean torch;
	/**
	 * Nullable: null means no exposure value, which toShotSettingsJson leaves out because
	 * org.json's put with a null value removes the key, and fromJson then reads the missing key
	 * back as null.
	 */
	public Float exposure;

	public CameraSettings(int width, int height, boolean torch, Float exposure) {
		this.width = width;
		this.height = height;
		this.torch = torch;
		this.exposure = exposure;
	}

	public CameraSettings(CameraSettings settings) {
		this(settings.width, settings.height, settings.torch, settings.exposure);
	}

	public static CameraSettings fromJson(JSONObject json) throws JSONException {
		return new CameraSettings(json.getInt("width"), json.getInt("height"), json.getBoolean("torch"),
			json.has("exposure") ? (float) json.getDouble("exposure") : null);
	}

	/**
	 * The shot settings the algorithm and the server read: torch mode and exposure.
	 */
	public JSONObject toShotSettingsJson() throws JSONException {
		return new JSONObject().put("torch", torch).put("exposure", exposure);
	}

	public JSONObject toJson() throws JSONException {
		return toShotSettingsJson().put("width", width).put("height", height);
	}
}
