package io.healthy.core.algo;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.healthy.core.camera.CameraConfig;
import io.healthy.core.camera.Frame;
import io.healthy.core.camera.ScannerOutput;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A STAND-IN FOR THE NATIVE ALGORITHM LIBRARY (JNI), which cannot be had here. It does plain image
 * work on the frames it is given, whose data is a camera preview: the luminance plane (NV21's Y
 * plane, width x height bytes) first, then NV21's colour (V and U for each 2x2 block) when given.
 * - A scan measures the frame: its mean brightness, the object that stands out from the
 *   background at the frame's border (its share of the frame, how much of its bounding box it
 *   fills, how sharp its edges are). The status is a FrameFeedback code (0 dark, 1 few, 2 far,
 *   3 bright, 4 blurry, 5 angle, 6 close, -1 fail) or FOUND, with the object's corners as points.
 * - Saving an image writes the luminance plane as a grey picture, PNG or JPEG by the file's name.
 * - The run measures each captured frame the same way, reads the colour board's QR code from them
 *   (ZXing), reads the stick on the board (the colour of each of its patches, from its top or left
 *   end, which is the stick type's patch order), and writes AlgoOutput.json and trace.json (with
 *   the patches' colours) into the session folder. It fails with a
 *   boundary named after what kept the frames from being read, when fewer frames than the
 *   configuration's minValidFrames show the board, or when no QR code can be read.
 */
public final class AlgoBridge {
	/** The status of a frame that shows the stick and the colour board (CameraViewModel.STICK_FOUND). */
	public static final int FOUND = 7;

	private static int frameId;

	private AlgoBridge() {
	}

	public static int legacyRunScan(Frame frame, int algorithmType) {
		Measure measure = measure(frame);
		float[] points = frame.getPoints();
		for (int i = 0; i < points.length && i < measure.points.length; i++) {
			points[i] = measure.points[i];
		}
		return measure.status;
	}

	public static int runScan(Frame frame, CameraConfig cameraConfig, ScannerOutput output, int algorithmType) {
		output.currentFrameId = ++frameId;
		return legacyRunScan(frame, algorithmType);
	}

	public static boolean saveImage(Frame frame, String filePath, int algorithmType) {
		byte[] data = frame.getData();
		int width = frame.getWidth();
		int height = frame.getHeight();
		if (data == null || filePath == null || data.length < width * height) return false;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, width, height, java.util.Arrays.copyOf(data, width * height));
		try {
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			return ImageIO.write(image, filePath.endsWith(".png") ? "png" : "jpg", file);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks that the configuration can be read; the run reads it again from its folder.
	 */
	public static boolean prepareAlgorithm(String workingDirectory, String configDirectory, String configFilePath,
			String deviceJson, int algorithmType, String tempFolder) {
		try {
			new JSONObject(deviceJson);
			readConfig(new File(configFilePath).getParent());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean runAlgorithm(String examId, String inputDirectory, String configDirectory, Frame[] frames, int algorithmType) {
		try {
			return run(examId, inputDirectory, configDirectory, frames, algorithmType);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean run(String examId, String inputDirectory, String configDirectory, Frame[] frames, int algorithmType) throws Exception {
		int minValidFrames = readConfig(configDirectory).optInt("minValidFrames", 1);
		int[] failures = new int[8];
		int validFrames = 0;
		String qr = null;
		JSONArray patches = new JSONArray();
		JSONArray traced = new JSONArray();
		for (Frame frame : frames) {
			Measure measure = measure(frame);
			if (measure.status == FOUND) {
				validFrames++;
				if (qr == null) qr = readQr(frame);
				if (patches.length() == 0) patches = readStick(frame, measure);
			} else {
				failures[measure.status + 1]++;
			}
			traced.put(new JSONObject()
				.put("fileName", frame.getFileName())
				.put("status", measure.status)
				.put("brightness", measure.brightness)
				.put("share", measure.share)
				.put("fill", measure.fill)
				.put("sharpness", measure.sharpness));
		}
		String boundary = null;
		if (validFrames < minValidFrames || validFrames == 0) {
			int worst = 0;
			for (int i = 1; i < failures.length; i++) if (failures[i] > failures[worst]) worst = i;
			boundary = boundaryOf(worst - 1);
		} else if (qr == null) {
			boundary = "colorBoundaryNormalizer";
		}
		// A value that is not there is left out.
		JSONObject output = new JSONObject()
			.put("success", boundary == null)
			.put("boundaryError", boundary)
			.put("lastSuccessfulBlock", validFrames == 0 ? null : qr == null ? "scan" : "qr")
			.put("validFrames", validFrames)
			.put("hasQr", qr != null)
			.put("qrCode", qr);
		JSONObject trace = new JSONObject()
			.put("examId", examId)
			.put("algorithmType", algorithmType)
			.put("frames", traced)
			.put("patches", patches)
			.put("output", output);
		Files.write(new File(inputDirectory, "AlgoOutput.json").toPath(), output.toString(2).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(inputDirectory, "trace.json").toPath(), trace.toString(2).getBytes(StandardCharsets.UTF_8));
		return boundary == null;
	}

	/** The boundary a run ends with when most of its frames had this status. */
	private static String boundaryOf(int status) {
		switch (status) {
			case 0:
			case 3:
				return "colorBoundaryCondition";
			case 2:
			case 6:
				return "colorBoundaryThreshold";
			case 4:
				return "focusError";
			case 5:
				return "cannotExtractStick";
			default:
				return "missingOrBadStick";
		}
	}

	private static JSONObject readConfig(String configDirectory) {
		try {
			File file = new File(configDirectory, "Configuration.json");
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static String readQr(Frame frame) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getData(), frame.getWidth(),
				frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The colours of the stick's patches as "#rrggbb", in order from the stick's top or left end;
	 * empty when the board shows no stick. The stick is the longest narrow shape on the board (the
	 * object the scan found) that differs from the board's colour; its patches are the runs along
	 * its middle line whose colour differs from the stick's own, each measured inside its edges.
	 */
	private static JSONArray readStick(Frame frame, Measure board) {
		int w = frame.getWidth();
		int[] rgb = colours(frame);
		int x0 = (int) board.points[0], y0 = (int) board.points[1], x1 = (int) board.points[4], y1 = (int) board.points[5];
		int boardColour = rgb[(y0 + 2) * w + x0 + 2];
		// The shapes are 4-connected pixels that differ from the board; each is kept as its box.
		boolean[] seen = new boolean[rgb.length];
		int[] stick = null;
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				if (seen[y * w + x] || difference(rgb[y * w + x], boardColour) <= 40) continue;
				int[] box = {x, y, x, y};
				seen[y * w + x] = true;
				queue.add(y * w + x);
				while (!queue.isEmpty()) {
					int at = queue.poll(), ax = at % w, ay = at / w;
					box[0] = Math.min(box[0], ax);
					box[1] = Math.min(box[1], ay);
					box[2] = Math.max(box[2], ax);
					box[3] = Math.max(box[3], ay);
					int[][] around = {{ax - 1, ay}, {ax + 1, ay}, {ax, ay - 1}, {ax, ay + 1}};
					for (int[] n : around) {
						int next = n[1] * w + n[0];
						if (n[0] < x0 || n[0] > x1 || n[1] < y0 || n[1] > y1 || seen[next]) continue;
						if (difference(rgb[next], boardColour) <= 40) continue;
						seen[next] = true;
						queue.add(next);
					}
				}
				int length = Math.max(box[2] - box[0], box[3] - box[1]) + 1;
				int width = Math.min(box[2] - box[0], box[3] - box[1]) + 1;
				if (length >= 3 * width && (stick == null || length > Math.max(stick[2] - stick[0], stick[3] - stick[1]) + 1)) stick = box;
			}
		}
		JSONArray patches = new JSONArray();
		if (stick == null) return patches;
		boolean vertical = stick[3] - stick[1] >= stick[2] - stick[0];
		// Along the stick (t) and across it (s); the middle line is s = middle.
		int start = vertical ? stick[1] : stick[0], end = vertical ? stick[3] : stick[2];
		int side = vertical ? stick[0] : stick[1], across = (vertical ? stick[2] : stick[3]) - side + 1, middle = side + across / 2;
		int own = rgb[vertical ? (start + 1) * w + middle : middle * w + start + 1];
		int run = -1;
		for (int t = start; t <= end + 1; t++) {
			boolean patch = t <= end && difference(rgb[vertical ? t * w + middle : middle * w + t], own) > 24;
			if (patch && run < 0) run = t;
			if (patch || run < 0) continue;
			// The patch's inside: two pixels in from its ends, the middle half across.
			long r = 0, g = 0, b = 0, n = 0;
			for (int u = run + 2; u <= t - 3; u++) {
				for (int v = middle - across / 4; v <= middle + across / 4; v++) {
					int c = rgb[vertical ? u * w + v : v * w + u];
					r += c >> 16 & 0xff;
					g += c >> 8 & 0xff;
					b += c & 0xff;
					n++;
				}
			}
			if (n > 0) patches.put(String.format("#%02x%02x%02x", r / n, g / n, b / n));
			run = -1;
		}
		return patches;
	}

	/** The frame's pixels as RGB, from the luminance and, where the frame has it, NV21's colour. */
	private static int[] colours(Frame frame) {
		byte[] data = frame.getData();
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] rgb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int luma = data[y * w + x] & 0xff;
				int at = w * h + y / 2 * w + (x & ~1);
				int v = at + 1 < data.length ? (data[at] & 0xff) - 128 : 0;
				int u = at + 1 < data.length ? (data[at + 1] & 0xff) - 128 : 0;
				int r = Math.round(luma + 1.402f * v);
				int g = Math.round(luma - 0.344f * u - 0.714f * v);
				int b = Math.round(luma + 1.772f * u);
				rgb[y * w + x] = clamp(r) << 16 | clamp(g) << 8 | clamp(b);
			}
		}
		return rgb;
	}

	private static int clamp(int channel) {
		return Math.max(0, Math.min(255, channel));
	}

	/** The largest difference of two colours in one channel. */
	private static int difference(int a, int b) {
		int most = 0;
		for (int shift = 0; shift <= 16; shift += 8) most = Math.max(most, Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)));
		return most;
	}

	private static final class Measure {
		int status;
		float[] points = new float[0];
		double brightness;
		double share;
		double fill;
		double sharpness;
	}

	private static Measure measure(Frame frame) {
		Measure m = new Measure();
		byte[] data = frame.getData();
		int w = frame.getWidth();
		int h = frame.getHeight();
		if (data == null || w < 8 || h < 8 || data.length < w * h) {
			m.status = -1;
			return m;
		}
		long sum = 0;
		for (int i = 0; i < w * h; i++) sum += data[i] & 0xff;
		m.brightness = (double) sum / (w * h);
		if (m.brightness < 40) {
			m.status = 0;
			return m;
		}
		if (m.brightness > 220) {
			m.status = 3;
			return m;
		}
		// The background is what the frame's border shows; the object is what differs from it.
		long border = 0;
		for (int x = 0; x < w; x++) border += (data[x] & 0xff) + (data[(h - 1) * w + x] & 0xff);
		for (int y = 0; y < h; y++) border += (data[y * w] & 0xff) + (data[y * w + w - 1] & 0xff);
		double background = (double) border / (2 * w + 2 * h);
		int count = 0;
		int minX = w, minY = h, maxX = -1, maxY = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (Math.abs((data[y * w + x] & 0xff) - background) > 40) {
					count++;
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (count < w * h / 50) {
			m.status = 1;
			return m;
		}
		double box = (double) (maxX - minX + 1) * (maxY - minY + 1);
		m.share = box / (w * h);
		m.fill = count / box;
		// The sharpness is the mean of each row's steepest step across the object.
		long steps = 0;
		for (int y = minY; y <= maxY; y++) {
			int steepest = 0;
			for (int x = Math.max(minX - 1, 0); x < Math.min(maxX + 1, w - 1); x++) {
				steepest = Math.max(steepest, Math.abs((data[y * w + x + 1] & 0xff) - (data[y * w + x] & 0xff)));
			}
			steps += steepest;
		}
		m.sharpness = (double) steps / (maxY - minY + 1);
		if (m.share < 0.15) {
			m.status = 2;
		} else if (m.share > 0.9) {
			m.status = 6;
		} else if (m.fill < 0.75) {
			m.status = 5;
		} else if (m.sharpness < 30) {
			m.status = 4;
		} else {
			m.status = FOUND;
			m.points = new float[]{minX, minY, maxX, minY, maxX, maxY, minX, maxY};
		}
		return m;
	}
}
