package com.talnolio.licensing;

import java.io.IOException;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class LiveRebelConsolePublicKey {

	// X.509-encoded RSA public key
	private static final byte[] PUB_KEY_BYTES = new byte[] {
        /* PUBLIC_KEY_BYTES */
     };

	/**
	 * Converts byte array back to RSAKeyParameters
	 */
    public static final RSAKeyParameters getPublicKey() throws IOException {
        return (RSAKeyParameters)PublicKeyFactory.createKey( PUB_KEY_BYTES);
    }

}
