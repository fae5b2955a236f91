/*
 * Builds an RSA PublicKey from the embedded X.509 bytes through a KeyFactory tied to one Bouncy
 * Castle provider created when the class loads; the result is the kind of key
 * UserLicense.selfVerify takes.
 */
package com.talnolio.licensing;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import play.Logger;

/**
 * Public key for client license signing.
 */
public class LiveRebelPublicKey {

  /**
   * Public key for client license signing.
   */
  private static final byte[] PUB_KEY_BYTES = new byte[] 
                    { /* X.509-encoded RSA public key bytes */ };
  
  /**
   * Passed to KeyFactory.getInstance as an object, so it does not have to be registered with
   * java.security.Security.
   */
  private static BouncyCastleProvider bcp;
  
  static {
    bcp = new BouncyCastleProvider();
  }
  
  public static final PublicKey getPublicKey() {
    X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(PUB_KEY_BYTES);
    try {
      return KeyFactory.getInstance("RSA", bcp).generatePublic(pubSpec);
    } catch (NoSuchAlgorithmException e) {
      Logger.debug(e, "RSA algorithm doesn't exist? What?");
    } catch (InvalidKeySpecException e) {
      Logger.error(e, "Client License Public key seems to be corrupted!");
    }
    // Reached only after a KeyFactory exception was logged, so callers get null rather than an
    // exception and must check for it.
    return null;
  }
}
