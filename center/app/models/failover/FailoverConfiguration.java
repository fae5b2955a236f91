/*
 * Persists one side of a failover pairing: the partner's host, port and token, plus whether pushes
 * are accepted and whether the primary is down. Rows are told apart by iAmSecondaryServer. The
 * static helpers fetch the first row with that flag false or true, and read primaryIsDown from the
 * true one. primaryIsDown() and primaryIsUp() change the flags and persist them at once.
 */
package models.failover;

import javax.persistence.Entity;

import play.data.validation.Required;
import play.db.jpa.Model;

@Entity
public class FailoverConfiguration extends Model {
	
	@Required
	public boolean iAmSecondaryServer;
	
	@Required
	public String token;
	
	@Required
	public String partnerHost;
	
	@Required
	public int partnerPort = 9001;
	
	public boolean primaryIsDown;
	
	public boolean acceptPushes = true;
	
	public FailoverConfiguration(String partnerHost, int partnerPort){
		this.partnerHost = partnerHost;
		this.partnerPort = partnerPort;
	}
	
	public FailoverConfiguration() {
		super();
	}
	
	public FailoverConfiguration(FailoverConfiguration conf){
		this.iAmSecondaryServer = conf.iAmSecondaryServer;
		this.acceptPushes = conf.acceptPushes;
		this.partnerHost = conf.partnerHost;
		this.partnerPort = conf.partnerPort;
		this.token = conf.token;
	}
	
	public static FailoverConfiguration getSecondaryInfoConf(){
		return FailoverConfiguration.find("byIAmSecondaryServer", false).first();
	}
	
	public static FailoverConfiguration getPrimaryInfoConf(){
		return FailoverConfiguration.find("byIAmSecondaryServer", true).first();
	}
	
	/**
	 * True exactly when a row with iAmSecondaryServer true exists.
	 */
	public static boolean amIFallbackInstance(){
		FailoverConfiguration primaryInfoConf = getPrimaryInfoConf();
		if(primaryInfoConf != null)
			return true;
		return false;
	}
	
	/**
	 * With no such row this reports up; only a stored primaryIsDown flag makes it false.
	 */
	public static boolean isPrimaryUp(){
		FailoverConfiguration primaryInfoConf = getPrimaryInfoConf();
		if(primaryInfoConf != null && primaryInfoConf.primaryIsDown)
			return false;
		return true;
	}
	
	public static boolean amIFallbackAndPrimaryIsOK(){
		FailoverConfiguration primaryInfoConf = getPrimaryInfoConf();
		if(primaryInfoConf != null && !primaryInfoConf.primaryIsDown)
			return true;
		return false;
	}
	
	public void primaryIsUp(){
		this.primaryIsDown = false;
		save();
	}
	
	/**
	 * Marking the primary down also stops pushes; primaryIsUp leaves acceptPushes unchanged.
	 */
	public void primaryIsDown(){
		this.primaryIsDown = true;
		this.acceptPushes = false;
		save();
	}
	
	public String getURL(){
		String url = partnerHost+":"+partnerPort;
		if(url.startsWith("http")){
			return url;
		}else{
			return "https://"+url;
		}
	}
	
	@Override
	public String toString() {
		return "FailoverConfiguration [iAmSecondaryServer=" + iAmSecondaryServer
				+ ", token=" + token + ", partnerHost=" + partnerHost + ", partnerPort="
				+ partnerPort + ", primaryIsDown=" + primaryIsDown + "]";
	}
	
}
