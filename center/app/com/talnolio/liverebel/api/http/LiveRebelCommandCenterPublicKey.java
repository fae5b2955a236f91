/*
 * Supplies the pinned RSA public key as Bouncy Castle low-level parameters, parsing the embedded
 * X.509 bytes again on each call; the cast assumes the bytes hold an RSA key.
 */
package com.talnolio.liverebel.api.http;

import java.io.IOException;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class LiveRebelCommandCenterPublicKey
{
	private static final byte[] PUB_KEY_BYTES = new byte[] { /* X.509-encoded RSA public key bytes */ };

	public static final RSAKeyParameters getPublicKey( ) throws IOException
	{
		return (RSAKeyParameters) PublicKeyFactory.createKey(PUB_KEY_BYTES);
	}
}
