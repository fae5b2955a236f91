/*
 * Sends the Base64-decoded bytes of txt back as a binary download named fn. It needs no database
 * transaction.
 */
package controllers;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.Decoder;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.mvc.Controller;

@NoTransaction
public class Echo extends Controller {

	public static void echo(String fn, String txt) {
		Decoder d = new Base64();
		try {
			byte[] buf = (byte[]) d.decode(txt.getBytes("UTF-8"));
			ByteArrayInputStream is = new ByteArrayInputStream(buf);
			renderBinary(is, fn);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (DecoderException e) {
			Logger.error("Decoder exception while echoing file: " + fn);
		}
	}

}
