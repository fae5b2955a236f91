/*
 * Two Play actions that render their default templates. requestDebug first walks the request's
 * args map, building one line per key and value in a buffer.
 */
package controllers;

import java.util.Iterator;
import java.util.Map;

import play.mvc.Controller;

public class Tmp extends Controller {

    public static void index() {
        render();
    }

    public static void requestDebug() {
        StringBuffer resp = new StringBuffer();
        Iterator<Map.Entry<String, Object>> i = request.args.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> entry = i.next();
            resp.append(entry.getKey() + " " + entry.getValue() + "\n<br/>");
        }

        render();
    }

}
