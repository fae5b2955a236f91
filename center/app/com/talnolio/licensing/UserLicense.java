/*
 * Holds a license as two byte arrays: a Java-serialized Map of license data, and an RSA signature
 * over exactly those bytes. Loading deserializes a whole UserLicense from a file or a byte array,
 * then passes the caller's public key to selfVerify and throws SecurityException if the signature
 * fails. Saving writes the same serialized object form back out. getData decodes the map again on
 * each call, so it needs license to be set first.
 */
package com.talnolio.licensing;

import com.talnolio.LicenseFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLicense implements Serializable {
  
  private static final Logger logger = LoggerFactory.getLogger(UserLicense.class);  
  static final long serialVersionUID = 1L;
  
  /**
   * Digital sign of the license.
   */
  private byte[] signature;
  
  /**
   * The license data as a serialized map.
   */
  private byte[] license;

  private Map dataMap;

  public byte[] getSignature() {
    return signature;
  }
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }
  public byte[] getLicense() {
    return license;
  }
  public void setLicense(byte[] license) {
    this.license = license;
  }
  
  /**
   * Returns null when the bytes cannot be read as an object stream or name a class that cannot be
   * loaded, so callers must handle null.
   */
  public Map getData() {
    try {        
      ByteArrayInputStream bais = new ByteArrayInputStream(this.license);
      ObjectInputStream ois = new ObjectInputStream(bais);
      return (Map) ois.readObject();      
    } catch (IOException e) {
      logger.debug("License bytes not available", e);      
    } catch (ClassNotFoundException e) {
      logger.debug("License bytes are corrupted?", e);      
    }
    return null;    
  }
  
  /**
   * Checks signature against the license bytes using SHA-1 with RSA and a fresh Bouncy Castle
   * provider; any GeneralSecurityException, such as a key of the wrong type, is logged and counted
   * as a failed check.
   */
  public boolean selfVerify(PublicKey pubKey) {
    Signature sig;
    try {      
      BouncyCastleProvider bcp = new BouncyCastleProvider();
      sig = Signature.getInstance("SHA1withRSA", bcp);
      sig.initVerify(pubKey);
      sig.update(this.license);
      return sig.verify(this.signature);
    } catch (GeneralSecurityException e) {
      logger.debug("Something is wrong and the verification is indeterminate", e);
      return false;
    }    
  }
  
  /**
   * Serializes this object with both arrays into memory; an IOException is only logged, and
   * whatever bytes were written so far are returned, possibly an empty array.
   */
  public byte[] saveInstance() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {        
      ObjectOutputStream oos;
      oos = new ObjectOutputStream (baos);
      oos.writeObject (this);
      oos.close();
    } catch (IOException e) {
      logger.debug("Unable to return serialized UserLicense, what?");      
    }
    return baos.toByteArray();    
  }
  
  /**
   * Writes the same form as saveInstance() to a file; the stream is closed in finally, and write
   * errors reach the caller.
   */
  public void saveInstance(File dstFile) throws IOException {
    ObjectOutputStream oos = null;
    try {
      OutputStream out = new FileOutputStream(dstFile);
      oos = new ObjectOutputStream(out);
      oos.writeObject(this);
    } finally {
      IOUtils.closeQuietly(oos);
    }
  }
  
  /**
   * Reads, verifies, then returns the license. A failed signature throws the unchecked
   * SecurityException, which passes through the catch blocks, while I/O and unknown-class errors
   * become LicenseFileException.
   */
  public static UserLicense loadInstance(File srcLicenseFile, PublicKey pubKey) throws LicenseFileException {
    ObjectInputStream ois = null;
    try {
      InputStream in = new FileInputStream(srcLicenseFile);
      ois = new ObjectInputStream(in);
      
      UserLicense ul = (UserLicense)ois.readObject();
      boolean rtrn = ul.selfVerify(pubKey);
      if(!rtrn) {
        throw new SecurityException("Unable to load license. License verification failed.");
      }
      
      return ul;
    } catch (IOException e) {
      throw new LicenseFileException("Problem accessing license file", e);
    } catch (ClassNotFoundException e) {
      throw new LicenseFileException("Problem parsing license file", e);
    } finally {
      IOUtils.closeQuietly(ois);
    }
  }

  /**
   * Same steps as the file variant but reads from memory, for example from bytes produced by
   * saveInstance().
   */
  public static UserLicense loadInstance(byte[] licenseBytes, PublicKey pubKey) throws LicenseFileException {
    try {      
      ByteArrayInputStream bais = new ByteArrayInputStream(licenseBytes);
      ObjectInputStream ois = new ObjectInputStream(bais);

      UserLicense ul = (UserLicense)ois.readObject();
      boolean rtrn = ul.selfVerify(pubKey);
      if(!rtrn) {
        throw new SecurityException("Unable to load license. License verification failed.");
      }

      return ul;
    } catch (IOException e) {
      throw new LicenseFileException("Problem accessing license file", e);
    } catch (ClassNotFoundException e) {
      throw new LicenseFileException("Problem parsing license file", e);
    }
  }
  
}
