/*
 * Timestamped bag of named values; add rejects a repeated key with IllegalArgumentException and
 * returns this, so calls can be chained.
 */
package models.failover;

import java.util.HashMap;
import java.util.Map;

public class Heartbeat {
	
	public long time;
	public Map<String, Object> map;
	
	public Heartbeat(long time) {
		this.map = new HashMap<String, Object>();
		this.time = time;
	}

	public Heartbeat add(String s, Object o){
		if(this.map.containsKey(s)){
			throw new IllegalArgumentException("Overwriting property s = "+s);
		}else{
			this.map.put(s, o);
		}
		return this;
	}

	public Heartbeat() {
	}
	
}
