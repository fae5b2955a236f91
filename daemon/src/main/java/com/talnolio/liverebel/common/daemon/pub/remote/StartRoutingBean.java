/*
 * Carries the arguments of a start-routing call: a list of source-to-target routes plus a new
 * agent URL. It is built either from Java values or from a parsed JSON map. It is serialised back
 * with writeJSONString using the same keys the map constructor reads, so the two must stay in
 * step. Equality covers both the route list, in order, and the URL.
 */
package com.talnolio.liverebel.common.daemon.pub.remote;

import com.talnolio.liverebel.common.daemon.pub.LrRoute;
import com.talnolio.liverebel.common.remote.base.AbstractJsonBean;
import com.talnolio.liverebel.common.remote.base.JsonUtils;
import com.talnolio.liverebel.util.net.InetSocketAddressUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * JavaBean + JSONAware class for startRouting() method arguments.
 */
public class StartRoutingBean extends AbstractJsonBean implements RemotePublicDaemonConstants {

   private final List routes;
   private final URI newPrivateAgentUrl;
   
   /**
    * Arrays.asList wraps the given array without copying it, so later writes to that array show
    * through getRoutesAsList.
    */
   public StartRoutingBean(LrRoute[] routes, URI newPrivateAgentUrl) {
      this(Arrays.asList(routes), newPrivateAgentUrl);
   }
   
   /**
    * Stores the caller's list as is; the bean and the caller then share one list.
    */
   public StartRoutingBean(List routes, URI newPrivateAgentUrl) {
      this.routes = routes;
      this.newPrivateAgentUrl = newPrivateAgentUrl;
   }
   
   /**
    * Expects "routes" to be a JSON array of objects, each with "source" and "target" objects
    * holding host, ip and port. A missing key or a wrong type surfaces as a NullPointerException
    * or ClassCastException.
    */
   public StartRoutingBean(Map map) throws URISyntaxException {
      final JSONArray routeArr = (JSONArray) map.get(PARAM_ROUTES);
      this.routes = new ArrayList(routeArr.size());
      for (final Iterator it = routeArr.iterator(); it.hasNext();) {
         JSONObject jsonRoute = (JSONObject) it.next();
         InetSocketAddress source = convertToAddress((JSONObject)jsonRoute.get(PARAM_SOURCE));
         InetSocketAddress target = convertToAddress((JSONObject)jsonRoute.get(PARAM_TARGET));
         this.routes.add(new LrRoute(source, target));
      }
      this.newPrivateAgentUrl = new URI((String)map.get(PARAM_NEW_PRIVATE_AGENT_URL));
   }
   
   /**
    * The port may arrive as any Number, since JSON parsers commonly produce Long, and is narrowed
    * to int before the address is built.
    */
   private static InetSocketAddress convertToAddress(JSONObject json) {
      final String host = (String) json.get(PARAM_HOST);
      final String ip = (String) json.get(PARAM_IP);
      final int port = ((Number) json.get(PARAM_PORT)).intValue();
      return InetSocketAddressUtil.convert(host, ip, port);
   }
   
   /**
    * Writes each route as an object with source first and target second, separates routes with
    * commas but puts none after the last, then appends the URL as a string field.
    */
   public void writeJSONString(Writer out) throws IOException {
      out.write("{");
      JsonUtils.writeJSONFieldNameWithDelim(out, PARAM_ROUTES);
      out.write("[");
      
      Iterator it = this.routes.iterator();
      while (it.hasNext()) {
         LrRoute route = (LrRoute) it.next();
         out.write("{");
            JsonUtils.writeJSONObject(out, PARAM_SOURCE, route.getSource(), true);
            JsonUtils.writeJSONObject(out, PARAM_TARGET, route.getTarget(), false);
         out.write("}");
         if (it.hasNext()) {
            out.write(",");
         }
      }
      out.write("]");
      out.write(",");
      out.write(JSONObject.toString(PARAM_NEW_PRIVATE_AGENT_URL, this.newPrivateAgentUrl.toString()));
      out.write("}");
   }

   /**
    * Copies the list into a new array sized to match, so changing the returned array does not
    * affect the bean.
    */
   public LrRoute[] getRoutes() {
      return (LrRoute[])routes.toArray(new LrRoute[routes.size()]);
   }
   
   public List getRoutesAsList() {
      return this.routes;
   }

   public URI getNewPrivateAgentUrl() {
      return newPrivateAgentUrl;
   }

   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((newPrivateAgentUrl == null) ? 0 : newPrivateAgentUrl.hashCode());
      result = prime * result + ((routes == null) ? 0 : routes.hashCode());
      return result;
   }

   /**
    * Route lists compare element by element in order, so the same routes in a different order are
    * not equal.
    */
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final StartRoutingBean other = (StartRoutingBean) obj;
      if (newPrivateAgentUrl == null) {
         if (other.newPrivateAgentUrl != null)
            return false;
      } else if (!newPrivateAgentUrl.equals(other.newPrivateAgentUrl))
         return false;
      if (routes == null) {
         if (other.routes != null)
            return false;
      } else if (!routes.equals(other.routes))
         return false;
      return true;
   }

}
