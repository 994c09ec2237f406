/*
 * Binder-backed certificate record that serves its bytes and a hash to remote callers, and
 * compares instances first by hash, then by content. The constructor fixes the hash from a 25-byte
 * array. Subclasses supply the full bytes through getCertificateBytes, which both the transaction
 * handler and equals read.
 */
package app.vpn;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.common.zzb;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class CertificateData extends zzb implements IInterface {
  public final int certHash;

  /**
   * Rejects any array that is not exactly 25 bytes long, so certHash always comes from 25 bytes.
   */
  public CertificateData(byte[] certBytes) {
    super("com.google.android.gms.common.internal.ICertData");

    if (certBytes.length != 25) {
      throw new IllegalArgumentException();
    }

    certHash = Arrays.hashCode(certBytes);
  }

  /**
   * Derived classes must implement this method to return the byte array that represents this
   * object.
   */
  public abstract byte[] getCertificateBytes();

  @Override
  protected final boolean zza(int methodId, Parcel parcel, Parcel parcel2, int flags) {
    if (methodId != 1) {
      if (methodId != 2) return false;
      parcel2.writeNoException();
      parcel2.writeInt(certHash);
      return true;
    }

    byte[] certificateBytes = getCertificateBytes();
    IBinder byteWrapper = ObjectWrapper.wrap(certificateBytes).asBinder();
    parcel2.writeNoException();
    parcel2.writeStrongBinder(byteWrapper);
    return true;
  }

  @Override
  public final int hashCode() {
    return certHash;
  }

  @Override
  public final boolean equals(Object object) {
    if (object != null && object instanceof CertificateData) {
      try {
        // keeps the RemoteException handler compilable
        if (false) {
          throw (RemoteException) null;
        }
        CertificateData certificateData = (CertificateData) object;
        // Equal hashes still require a byte-for-byte match, so a hash collision never makes two
        // instances equal.
        if (certificateData.certHash == certHash) {
          byte[] otherBytes = certificateData.getCertificateBytes();
          byte[] accessorBytes = ObjectWrapper.unwrap(ObjectWrapper.wrap(otherBytes));
          return Arrays.equals(getCertificateBytes(), accessorBytes);
        }
      } catch (RemoteException e) {
        Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
      }
    }
    return false;
  }

  /**
   * Every Java platform must support ISO-8859-1, so the AssertionError branch is not expected to
   * run.
   */
  public static byte[] toIso88591Bytes(String contents) {
    try {
      return contents.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }
}
