/*
 * Holds the process-wide algorithm setup and the result types of a single scan. A static block
 * fixes `algorithmType`, which `AlgoRunner` and `RectifyTask` read to choose bridge calls.
 * `ensureConfig` copies the bundled Configuration.json into the app's files/config directory and
 * records both paths. `prepare` calls it before handing those paths, plus a device description, to
 * `AlgoBridge.prepareAlgorithm`. `configDirectory` must therefore be set through `prepare` before
 * `AlgoRunner.runAlgo` passes it on. `ScanResult` and `ExtendedScanResult` carry what
 * `RectifyTask` gets back from a scan.
 */
package io.healthy.core.algo;

import android.os.Build;

import io.healthy.core.camera.Frame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import unnamed.AppContextHolder;
import unnamed.AppLog;

/**
 * Global singleton that prepares and configures the algorithm.
 */
@SuppressWarnings("ALL")
public final class AlgoSetup {
	
	/**
	 * `prepare` uses this shared instance to call `ensureConfig`.
	 */
	public static final AlgoSetup instance = new AlgoSetup();
	
	/**
	 * In `RectifyTask`, 0 and 1 select the legacy scan call and 2 to 4 select the extended one.
	 */
	public static final int algorithmType;
	public static String configDirectory = "";
	public static String configFilePath = "";
	
	static {
		// The selector is a string literal, so this always takes the first case and assigns 0.
		switch ("dip") {
			case "dip":
				algorithmType = 0;
				break;
			case "acr":
				algorithmType = 1;
				break;
			case "uti":
				algorithmType = 2;
				break;
			case "acryd":
				algorithmType = 3;
				break;
			case "dipyd":
				algorithmType = 4;
				break;
			default:
				throw new IllegalStateException("Unknown algorithm type: dip");
		}
	}
	
	/**
	 * Writes the frame to its own file path through the bridge and returns the bridge's result,
	 * logging when it is false.
	 */
	public static final boolean saveImage(Frame frame) {
		String filePath = frame.getFilePath();
		boolean saveImage = AlgoBridge.saveImage(frame, filePath, algorithmType);
		if (!saveImage) {
			AppLog.error("saveImage failed");
		}
		return saveImage;
	}
	
	public static final void prepare(String tempFolder, String workingDirectory, String toneMappingMode) {
		// `trimIndent` removes the common leading indentation and the blank first and last lines.
		// The device model, OS release and `toneMappingMode` are inserted into the JSON text.
		String json = StringsKt.trimIndent("\n                { \n                    \"product\":\"dip\", \n                    \"colorboard_model\":\"A8_1\",\n                    \"stick\":\"ACON_10\",\n                    \"osType\": \"android\",\n                    \"model\" : \"" + Build.MODEL + "\",\n                    \"version\": \"" + Build.VERSION.RELEASE + "\",\n                    \"toneMappingMode\": \"" + toneMappingMode + "\"\n                }\n            ");
		try {
			// Config paths must be set before the bridge call. Any exception from either step is
			// logged and swallowed, so callers get no failure signal.
			instance.ensureConfig();
			AlgoBridge.prepareAlgorithm(workingDirectory, configDirectory, configFilePath, json, algorithmType, tempFolder);
		} catch (Exception e) {
			AppLog.error("Couldn't prepare the algorithm", null, e);
		}
	}
	
	/**
	 * Returns early only when `configDirectory` is already set and the directory still exists.
	 * Otherwise it creates the directory and copies the asset again, overwriting any existing
	 * Configuration.json. A failure to read the asset surfaces as IOException.
	 */
	public final void ensureConfig() throws IOException {
		File file = new File(AppContextHolder.getContext().getFilesDir(), "config");
		if (!(configDirectory.length() == 0)) {
			if (file.exists()) {
				return;
			}
		}
		file.mkdirs();
		String directoryPath = file.getAbsolutePath();
		configDirectory = directoryPath;
		AppLog.info("Created config directory: " + directoryPath);
		byte[] bytes;
		// try-with-resources closes the asset stream even when reading throws.
		try (InputStream stream = AppContextHolder.getContext().getAssets().open("Configuration/Configuration.json")) {
			bytes = ByteStreamsKt.readBytes(stream);
		}
		File configFile = new File(file, "Configuration.json");
		FilesKt.writeBytes(configFile, bytes);
		configFilePath = configFile.getAbsolutePath();
	}
	
	/**
	 * A scan status with the point coordinates that `RectifyTask` reads as consecutive x,y pairs.
	 */
	public static class ScanResult {
		/**
		 * The companion factory holds no members.
		 */
		public static final ScanResultFactory Companion = new ScanResultFactory(null);
		
		public final int status;
		public final float[] points;
		
		public ScanResult(int status, float[] points) {
			this.status = status;
			this.points = points;
		}
		
		public float[] getPoints() {
			return points;
		}
		
		public int getStatus() {
			return status;
		}
		
		public static final class ScanResultFactory {
			public ScanResultFactory(DefaultConstructorMarker marker) {
			}
		}
	}
	
	/**
	 * Adds to `ScanResult` the algorithm's frame id, a frame-skip count, an exposure change value
	 * and white-balance data. It redeclares `status` and `points`; the constructor gives both
	 * copies the same values, and the overridden getters return the subclass fields.
	 */
	public static final class ExtendedScanResult extends ScanResult {
		public static final ExtendedScanResultFactory Companion = new ExtendedScanResultFactory(null);
		
		public final int algoFrameId;
		public final int status;
		public final float[] points;
		public final int framesToSkip;
		public final float exposureVal;
		public final WbResult wbResult;
		
		public ExtendedScanResult(int algoFrameId, int status, float[] points, int framesToSkip, float exposureVal, WbResult wbResult) {
			super(status, points);
			this.algoFrameId = algoFrameId;
			this.status = status;
			this.points = points;
			this.framesToSkip = framesToSkip;
			this.exposureVal = exposureVal;
			this.wbResult = wbResult;
		}
		
		@Override
		public float[] getPoints() {
			return points;
		}
		
		@Override
		public int getStatus() {
			return status;
		}
		
		/**
		 * White-balance state taken from the camera config. `RectifyTask` leaves `gains` and
		 * `transformMatrix` null when the feature is unsupported or white-balance changes are not
		 * applied.
		 */
		public static final class WbResult {
			public final boolean featureNotSupported;
			public final boolean wbLocked;
			public final float[] gains;
			public final int[] transformMatrix;
			
			public WbResult(boolean featureNotSupported, boolean wbLocked, float[] gains, int[] transformMatrix) {
				this.featureNotSupported = featureNotSupported;
				this.wbLocked = wbLocked;
				this.gains = gains;
				this.transformMatrix = transformMatrix;
			}
			
			@Override
			public boolean equals(Object other) {
				if (this == other) return true;
				if (!(other instanceof WbResult)) return false;
				WbResult that = (WbResult) other;
				
				if (featureNotSupported != that.featureNotSupported) return false;
				if (wbLocked != that.wbLocked) return false;
				// `Intrinsics.areEqual` calls `equals`, which for arrays compares references. Two
				// results with equal but distinct arrays are therefore unequal, while `hashCode`
				// hashes the contents.
				if (!Intrinsics.areEqual(gains, that.gains)) return false;
				if (!Intrinsics.areEqual(transformMatrix, that.transformMatrix)) return false;
				
				return true;
			}
			
			@Override
			public int hashCode() {
				int result = featureNotSupported ? 1 : 0;
				result = 31 * result + (wbLocked ? 1 : 0);
				result = 31 * result + (gains == null ? 0 : Arrays.hashCode(gains));
				result = 31 * result + (transformMatrix == null ? 0 : Arrays.hashCode(transformMatrix));
				return result;
			}
			
			@Override
			public String toString() {
				return "WBResult(" +
					"featureNotSupported=" + featureNotSupported + ", " +
					"isWbLocked=" + wbLocked + ", " +
					"gains=" + Arrays.toString(gains) + ", " +
					"transformMatrix=" + Arrays.toString(transformMatrix) +
					")";
			}
		}
		
		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (!(other instanceof ExtendedScanResult)) return false;
			ExtendedScanResult that = (ExtendedScanResult) other;
			if (algoFrameId != that.algoFrameId) return false;
			if (status != that.status) return false;
			// As in `WbResult`, `points` is compared by array reference.
			if (!Intrinsics.areEqual(points, that.points)) return false;
			if (framesToSkip != that.framesToSkip) return false;
			// `Float.compare` treats NaN as equal to NaN and 0.0 as different from -0.0, which
			// matches `floatToIntBits` in `hashCode`.
			if (Float.compare(exposureVal, that.exposureVal) != 0) return false;
			if (!Intrinsics.areEqual(wbResult, that.wbResult)) return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = algoFrameId;
			result = 31 * result + status;
			// `Arrays.hashCode` returns 0 for a null array, so null points hash without error.
			result = 31 * result + Arrays.hashCode(points);
			result = 31 * result + framesToSkip;
			result = 31 * result + Float.floatToIntBits(exposureVal);
			result = 31 * result + (wbResult == null ? 0 : wbResult.hashCode());
			return result;
		}
		
		@Override
		public String toString() {
			return "ExtendedScanResult(" +
				"algoFrameId=" + algoFrameId + ", " +
				"status=" + status + ", " +
				"points=" + Arrays.toString(points) + ", " +
				"framesToSkip=" + framesToSkip + ", " +
				"exposureVal=" + exposureVal + ", " +
				"wbResult=" + wbResult +
				")";
		}
		
		public static final class ExtendedScanResultFactory {
			public ExtendedScanResultFactory(DefaultConstructorMarker marker) {
			}
		}
	}
}
