/*
 * Gathers app, device and session facts: version strings, a user-agent line, request parameter
 * maps, battery, network and camera-permission state, and whether the short pre-scan flow applies.
 * The constructor stores the model, session preferences and order store, registers itself with the
 * order store's analytics, then wraps each derived value in a Kotlin lazy backed by an inner
 * builder class. Nothing is read from the package manager or model until a value is first used,
 * and it stays cached after that. The builders chain: the user agent and base parameters read the
 * short version and device UUID, and the language parameters copy the base parameters. The last
 * update time is cached in the session preferences instead of in memory.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import io.healthy.dip.R;
import io.healthy.dip.instruction.InstructionsActivity;
import io.healthy.urine.model.Model;
import io.healthy.urine.model.reducers.Actions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

public final class AppInfoProvider {
    public static final Companion Companion = new Companion(null);
    public final Context appContext;
    /**
     * Full version as versionName+versionCode; shortAppVersion holds versionName alone, and both
     * fall back to "0.0.0" if the package lookup fails.
     */
    public final Lazy<String> appVersion;
    public final Lazy<Map<String, String>> baseParams;
    public final Lazy<Map<String, String>> deviceParams;
    public final Lazy<Boolean> isTestEnvironment;
    public final Lazy<Map<String, String>> languageParams;
    public final Model model;
    public final OrderStore orderManager;
    public final SessionInfo preferences;
    public final Lazy<String> shortAppVersion;
    public final Lazy<String> userAgent;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    public AppInfoProvider(Context context, Model model, SessionInfo sessionInfo, OrderStore orderStore) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(sessionInfo, "preferences");
        Intrinsics.checkNotNullParameter(orderStore, "orderManager");
        this.model = model;
        this.preferences = sessionInfo;
        this.orderManager = orderStore;

        // orderStore initialization
        OrderStore store = this.orderManager;
        // Registers this instance with the store's analytics before appContext and the lazy fields
        // are assigned, so any read of them during that call sees null.
        Objects.requireNonNull(store);
        Intrinsics.checkNotNullParameter(this, "appUtils");
        store.getAnalytics().setAppUtils(this);

        // appContext initialization
        Context applicationContext = context.getApplicationContext();
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to an Activity.
        Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
        this.appContext = applicationContext;

        // appVersion lazy
        this.appVersion = LazyKt.lazy(new AppVersionLoader());

        // shortAppVersion lazy
        this.shortAppVersion = LazyKt.lazy(new ShortAppVersionLoader());

        // isTestEnvironment lazy
        this.isTestEnvironment = LazyKt.lazy(TestEnvironmentCheck.INSTANCE);

        // userAgent lazy
        this.userAgent = LazyKt.lazy(new UserAgentBuilder());

        // baseParams lazy
        this.baseParams = LazyKt.lazy(new BaseParamsBuilder());

        // deviceParams lazy
        this.deviceParams = LazyKt.lazy(new DeviceParamsBuilder());

        // languageParams lazy
        this.languageParams = LazyKt.lazy(new LanguageParamsBuilder());
    }

    /**
     * Reads the UUID from the current model state on each call, but the user agent and parameter
     * maps capture it once, so a later UUID change does not show up in them.
     */
    public static final String getDeviceUuid(AppInfoProvider appInfoProvider) {
        return appInfoProvider.model.getState().getClientState().getDeviceUuid();
    }

    public final int getBatteryLevelPercent() {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything, or null if there is none.
        Intent batteryStatus = this.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // -1 means unknown, either because no broadcast exists or because an extra is absent.
        if (level == -1 || scale == -1) {
            return -1;
        }
        // Float division, then truncation: level 57 of scale 100 gives 57, and level 2 of scale 3
        // gives 66 (66.67 truncated).
        return (int) ((((float) level) / ((float) scale)) * 100.0f);
    }

    public final long getLastUpdateTime() throws PackageManager.NameNotFoundException {
        // On the first call, stores the package's lastUpdateTime in the session preferences, with
        // -1 as the unset marker. This method never refreshes the stored value, and only that
        // first call can throw NameNotFoundException.
        if (this.preferences.getLong("LastUpdateTime", -1L) == -1) {
            this.preferences.putLong("LastUpdateTime", this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0).lastUpdateTime);
        }
        return this.preferences.getLong("LastUpdateTime", -1L);
    }

    public final String getShortAppVersion() {
        String value = this.shortAppVersion.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-shortAppVersion>(...)");
        return value;
    }

    public final boolean isShortFlowEligible() {
        // Missing camera permission rules out the short flow before any order data is read.
        if (isCameraPermissionMissing()) {
            return false;
        }
        long clientSuccessfulOrders = this.model.getState().getClientState().getSuccessCounter();
        // Needs at least the configured minimum of successful orders and a successful last order;
        // for example, a minimum of 3 needs a success counter of 3 or more.
        if (clientSuccessfulOrders >= ((long) this.model.getState().getPreScanFlowState().getShortFlowMinSuccessfulOrderNumber()) && this.orderManager.isLastSuccessful()) {
            OrderStore store = this.orderManager;
            Long lastSuccessfulOrderTime = store.getSuccessTimestamp();
            // A missing success timestamp counts as time 0, which makes the elapsed time so large
            // that the check below returns false.
            long sinceLastSuccess = System.currentTimeMillis() - (lastSuccessfulOrderTime == null ? 0L : lastSuccessfulOrderTime.longValue());
            // The configured day count is converted to milliseconds in long arithmetic: 30 days
            // gives 30 * 86,400,000 = 2,592,000,000 ms. The result is true only when the last
            // success is no older than that.
            return sinceLastSuccess <= ((long) store.getModel().getState().getPreScanFlowState().getShortFlowMinDaysSinceLastSuccessfulOrder()) * 1000 * 60 * 60 * 24;
        }
        return false;
    }

    public final boolean isNetworkConnected() {
        Object systemService = this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // The type check yields false instead of an exception when no ConnectivityManager is
        // returned.
        ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public final JSONObject loadRawJson(final String filename) {
        try {
            // Resolves the raw resource by name at runtime; an unknown name gives id 0, which
            // makes openRawResource throw Resources.NotFoundException.
            final int resId = this.appContext.getResources().getIdentifier(filename, "raw", this.appContext.getPackageName());
            InputStream inputStream = this.appContext.getResources().openRawResource(resId);
            Intrinsics.checkNotNullExpressionValue(inputStream, "appContext.resources.openRawResource(id)");
            Charset charset = Charsets.UTF_8;
            InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
            // InputStreamReader is never a BufferedReader, so this always wraps it in a buffer of
            // 8192 chars.
            BufferedReader reader = (Object) streamReader instanceof BufferedReader ? (BufferedReader) (Object) streamReader : new BufferedReader(streamReader, 8192);
            String text;
            try {
                // Reads the whole resource into memory as UTF-8 text.
                text = TextStreamsKt.readText(reader);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // Closes the reader while keeping the original failure, which then propagates.
                    CloseableKt.closeFinally(reader, th);
                }
            }
            // Closes on the normal path before parsing, so the stream is released even when the
            // JSON is malformed.
            CloseableKt.closeFinally(reader, null);
            // Malformed text raises JSONException, which reaches the caller unchecked through
            // rethrow.
            return new JSONObject(text);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void startInstructions(Activity callerActivity, boolean shouldSkipDemoVideos) {
        Intrinsics.checkNotNullParameter(callerActivity, "callerActivity");
        // Records and persists the demo-skip choice in the model before the instructions screen is
        // launched.
        this.model.dispatchAndSave(new Actions.StartWithDemoSkip(shouldSkipDemoVideos));
        Intent intent = new Intent(callerActivity, InstructionsActivity.class);
        callerActivity.startActivity(intent);
        // Sets the fade animations for this transition; the call has to come right after
        // startActivity to take effect.
        callerActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out_no_delay);
    }

    public final boolean isCameraPermissionMissing() {
        // Any result other than PERMISSION_GRANTED counts as missing.
        return ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    // Lets checked exceptions pass without a throws clause.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler asks for no throws clause. The method never
        // returns normally; its RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    /**
     * Computes the appVersion value the first time it is read.
     */
    private final class AppVersionLoader extends Lambda implements ValueProvider {
        AppVersionLoader() {
            super(0);
        }

        @Override
        public Object provide() {
            String version = "0.0.0";
            try {
                PackageInfo packageInfo = AppInfoProvider.this.appContext.getPackageManager().getPackageInfo(AppInfoProvider.this.appContext.getPackageName(), 0);
                // For example, versionName 2.4 and versionCode 57 give "2.4+57".
                version = packageInfo.versionName + "+" + packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // On lookup failure the error is logged and "0.0.0" is returned, so callers still
                // get a string.
                AppLog.error("Error getting app version and type", null, e);
            }
            return version;
        }
    }

    private final class ShortAppVersionLoader extends Lambda implements ValueProvider {
        ShortAppVersionLoader() {
            super(0);
        }

        @Override
        public Object provide() {
            // Same lookup as AppVersionLoader, but without the versionCode suffix.
            String versionName = "0.0.0";
            try {
                PackageInfo packageInfo = AppInfoProvider.this.appContext.getPackageManager().getPackageInfo(AppInfoProvider.this.appContext.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.error("Error getting app version and type", null, e);
            }
            return versionName;
        }
    }

    private final class UserAgentBuilder extends Lambda implements ValueProvider {
        UserAgentBuilder() {
            super(0);
        }

        @Override
        public Object provide() {
            // Semicolon-separated fields:
            // shortVersion;deviceUuid;android;osRelease;manufacturer;model;dip_e2e. Building it
            // also forces shortAppVersion to be computed.
            return AppInfoProvider.this.getShortAppVersion() + ";" + getDeviceUuid(AppInfoProvider.this) + ";android;" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";dip_e2e";
        }
    }

    private final class BaseParamsBuilder extends Lambda implements ValueProvider {
        BaseParamsBuilder() {
            super(0);
        }

        @Override
        public Object provide() {
            // Eight fixed keys, kept in this insertion order by Kotlin's mapOf. It uses the short
            // version, unlike deviceParams.
            return MapsKt.mapOf(new Pair[]{new Pair<>("product", "dip"), new Pair<>("deviceManufacturer", Build.MANUFACTURER), new Pair<>("deviceModel", Build.MODEL), new Pair<>("deviceOsType", "android"), new Pair<>("deviceOsVersion", Build.VERSION.RELEASE), new Pair<>("deviceId", getDeviceUuid(AppInfoProvider.this)), new Pair<>("appVariant", "dip_e2e"), new Pair<>("appVersion", AppInfoProvider.this.getShortAppVersion())});
        }
    }

    private final class DeviceParamsBuilder extends Lambda implements ValueProvider {
        DeviceParamsBuilder() {
            super(0);
        }

        @Override
        public Object provide() {
            // Uses the full versionName+versionCode string from appVersion, which forces that lazy
            // as well.
            return MapsKt.mapOf(new Pair[]{new Pair<>("deviceId", getDeviceUuid(AppInfoProvider.this)), new Pair<>("appVariant", "dip_e2e"), new Pair<>("appVersion", AppInfoProvider.this.appVersion.getValue())});
        }
    }

    private final class LanguageParamsBuilder extends Lambda implements ValueProvider {
        LanguageParamsBuilder() {
            super(0);
        }

        @Override
        public Object provide() {
            // A fresh mutable copy, so adding appLanguage leaves the cached baseParams map
            // unchanged.
            Map params = new LinkedHashMap();
            params.putAll(AppInfoProvider.this.baseParams.getValue());
            // The language comes from a string resource, so it follows the resource configuration
            // of appContext at first use and is then cached.
            String appLanguage = AppInfoProvider.this.appContext.getString(R.string.app_language_key);
            Intrinsics.checkNotNullExpressionValue(appLanguage, "appContext.getString(R.string.app_language_key)");
            params.put("appLanguage", appLanguage);
            return params;
        }
    }
}
