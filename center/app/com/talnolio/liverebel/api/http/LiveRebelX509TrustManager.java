/*
 * Trust manager that takes its client checks and accepted issuers from the platform's default
 * trust manager, built over a given keystore. Server checks instead verify that the first
 * certificate's signed bytes carry a SHA-1 RSA signature from the pinned command center key. The
 * delegated calls need the keystore constructor, since that constructor sets standardTrustManager.
 */
package com.talnolio.liverebel.api.http;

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

import play.Logger;

public class LiveRebelX509TrustManager implements X509TrustManager
{
  private X509TrustManager standardTrustManager = null;

  public LiveRebelX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(keystore);
    TrustManager[] trustmanagers = factory.getTrustManagers();
    if (trustmanagers.length == 0)
    {
      throw new NoSuchAlgorithmException("no trust manager found");
    }
    // Takes the first manager from the factory and casts it to X509TrustManager.
    standardTrustManager = (X509TrustManager)trustmanagers[0];
  }

  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    try
    {
      standardTrustManager.checkClientTrusted(certificates, authType);
    }
    catch (CertificateException e)
    {
      Logger.info("Client is not trusted! e = " + e, e);
      throw e;
    }
  }

  /**
   * Checks only certificates[0] against the pinned key and does not consult authType. Any failure,
   * including the CertificateException for a bad signature, is logged and rethrown wrapped in a
   * RuntimeException.
   */
  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    try
    {

      RSAKeyParameters pubKey = null;

      try
      {
        pubKey = LiveRebelCommandCenterPublicKey.getPublicKey();
      }
      catch(IOException e)
      {
        throw new RuntimeException("Unable to create LR public key", e);
      }

        // The server certificate must be signed with the pinned command center key
        if (pubKey != null)
        {
          RSADigestSigner sig = new RSADigestSigner(new SHA1Digest());
          sig.init(false, pubKey);
          // getTBSCertificate gives the DER bytes the issuer signed and getSignature gives the raw
          // signature over them, so this repeats the certificate's own signature check with the
          // pinned key.
          byte[] sigBytes = certificates[0].getTBSCertificate();

          sig.update(sigBytes, 0, sigBytes.length);

          boolean valid = sig.verifySignature(certificates[0].getSignature());

          if(!valid)
          {
            throw new CertificateException(("ZT invalid certificate"));    
          }

        }
    }
    catch (Throwable e)
    {
      Logger.info("Client is not trusted! e = " + e, e);
      throw new RuntimeException(e);
    }
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return standardTrustManager.getAcceptedIssuers();
  }

  /**
   * Leaves standardTrustManager null; of the checks, only checkServerTrusted works without the
   * keystore constructor.
   */
  public LiveRebelX509TrustManager()
  {
  }
}
