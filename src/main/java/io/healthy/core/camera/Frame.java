package io.healthy.core.camera;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.CalibratorPoint;
import unnamed.CameraSettings;

/**
 * Camera frame holding its capture settings, size, validity and optional file info. Image bytes,
 * points, calibrator points and sensor data are transient. Of these, writeObject writes back only
 * the sensor data, as a string.
 */
public class Frame implements Serializable {
    /**
     * Must stay fixed so that frames serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 5648861374784631184L;
    /** Camera settings for this frame */
    private CameraSettings mCameraSettings;
    /** When the frame was created */
    private double mTimestamp;
    /** Algorithm ID of this frame */
    private Integer mAlgoId;
    /** Width of this Frame */
    private int mWidth;
    /** Height of this Frame */
    private int mHeight;
    /** Raw image data */
    private transient byte[] mData;
    /** Points for the frame */
    private transient float[] mPoints;
    /** Calibrator points */
    private final transient List<CalibratorPoint> mCalibratorPoints;
    /** A flag to indicate whether the current Frame is valid or not */
    private boolean mIsValid;
    /** Image elapsed time */
    private int mElapsedTime;
    /** Sensor data snapshot */
    private transient JSONObject mSensorData;

    /**
        Stores the frame file name if applicable.
     */
    private String mFileName;
    /**
        Stores the frame file path if applicable.
     */
    private String mFilePath;
    /**
        Stores the size of the frame file if applicable.
     */
    private long mFileSize;

    /**
     * toJsonObject and fromJson share these keys, so renaming one breaks reading JSON written
     * before the change.
     */
    private static final String ELAPSED_TIME_KEY = "elapsedTime";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String ALGO_ID_KEY = "algoId";
    private static final String IS_VALID_KEY = "isValid";
    private static final String CAMERA_SETTINGS_KEY = "cameraSettings";
    private static final String SENSOR_DATA_KEY = "sensorData";
    private static final String FILE_NAME_KEY = "fileName";
    private static final String FILE_PATH_KEY = "filePath";
    private static final String FILE_SIZE_KEY = "fileSize";

    /**
     * Copy constructor
     * @param frame Frame to be copied
     */
    public Frame(Frame frame) {
        // Settings, data and points are copied into new objects. Sensor data and the calibrator
        // point elements stay shared with the source. The source must have non-null data and
        // points, but releaseData() or deserialization can leave them null.
        mCameraSettings = new CameraSettings(frame.mCameraSettings);
        mTimestamp = frame.mTimestamp;
        mAlgoId = frame.mAlgoId;
        mWidth = frame.mWidth;
        mHeight = frame.mHeight;
        mElapsedTime = frame.mElapsedTime;
        mIsValid = frame.mIsValid;
        mSensorData = frame.mSensorData;

        if (mData == null) {
            mData = new byte[frame.mData.length];
        }
        System.arraycopy(frame.mData, 0, mData, 0, frame.mData.length);

        if (mPoints == null) {
            mPoints = new float[frame.mPoints.length];
        }
        System.arraycopy(frame.mPoints, 0, mPoints, 0, frame.mPoints.length);

        // New list, but it holds the same CalibratorPoint objects as the source.
        mCalibratorPoints = new ArrayList<>(frame.mCalibratorPoints);

        mFileName = frame.mFileName;
        mFilePath = frame.mFilePath;
        mFileSize = frame.mFileSize;
    }

    /**
     * Constructor using pre-recorded options / settings
     * @param cameraSettings Camera settings for this frame
     * @param algoId Frame's algorithm ID
     */
    public Frame(CameraSettings cameraSettings, Integer algoId, int width, int height, int elapsedTime, String fileName) {
        // Assign the internal frame options
        mCameraSettings = cameraSettings;
        // Settings are kept by reference, unlike in init(). Data, timestamp and sensor data are
        // left unset; the points get the same 8 floats as the default constructor's.
        mAlgoId = algoId;
        mWidth = width;
        mHeight = height;
        mElapsedTime = elapsedTime;
        mFileName = fileName;
        mPoints = new float[4 * 2];
        mCalibratorPoints = new ArrayList<>();
    }

    public Frame() {
        // Fixed at 4 * 2 = 8 floats. init() zeroes this array in place, so its length never
        // changes after this.
        mPoints = new float[4 * 2];
        mCalibratorPoints =
                new ArrayList<>(4);
    }

    /**
     * Creates a Frame object from the specified JSON
     * @param json JSON object
     * @return Created Frame
     */
    public static Frame fromJson(JSONObject json) {
        // Required keys are cameraSettings, timestamp, width, height, elapsedTime and isValid. The
        // first missing key stops reading and the error is logged. A partly filled Frame is still
        // returned, never null, and fields read after that key keep their defaults.
        Frame frame = new Frame();
        try {
            frame.mCameraSettings = CameraSettings.fromJson(json.getJSONObject(CAMERA_SETTINGS_KEY));
            frame.mTimestamp = json.getDouble(TIMESTAMP_KEY);
            // Optional. An absent key gives null, which matches toJsonObject dropping a null ID.
            frame.mAlgoId = json.has(ALGO_ID_KEY) ? json.getInt(ALGO_ID_KEY) : null;
            frame.mWidth = json.getInt(WIDTH_KEY);
            frame.mHeight = json.getInt(HEIGHT_KEY);
            frame.mElapsedTime = json.getInt(ELAPSED_TIME_KEY);
            frame.mIsValid = json.getBoolean(IS_VALID_KEY);
            // Optional, since toJsonObject drops null sensor data.
            frame.mSensorData = json.optJSONObject(SENSOR_DATA_KEY);
            // Absent file keys give a null name and path and a size of 0.
            frame.mFileName = json.optString(FILE_NAME_KEY, null);
            frame.mFilePath = json.optString(FILE_PATH_KEY, null);
            frame.mFileSize = json.optLong(FILE_SIZE_KEY);
        } catch (JSONException e) {
            AppLog.error("Error reading Frame from JSON format", null, e);
        }
        return frame;
    }

    /**
     * Restores the default fields first, then the sensor data from the string written after them.
     * The order must match writeObject. Data, points and the calibrator list are not rebuilt and
     * stay null.
     */
    private void readObject(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException, JSONException {
        inputStream.defaultReadObject();
        mSensorData = new JSONObject((String)inputStream.readObject());
    }

    /**
     * JSONObject is not Serializable, so sensor data is written as its string form after the
     * default fields. Sensor data must be non-null here.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.defaultWriteObject();
        outputStream.writeObject(mSensorData.toString());
    }

    /**
     * Getter for frame's algorithm ID
     * @return Frame's algorithm ID
     */
    public Integer getAlgoId() {
        return this.mAlgoId;
    }

    /**
     * Getter for the calibrator points
     * @return Calibrator points
     */
    public List<CalibratorPoint> getCalibratorPoints() {
        // Returns the live list. Changes made through it show in this frame, and init() clears it.
        return this.mCalibratorPoints;
    }

    /**
     * Getter for frame's camera settings
     * @return Current camera settings
     */
    public CameraSettings getCameraSettings() {
        return this.mCameraSettings;
    }

    /**
     * Getter for image data
     * @return image data array
     */
    public byte[] getData() {
        // Returns the internal array, not a copy. It is null after releaseData() and after
        // deserialization.
        return this.mData;
    }

    /**
     * Getter for image elapsed time
     * @return Image elapsed time
     */
    public int getElapsedTime() {
        return this.mElapsedTime;
    }

    /**
     * Getter for frame filename
     * @return Frame's image name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Getter for frame filepath
     * @return Frame's filepath
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Getter for frame file size
     * @return Frame's file size
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Getter for image height
     * @return image height
     */
    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Getter for the Frame's points
     * @return Frame's points
     */
    public float[] getPoints() {
        // Returns the internal array, which init() zeroes.
        return mPoints;
    }

    /**
     * Getter for the sensor data snapshot
     * @return JSON data with sensors readings
     */
    public JSONObject getSensorData() {
        return mSensorData;
    }

    /**
     * Getter for frame's timestamp
     * @return frame's timestamp
     */
    public double getTimestamp() {
        return this.mTimestamp;
    }

    /**
     * Getter for image width
     * @return image width
     */
    public int getWidth() {
        return this.mWidth;
    }

    public void init(byte[] data, CameraSettings cameraSettings, JSONObject sensorData, boolean isValid) {
        // Uses an elapsed time of 0, which both request JSON builders leave out.
        init(data, cameraSettings, sensorData, 0, isValid);
    }

    /**
     * Check frame validation
     * @return True if frame is valid, otherwise false
     */
    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Frees up the Frame's internal data
     */
    public void releaseData() {
        // Drops only the image bytes. Settings, points and file info remain.
        mData = null;
    }

    /**
     * Sets the algorithm ID for this Frame
     * @param algoId algorithm ID
     */
    public void setAlgoId(int algoId) {
        mAlgoId = algoId;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
        // The name is the text after the last separator, e.g. "/a/b/img.jpg" gives "img.jpg". With
        // no separator, lastIndexOf returns -1 and the whole path is kept. filePath must be
        // non-null.
        mFileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);

        long fileSize = 0;
        try {
            // File.length() returns 0 for a missing file. The catch handles other failures, such
            // as a security refusal, and the size then stays 0.
            fileSize = new File(filePath).length();
        } catch (Exception e) {
            AppLog.error("Cannot read file length", null, e);
        }
        mFileSize = fileSize;
    }

    /**
     * Frame info in json format to be passed to algorithms
     * @return Info in json format
     */
    public JSONObject toAlgoInputJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key that is put with null, so a null ID or file name leaves out
            // scannerFrameId or fileName.
            json.put("scannerFrameId", mAlgoId);
            json.put("fileName", mFileName);
            json.put("picwidth", mWidth);
            json.put("picheight", mHeight);
            json.put("shotSettings", mCameraSettings.toShotSettingsJson());
            // An elapsed time of zero or less is left out.
            if (mElapsedTime > 0) {
                json.put(ELAPSED_TIME_KEY, mElapsedTime);
            }
        } catch (JSONException e) {
            AppLog.error("Error creating frame json", null, e);
        }
        return json;
    }

    /**
     * Converts this Frame to its JSON representation
     * @return JSON containing info about this Frame
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(CAMERA_SETTINGS_KEY, mCameraSettings.toJson());
            json.put(TIMESTAMP_KEY, mTimestamp);
            // A null ID removes this key, and fromJson then reads it back as null through has().
            json.put(ALGO_ID_KEY, mAlgoId);
            json.put(WIDTH_KEY, mWidth);
            json.put(HEIGHT_KEY, mHeight);
            json.put(ELAPSED_TIME_KEY, mElapsedTime);
            json.put(IS_VALID_KEY, mIsValid);
            json.put(SENSOR_DATA_KEY, mSensorData);
            json.put(FILE_NAME_KEY, mFileName);
            json.put(FILE_PATH_KEY, mFilePath);
            json.put(FILE_SIZE_KEY, mFileSize);
        } catch (JSONException e) {
            AppLog.error("Error converting Frame to JSON format", null, e);
        }
        return json;
    }

    /**
     * Request body for one frame. picDate is the timestamp in seconds. The key names differ from
     * those used by toJsonObject.
     */
    public JSONObject toNetworkRequestJson(boolean belongsToExam) {
        JSONObject json = new JSONObject();
        try {
            json.put("scannerFrameId", mAlgoId);
            json.put("fileName", mFileName);
            json.put("picwidth", mWidth);
            json.put("picheight", mHeight);
            json.put("fileSize", mFileSize);
            json.put("picDate", mTimestamp);
            json.put(SENSOR_DATA_KEY, mSensorData);
            json.put("shotSettings", mCameraSettings.toShotSettingsJson());
            json.put("belongsToExam", belongsToExam);
            if (mElapsedTime > 0) {
                json.put(ELAPSED_TIME_KEY, mElapsedTime);
            }
        } catch (JSONException e) {
            AppLog.error("Error creating frame json", null, e);
        }
        return json;
    }

    /**
     * Initializes this frame using the specified data
     * @param data Byte array containing the image
     * @param cameraSettings Camera settings used to capture the image with
     * @param elapsedTime The image elapsed time
     */
    public void init(byte[] data, CameraSettings cameraSettings, JSONObject sensorData, int elapsedTime, boolean isValid) {
        // Keeps the caller's array itself, not a copy. The settings are copied, so later changes
        // by the caller do not reach this frame. Width and height come from that copy, not from
        // the data. The timestamp is in seconds with a millisecond fraction, e.g. 1234567 ms gives
        // 1234.567. Points and calibrator points are reset, so a reused frame carries none over
        // from its previous capture.
        mData = data;
        // Store the settings used to capture
        mCameraSettings = new CameraSettings(cameraSettings);
        mWidth = mCameraSettings.width;
        mHeight = mCameraSettings.height;
        mElapsedTime = elapsedTime;
        mIsValid = isValid;
        mSensorData = sensorData;
        // Get the current time in seconds
        mTimestamp = ((double)System.currentTimeMillis() / 1000);
        // Reset our points
        Arrays.fill(mPoints, 0);
        // Reset our calibrator points
        mCalibratorPoints.clear();
    }
}
