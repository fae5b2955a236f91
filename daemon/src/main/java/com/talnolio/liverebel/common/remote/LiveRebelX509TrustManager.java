/*
 * Accepts or rejects TLS server certificate chains by checking that the first certificate's signed
 * bytes carry an RSA signature, with a SHA-1 digest, under the console public key. Client checks
 * and the accepted-issuer list go to the platform's default X509 trust manager, which is built
 * from the given keystore. When the public key cannot be obtained, server checks fall back to that
 * default manager as well.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.licensing.LiveRebelConsolePublicKey;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveRebelX509TrustManager implements X509TrustManager {

  private static final Logger log = LoggerFactory.getLogger(LiveRebelX509TrustManager.class);
  private X509TrustManager standardTrustManager = null;

  public LiveRebelX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(keystore);
    TrustManager[] trustmanagers = factory.getTrustManagers();
    // An empty array is reported as NoSuchAlgorithmException, so construction fails instead of
    // leaving a null delegate. Only the first manager is kept.
    if (trustmanagers.length == 0) {
      throw new NoSuchAlgorithmException("no trust manager found");
    }

    standardTrustManager = (X509TrustManager) trustmanagers[0];
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
   */
  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    standardTrustManager.checkClientTrusted(certificates, authType);
  }

  /**
   * Checks that the server certificate is signed with the LiveRebel console public key.
   * If the public key cannot be loaded, the certificate is checked by the standard trust manager instead.
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
   */
  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    RSAKeyParameters pubKey = null;
    try {
      // Any failure while loading the key is logged and swallowed. pubKey then stays null, which
      // selects the standard check below.
      pubKey = LiveRebelConsolePublicKey.getPublicKey();
    } catch (Exception e) {
      log.error("Failed to get public key:", e);
    }
    if (pubKey != null) {
      RSADigestSigner sig = new RSADigestSigner(new SHA1Digest());
      sig.init(false, pubKey);
      // Only the leaf certificate at index 0 is examined. Its TBS bytes, the part that gets
      // signed, are fed to the verifier and then compared with that certificate's own signature
      // value.
      byte[] sigBytes = certificates[0].getTBSCertificate();
      sig.update(sigBytes, 0, sigBytes.length);
      boolean valid = sig.verifySignature(certificates[0].getSignature());
      if (!valid) {
        // A bad signature raises a CertificateException with no message, and this ends the
        // handshake.
        throw new CertificateException();
      }
    } else {
      standardTrustManager.checkServerTrusted(certificates, authType);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return standardTrustManager.getAcceptedIssuers();
  }
}
