package app.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.lifecycle.w0;

import app.bridge.Tier;
import app.bridge.VpnDetail;

import app.vpn.m_2;

import f2.c0_2;
import f2.q_2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import la.i0_2;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import w4.h0_2;

public class DeviceCompat implements a6.a_2, ea.l_2, q_2, k5.c_2, r4.a_2, h0_2, t5.b_2 {
  public static DeviceCompat instance;
  public static volatile DeviceCompat sharedInstance;

  /** 机型分档:整机内存 + 系统判定的 lowRamDevice + 系统版本,结果缓存在 Tier.cached */
  public static VpnDetail detectTier(Context context) {
    Tier mid = Tier.mid;
    Tier low = Tier.low;
    Objects.requireNonNull(context);
    VpnDetail cached = Tier.cached;
    if (cached != null) {
      return cached;
    }
    int sdkInt = Build.VERSION.SDK_INT;
    VpnDetail detail;
    // Every branch of this labeled block assigns detail, so the code after it always has a result
    // to cache.
    decide: {
      long totalMb;
      boolean lowRam;
      try {
        ActivityManager manager = (ActivityManager) context.getSystemService("activity");
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Converts bytes to whole megabytes, rounding down; for example 3221225472 bytes gives
        // 3072 MB, which is no longer below the 3 GB bound.
        totalMb = info.totalMem / 1048576L;
        lowRam = manager.isLowRamDevice();
      } catch (Throwable e) {
        Log.e(
            "DogVpn",
            "\u8bfb\u4e0d\u5230\u672c\u673a\u5185\u5b58\u4fe1\u606f,\u6309\u4e2d\u7aef\u6863\u5904\u7406",
            e);
        detail =
            new VpnDetail(
                mid,
                -1L,
                false,
                sdkInt,
                "\u8bfb\u4e0d\u5230\u5185\u5b58\u4fe1\u606f,\u4fdd\u5b88\u53d6\u4e2d\u7aef");
        break decide;
      }
      if (lowRam) {
        detail =
            new VpnDetail(
                low,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u81ea\u5df1\u6807\u8bb0\u4e3a\u4f4e\u5185\u5b58\u8bbe\u5907");
      } else if (1L <= totalMb && totalMb < 3072L) {
        detail =
            new VpnDetail(low, totalMb, lowRam, sdkInt, "\u6574\u673a\u5185\u5b58\u4e0d\u8db3 3GB");
      } else if (sdkInt <= 27) {
        detail =
            new VpnDetail(
                low,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u4e3a Android 8.1 \u53ca\u4ee5\u4e0b,GPU \u57fa\u672c\u662f 2017 \u5e74\u524d\u90a3\u4e00\u4ee3");
      } else if (1L <= totalMb && totalMb < 6144L) {
        detail =
            new VpnDetail(mid, totalMb, lowRam, sdkInt, "\u6574\u673a\u5185\u5b58\u4e0d\u8db3 6GB");
      } else if (sdkInt <= 28) {
        detail =
            new VpnDetail(
                mid,
                totalMb,
                lowRam,
                sdkInt,
                "\u7cfb\u7edf\u4e3a Android 9 \u53ca\u4ee5\u4e0b,\u591a\u6570\u673a\u578b\u62ff\u4e0d\u5230 Vulkan");
      } else {
        detail =
            new VpnDetail(
                Tier.high,
                totalMb,
                lowRam,
                sdkInt,
                "\u5185\u5b58\u4e0e\u7cfb\u7edf\u7248\u672c\u90fd\u591f\u65b0");
      }
    }
    // The assignment is unsynchronized, so concurrent first calls may each compute a result; the
    // last one written wins.
    Tier.cached = detail;
    Log.i(
        "DogVpn",
        "\u673a\u578b\u5206\u6863="
            + detail.tier
            + "(\u5185\u5b58 "
            + detail.memoryMb
            + "MB / \u7cfb\u7edf\u5224\u5b9a\u4f4e\u5185\u5b58="
            + detail.lowRamDevice
            + " / API "
            + detail.sdkInt
            + ");\u4f9d\u636e:"
            + detail.reason);
    return detail;
  }

  public static void applyWebSettingsFlag(WebSettings settings, boolean enabled) {
    if (!y3.i.b.b()) {
      throw new UnsupportedOperationException(
          "This method is not supported by the current version of the framework and the current WebView APK");
    }
    w4.m_2 adapter;
    try {
      w4.m_2 converter = y3.j_2.a;
      adapter =
          new w4.m_2(
              (WebSettingsBoundaryInterface)
                  fd.a_2.c(
                      WebSettingsBoundaryInterface.class,
                      ((WebkitToCompatConverterBoundaryInterface) converter.a)
                          .convertSettings(settings)));
    } catch (ClassCastException e) {
      // A ClassCastException is tolerated only on API 30 with a WebSettingsWrapper; in that case
      // calls go to an adapter that does nothing. Any other mismatch is rethrown.
      if (Build.VERSION.SDK_INT != 30
          || !"android.webkit.WebSettingsWrapper"
              .equals(settings.getClass().getCanonicalName())) {
        throw e;
      }
      Log.e(
          "WebSettingsCompat",
          "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130 for more info.",
          e);
      adapter = new y3.f_2(null);
    }
    adapter.e(enabled);
  }

  public static final CertificateData findCertificate(
      PackageInfo info, CertificateData... certificates) {
    Signature[] signatures = info.signatures;
    if (signatures != null) {
      // Packages with several signers are rejected outright instead of being matched on their
      // first signature.
      if (signatures.length != 1) {
        Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
        return null;
      }
      // Only the first 25 bytes set the hash, but equality compares the full signature bytes.
      ByteCertificate certificate = new ByteCertificate(info.signatures[0].toByteArray());
      for (int index = 0; index < certificates.length; index++) {
        if (certificates[index].equals(certificate)) {
          return certificates[index];
        }
      }
    }
    return null;
  }

  public static final boolean hasKnownSignature(PackageInfo info) {
    if (info == null) {
      return false;
    }
    boolean allCertificates;
    // For these two package names, the full certificate list is allowed only when the app is
    // flagged as a system app; otherwise only the first entry is accepted.
    if ("com.android.vending".equals(info.packageName)
        || "com.google.android.gms".equals(info.packageName)) {
      // 0x81: system app or updated system app
      ApplicationInfo applicationInfo = info.applicationInfo;
      allCertificates = applicationInfo != null && (applicationInfo.flags & 0x81) != 0;
    } else {
      allCertificates = true;
    }
    return info.signatures != null
        && (allCertificates ? findCertificate(info, m_2.a) : findCertificate(info, m_2.a[0]))
            != null;
  }

  public int mapSdkLevel(int rawSdk) {
    // Only the value 7 maps to 6; every other input, including negatives, maps to 3.
    return rawSdk == 7 ? 6 : 3;
  }

  public Signature[] getSignatures(PackageManager manager, String packageName)
      throws PackageManager.NameNotFoundException {
    // Flag 64 is GET_SIGNATURES; without it, signatures would be null.
    return manager.getPackageInfo(packageName, 64).signatures;
  }

  @Override
  public void a(Object arguments) {}

  @Override
  public void u(ea.a_2 methodCall, da.k_2 result) {
    result.d(null);
  }

  @Override
  public Object get() {
    h6.g_2 executor = new h6.g_2(2);
    HashMap hashMap = new HashMap();
    Set emptySet = Collections.EMPTY_SET;
    if (emptySet != null) {
      // Backoff delay and maximum delay in milliseconds: 30 s and one day for DEFAULT, 1 s for
      // HIGHEST, and one day for both in VERY_LOW.
      x5.c_2 defaultPolicy = new x5.c_2(30000L, 86400000L, emptySet);
      hashMap.put(o5.d_2.DEFAULT, defaultPolicy);
      if (emptySet != null) {
        x5.c_2 highPolicy = new x5.c_2(1000L, 86400000L, emptySet);
        hashMap.put(o5.d_2.HIGHEST, highPolicy);
        if (emptySet != null) {
          x5.d_2[] idleFlags = {x5.d_2.DEVICE_IDLE};
          Set lowFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(idleFlags)));
          if (lowFlags != null) {
            // VERY_LOW also carries the DEVICE_IDLE flag, unlike the other two priorities.
            x5.c_2 lowPolicy = new x5.c_2(86400000L, 86400000L, lowFlags);
            hashMap.put(o5.d_2.VERY_LOW, lowPolicy);
            // All priority values must have a policy; if one is missing, the builder reports an
            // error and null is returned.
            if (hashMap.keySet().size() >= o5.d_2.values().length) {
              new HashMap();
              return new x5.b_2(executor, hashMap);
            }
            a3.e_2.p("Not all priorities have been configured");
          } else {
            i0_2.h("Null flags");
          }
        } else {
          i0_2.h("Null flags");
        }
      } else {
        i0_2.h("Null flags");
      }
    } else {
      i0_2.h("Null flags");
    }
    return null;
  }

  @Override
  public void d(c0_2 exoPlaybackException) {}

  @Override
  public File b(n4.f_2 cacheKey) {
    return null;
  }

  @Override
  public void c() {}

  @Override
  public void o(MediaExtractor extractor, Object arguments) throws IOException {
    // The arguments must be an AssetFileDescriptor; any other type throws ClassCastException. The
    // offset and length limit reading to that asset's slice of the file.
    AssetFileDescriptor descriptor = (AssetFileDescriptor) arguments;
    extractor.setDataSource(
        descriptor.getFileDescriptor(),
        descriptor.getStartOffset(),
        descriptor.getLength());
  }

  @Override
  public long f() {
    return SystemClock.elapsedRealtime();
  }

  @Override
  public void g(MediaMetadataRetriever mediaMetadataRetriever, Object headers) {
    AssetFileDescriptor descriptor = (AssetFileDescriptor) headers;
    mediaMetadataRetriever.setDataSource(
        descriptor.getFileDescriptor(),
        descriptor.getStartOffset(),
        descriptor.getLength());
  }

  @Override
  public void e(n4.f_2 cacheKey, w0 value) {}

  @Override
  public f2.h0_2 l(int width, int height) {
    return new f2.n_2();
  }

}
