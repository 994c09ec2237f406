/*
 * Certificate whose hash covers only the first 25 bytes, while getCertificateBytes returns the
 * whole array.
 */
package app.vpn;

import java.util.Arrays;

public final class ByteCertificate extends CertificateData {

  public final byte[] certBytes;

  public ByteCertificate(byte[] certBytes) {
    super(Arrays.copyOfRange(certBytes, 0, 25));
    this.certBytes = certBytes;
  }

  @Override
  public final byte[] getCertificateBytes() {
    return certBytes;
  }
}
