/*
 * Adds a package-installed check to RootBeer's own checks and holds fixed package and path lists.
 * @JvmField and @JvmStatic expose those lists to Java as static members.
 */
package unnamed

import android.content.Context
import com.scottyab.rootbeer.RootBeer

/**
 * Root checks on top of RootBeer: installed packages and binaries.
 */
class RootDetector(private val context: Context) : RootBeer(context) {
    /**
     * getPackageInfo throws for a package that is not installed, so runCatching turns each lookup
     * into a yes or no, and an empty list gives false.
     */
    fun detectAnyPackage(packages: ArrayList<String>) =
        packages.any { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }
}

/**
 * Package names, binary folders and system paths the root checks look at.
 */
object RootPaths {
    @JvmField
    val KNOWN_PACKAGES = arrayOf(
        "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk",
    )

    @JvmField
    val EXTRA_PACKAGES = arrayOf(
        "com.koushikdutta.rommanager", "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch",
        "com.ramdroid.appquarantine", "com.devadvance.rootcloak", "de.robv.android.xposed.installer",
    )

    @JvmField
    val NOT_WRITABLE_PATHS = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    /**
     * Unlike the fields, this builds a new array on each call, so a caller may change it.
     */
    @JvmStatic
    fun binaryDirs() = arrayOf("/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
        "/system/bin/", "/system/bin/.ext/", "/system/sd/xbin/", "/system/xbin/", "/cache/", "/data/")
}
