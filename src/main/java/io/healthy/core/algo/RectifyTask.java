/*
 * Runs one frame through the scan step of the algorithm on whatever thread executes it. It turns
 * the returned coordinate pairs into `CalibratorPoint`s using the owner's geometry fields and
 * appends them to the frame's own list. It then posts the result to the owner's handler. After the
 * scan it checks `owner.cancelled`; when that is set, no points are added and nothing is posted.
 */
package io.healthy.core.algo;

import android.os.SystemClock;

import io.healthy.core.camera.CameraConfig;
import io.healthy.core.camera.Frame;
import io.healthy.core.camera.ScannerOutput;

import java.util.Arrays;
import java.util.List;

import unnamed.AppLog;
import unnamed.CalibratorPoint;
import unnamed.RectifyResultDispatcher;

public class RectifyTask implements Runnable {
	public final AlgoRunner owner;
	public final Frame frame;
	public final CameraConfig cameraConfig;
	public final AlgoRunner.Callback callback;
	
	public RectifyTask(AlgoRunner owner, Frame frame, CameraConfig cameraConfig, AlgoRunner.Callback callback) {
		this.owner = owner;
		this.frame = frame;
		this.cameraConfig = cameraConfig;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		long start = SystemClock.elapsedRealtime();
		int algorithmType = AlgoSetup.algorithmType;
		boolean first = true;
		AlgoSetup.ScanResult result;
		// Types 0 and 1 produce a plain `ScanResult`; types 2 to 4 also fill a `ScannerOutput` and
		// yield an `ExtendedScanResult`.
		if (algorithmType == 0 || algorithmType == 1) {
			int status = AlgoBridge.legacyRunScan(frame, algorithmType);
			result = new AlgoSetup.ScanResult(status, frame.getPoints());
		} else {
			if (!(algorithmType == 2 || algorithmType == 3 || algorithmType == 4)) {
				throw new IllegalStateException("Unknown algorithm type: dip");
			}
			ScannerOutput output = new ScannerOutput();
			int status = AlgoBridge.runScan(frame, cameraConfig, output, algorithmType);
			float[] points = frame.getPoints();
			boolean wbFeatureNotSupported = cameraConfig.wbFeatureNotSupported;
			CameraConfig.WhiteBalance wb = cameraConfig.wb;
			// Gains and matrix are passed on only when the feature is supported and
			// `applyWbChanges` is set; otherwise they stay null.
			AlgoSetup.ExtendedScanResult.WbResult wbResult = wbFeatureNotSupported
				? new AlgoSetup.ExtendedScanResult.WbResult(true, false, null, null)
				: wb.applyWbChanges
					? new AlgoSetup.ExtendedScanResult.WbResult(wbFeatureNotSupported, wb.isLocked, wb.correctedGains, wb.correctionMatrix)
					: new AlgoSetup.ExtendedScanResult.WbResult(wbFeatureNotSupported, wb.isLocked, null, null);
			result = new AlgoSetup.ExtendedScanResult(output.currentFrameId, status, points,
				cameraConfig.framesToSkipOnChange, cameraConfig.exposure.changeValue, wbResult);
		}
		AppLog.debug("Rectify took " + (SystemClock.elapsedRealtime() - start) + " ms");
		
		if (owner.cancelled) {
			AppLog.debug("Rectify cancelled");
			return;
		}
		
		float[] resultPoints = result.getPoints();
		
		AppLog.debug("Rectify returned (" + result.getStatus() + "): " + Arrays.toString(resultPoints));
		
		// The frame's list is appended to in place, so points from the algorithm join whatever the
		// list already holds.
		List<CalibratorPoint> points = frame.getCalibratorPoints();
		int i = 0;
		// A trailing unpaired value is ignored. Pairs with a non-positive coordinate are skipped
		// but still clear `first`, so if the first pair is skipped no point is marked first.
		while (i + 1 < resultPoints.length) {
			if (resultPoints[i] > 0.0f && resultPoints[i + 1] > 0.0f) {
				// Each pair is swapped, scaled and offset; a 270° rotation flips both axes.
				float x = (int) (owner.imageWidth - resultPoints[i + 1] * owner.scale + owner.offset);
				float y = (int) (resultPoints[i] * owner.scale);
				
				if (owner.rotation == 270) {
					points.add(new CalibratorPoint(owner.imageWidth - x, owner.imageHeight - y, first));
				} else {
					points.add(new CalibratorPoint(x, y, first));
				}
			}
			i += 2;
			first = false;
		}
		
		if (result instanceof AlgoSetup.ExtendedScanResult) {
			// Only extended results carry a frame id, so legacy scans leave the frame's id
			// unchanged.
			frame.setAlgoId(((AlgoSetup.ExtendedScanResult) result).algoFrameId);
		}
		
		// Delivery goes through the owner's handler, so the callback is dispatched on that
		// handler's thread rather than the scanning thread.
		owner.handler.post(new RectifyResultDispatcher(callback, result));
	}
}
