/*
 * Groups device helpers: a performance tier derived from total memory, the system low-RAM flag and
 * the API level, plus a package signature lookup. It also has thin wrappers that pass an
 * AssetFileDescriptor's descriptor, offset and length to MediaExtractor or MediaMetadataRetriever.
 * detectTier is static, and its result is shared process-wide through Tier.current. The instance
 * methods keep no state of their own.
 */
package app.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;


import app.bridge.Tier;
import app.bridge.Detail;

import java.io.IOException;
import java.util.Objects;

public class DeviceCompat {
  public static DeviceCompat instance;
  public static volatile DeviceCompat sharedInstance;

  /** 机型分档:整机内存 + 系统判定的 lowRamDevice + 系统版本,结果缓存在 Tier.current */
  public static Detail detectTier(Context context) {
    Objects.requireNonNull(context);
    Detail cached = Tier.current;
    // While Tier.current is non-null, later calls return it, so memory is read only on the first
    // computation.
    if (cached != null) {
      return cached;
    }
    int sdkInt = Build.VERSION.SDK_INT;
    Detail detail;
    decide: {
      long totalMb;
      boolean lowRam;
      try {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Converts bytes to whole megabytes by integer division; 4294967296 bytes gives 4096 MB.
        totalMb = info.totalMem / 1048576L;
        lowRam = manager.isLowRamDevice();
      } catch (Throwable e) {
        Log.e(
            "DogVpn",
            "\u8bfb\u4e0d\u5230\u672c\u673a\u5185\u5b58\u4fe1\u606f,\u6309\u4e2d\u7aef\u6863\u5904\u7406",
            e);
        detail =
            new Detail(
                Tier.mid,
                -1L,
                false,
                sdkInt,
                "\u8bfb\u4e0d\u5230\u5185\u5b58\u4fe1\u606f,\u4fdd\u5b88\u53d6\u4e2d\u7aef");
        break decide;
      }
      // Rules are checked in order and the first match wins. The low-RAM flag, under 3072 MB, or
      // API 27 or lower give low. Under 6144 MB or API 28 give mid, and anything else gives high.
      // Example: 4096 MB on API 30 passes the first three tests and lands in mid.
      if (lowRam) {
        detail =
            new Detail(
                Tier.low,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u81ea\u5df1\u6807\u8bb0\u4e3a\u4f4e\u5185\u5b58\u8bbe\u5907");
      } else if (1L <= totalMb && totalMb < 3072L) {
        // A totalMb of 0 fails both memory ranges, so such a device is placed by API level alone.
        detail =
            new Detail(Tier.low, totalMb, lowRam, sdkInt, "\u6574\u673a\u5185\u5b58\u4e0d\u8db3 3GB");
      } else if (sdkInt <= 27) {
        detail =
            new Detail(
                Tier.low,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u4e3a Android 8.1 \u53ca\u4ee5\u4e0b,GPU \u57fa\u672c\u662f 2017 \u5e74\u524d\u90a3\u4e00\u4ee3");
      } else if (1L <= totalMb && totalMb < 6144L) {
        detail =
            new Detail(Tier.mid, totalMb, lowRam, sdkInt, "\u6574\u673a\u5185\u5b58\u4e0d\u8db3 6GB");
      } else if (sdkInt <= 28) {
        detail =
            new Detail(
                Tier.mid,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u4e3a Android 9 \u53ca\u4ee5\u4e0b,\u591a\u6570\u673a\u578b\u62ff\u4e0d\u5230 Vulkan");
      } else {
        detail =
            new Detail(
                Tier.high,
                totalMb,
                lowRam,
                sdkInt,
                "\u5185\u5b58\u4e0e\u7cfb\u7edf\u7248\u672c\u90fd\u591f\u65b0");
      }
    }
    Tier.current = detail;
    Log.i(
        "DogVpn",
        "\u673a\u578b\u5206\u6863="
            + detail.tier
            + "(\u5185\u5b58 "
            + detail.totalMb
            + "MB / \u7cfb\u7edf\u5224\u5b9a\u4f4e\u5185\u5b58="
            + detail.lowRam
            + " / API "
            + detail.sdk
            + ");\u4f9d\u636e:"
            + detail.reason);
    return detail;
  }

  public int mapSdkLevel(int rawSdk) {
    // Returns 6 only for an input of 7, and 3 for every other value.
    return rawSdk == 7 ? 6 : 3;
  }

  /**
   * Propagates NameNotFoundException from getPackageInfo when no package of that name is found.
   */
  public Signature[] getSignatures(PackageManager manager, String packageName)
      throws PackageManager.NameNotFoundException {
    // Without GET_SIGNATURES, signatures would be null.
    return manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
  }

  public void a(Object arguments) {}

  public void c() {}

  /**
   * arguments must be an AssetFileDescriptor, or the cast throws ClassCastException. The offset
   * and length limit reading to the asset's slice of a possibly shared file descriptor.
   */
  public void setDataSource(MediaExtractor extractor, Object arguments) throws IOException {
    AssetFileDescriptor descriptor = (AssetFileDescriptor) arguments;
    extractor.setDataSource(
        descriptor.getFileDescriptor(),
        descriptor.getStartOffset(),
        descriptor.getLength());
  }

  public long elapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Uses the same cast and the same slicing as the MediaExtractor overload, for metadata reads.
   */
  public void setDataSource(MediaMetadataRetriever retriever, Object arguments) {
    AssetFileDescriptor descriptor = (AssetFileDescriptor) arguments;
    retriever.setDataSource(
        descriptor.getFileDescriptor(),
        descriptor.getStartOffset(),
        descriptor.getLength());
  }
}
