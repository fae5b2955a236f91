/*
 * Writes a received message into the log, prefixed with its source and level.
 */
package controllers;

import play.Logger;
import play.mvc.With;

@With(Secure.class)
public class RemoteLog extends BaseController {

	public static void log(String source, String level, String message) {
		// The level is only part of the text, so every message is logged at info.
		Logger.info("[" + source + "-" + level + "] " + message);
	}

}
