/*
 * A Play result that logs the message at error level and answers with HTTP 409, a plain-text
 * content type looked up from a .txt file name, and the message as UTF-8 bytes.
 */
package models.util;

import play.Logger;
import play.exceptions.UnexpectedException;
import play.libs.MimeTypes;
import play.mvc.Http;
import play.mvc.results.Result;

/**
 * Renders a 409 Conflict response with the message as plain text.
 */
public class Conflict extends Result{

	public Conflict(String message){
		super(message);
	}

	@Override
	public void apply(Http.Request request, Http.Response response) {
		Logger.error("%s: %s", this.getClass().getSimpleName(), this.getMessage());
		response.status = Integer.valueOf(409);
		response.contentType = MimeTypes.getContentType("xx.txt");
		try {
			response.out.write(this.getMessage().getBytes("UTF-8"));
		} catch (Exception e) {
			// Write failures are wrapped in Play's UnexpectedException and rethrown.
			throw new UnexpectedException(e);
		}
		
	}

}
