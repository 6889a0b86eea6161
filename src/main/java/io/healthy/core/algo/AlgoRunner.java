/*
 * Runs one captured session through the native algorithm and turns its output into session state.
 * `runAlgo` saves the session as AlgoInput JSON and passes its directory to
 * `AlgoBridge.runAlgorithm`. It then reads AlgoOutput and trace back from the same session folder,
 * frees frame data and optionally points frames at recording files. Finally it maps the output's
 * errors onto `session.errorCode`. The geometry fields, `cancelled` and `handler` are shared with
 * `RectifyTask`, which reads them while mapping and delivering scan results.
 */
package io.healthy.core.algo;

import android.os.Handler;
import android.os.SystemClock;

import io.healthy.core.camera.Frame;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.AlgoInputMapper;
import unnamed.AppLog;
import unnamed.JsonFileStore;
import unnamed.MainSession;

/**
 * Executes a batch of frames through the algorithm.
 * See runAlgo for details.
 */
public class AlgoRunner {
	/**
	 * Receives scan results; `RectifyTask` posts a `RectifyResultDispatcher` built from this
	 * callback and its result to `handler`.
	 */
	public interface Callback {
		void onRectifyResult(AlgoSetup.ScanResult result);
	}
	
	public final JsonFileStore settings;
	public final ExecutorService executor;
	public final Handler handler;
	
	/**
	 * `RectifyTask` uses `imageWidth`, `imageHeight`, `rotation`, `scale` and `offset` to map
	 * algorithm points into image coordinates.
	 */
	public int imageWidth;
	public int imageHeight;
	public int rotation;
	public float scale;
	public float offset;
	/**
	 * `RectifyTask` checks this after scanning; when true, it neither adds points nor posts a
	 * result.
	 */
	public boolean cancelled;
	
	public AlgoRunner(JsonFileStore settings) {
		this.settings = settings;
		this.executor = Executors.newSingleThreadExecutor();
		// The no-argument `Handler` binds to the constructing thread's `Looper`, so construction
		// must happen on a thread that has one.
		this.handler = new Handler();
	}
	
	public boolean runAlgo(MainSession session, boolean shouldWriteRecording, String recordingExtension, String sessionFolder) {
		try {
			JSONObject input = AlgoInputMapper.toAlgoInput(session);
			String inputPath = settings.saveJson(input, "", "AlgoInput", false, sessionFolder);
			
			// An empty path means the input was not saved; this returns false without touching
			// `errorCode`.
			if (inputPath.isEmpty()) return false;
			String inputDirectory = new File(inputPath).getParent();
			
			Frame[] frames = new Frame[session.frames.size()];
			session.frames.toArray(frames);
			
			long startTime = SystemClock.elapsedRealtime();
			// The bridge's return value is only logged; success is judged from the AlgoOutput file
			// the algorithm writes into the session folder.
			AppLog.debug("Algo returned ("
				+ AlgoBridge.runAlgorithm(session.examId, inputDirectory, AlgoSetup.configDirectory, frames, AlgoSetup.algorithmType)
				+ ") after " + (SystemClock.elapsedRealtime() - startTime) + " ms");
			
			// A missing or non-object output throws here or at the log line below, which leads to
			// the catch block and code 15.
			JSONObject outputJson = (JSONObject) settings.readJson("", "AlgoOutput", false, sessionFolder);
			
			AppLog.verbose("AlgoOutput read:\n" + outputJson.toString(2));
			
			session.traceJson = (JSONObject) settings.readJson("", "trace", false, sessionFolder);
			settings.compressFile(sessionFolder, "trace");
			
			session.algoOutput = outputJson;
			for (Frame frame : session.frames) {
				frame.releaseData();
				
				if (shouldWriteRecording) {
					String filePath = frame.getFilePath();
					// Everything after the last dot is replaced, e.g. "f1.jpg" with ".mp4" gives
					// "f1_rec.mp4". A path with no dot makes `substring` throw, which ends in the
					// catch block.
					String recordingPath = filePath.substring(0, filePath.lastIndexOf('.')) + "_rec".concat(recordingExtension);
					if (new File(recordingPath).exists()) {
						frame.setFilePath(recordingPath);
					}
				}
			}
			
			if (shouldWriteRecording) {
				// The list is rebuilt in frame order; frames with no recording file keep their
				// original path.
				session.recordings.clear();
				for (Frame frame : session.frames) {
					session.recordings.add(frame.getFilePath());
				}
			}
			
			String boundaryError = outputJson.optString("boundaryError");
			boolean hasBoundary = outputJson.has("additionalErrors");
			
			// Only the first entry of `additionalErrors` is checked.
			if (hasBoundary && outputJson.getJSONArray("additionalErrors").optString(0).equals("suspectedStickFaceDown")) {
				session.stickFaceDown = true;
			}
			
			// `optString` yields "" when the key is absent, so a non-empty `boundaryError` takes
			// precedence over the success flag.
			if (boundaryError != null && !boundaryError.isEmpty()) {
				AppLog.verbose("Algo encountered a boundary: " + boundaryError);
				
				switch (boundaryError) {
					case "missingOrBadStick":
						session.errorCode = 11;
						break;
					case "stickShadow":
						session.errorCode = 12;
						break;
					case "colorBoundaryNormalizer":
						session.errorCode = 9;
						break;
					case "colorBoundaryCondition":
						session.errorCode = 10;
						break;
					case "colorBoundaryThreshold":
						session.errorCode = 8;
						break;
					case "shadowBoundaryCondition":
						session.errorCode = 12;
						break;
					case "focusError":
						session.errorCode = 13;
						break;
					case "stickReflections":
						session.errorCode = 14;
						break;
					case "cannotValidateStick":
						session.errorCode = 11;
						break;
					case "cannotExtractStick":
						session.errorCode = 11;
						break;
					// Unrecognised boundary names get the same code as an unsuccessful run without
					// a boundary.
					default:
						session.errorCode = 15;
						break;
				}
			} else if (!outputJson.optBoolean("success")) {
				AppLog.verbose("Algo encountered an unknown error");
				session.errorCode = 15;
			}
			
			AppLog.info("Algo run finished");
			// `errorCode` is never reset here, so a nonzero code already on the session also makes
			// this false.
			return session.errorCode == 0;
		} catch (Exception e) {
			AppLog.error("Algo finished with an error", null, e);
			session.errorCode = 15;
			return false;
		}
	}
}
