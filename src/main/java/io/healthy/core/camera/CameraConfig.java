/*
 * One CameraConfig is handed to every RectifyTask of a scan, so its public fields are plain state
 * shared across frames; wb and exposure start as empty objects rather than null.
 */
package io.healthy.core.camera;

/**
 * Live camera configuration handed to the scanner: the manual white balance and exposure the
 * camera applies, and how many frames to skip after a change.
 */
public class CameraConfig {
	public boolean wbFeatureNotSupported;
	public WhiteBalance wb = new WhiteBalance();
	public int framesToSkipOnChange;
	public Exposure exposure = new Exposure();

	public static class WhiteBalance {
		public boolean applyWbChanges;
		public boolean isLocked;
		public float[] correctedGains;
		public int[] correctionMatrix;
	}

	public static class Exposure {
		public float changeValue;
	}
}
