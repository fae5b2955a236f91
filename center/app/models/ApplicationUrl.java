/*
 * Stores each URL reported for a local application as one row per (local, url) pair and derives
 * network addresses from it. getResolvedUrl swaps loopback hosts for the owning server's host, and
 * the socket and address helpers parse that resolved form. refreshApplicationUrls brings the
 * stored set into line with a freshly reported set by reusing getOrCreate and the private finders.
 * The deleteAll variants remove rows in bulk with native SQL keyed by server, application or local
 * application id.
 */
package models;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import play.db.jpa.JPA;
import play.db.jpa.Model;

@Entity
public class ApplicationUrl extends Model {
	@ManyToOne
	@JoinColumn(name = "local", nullable = false)
	public LocalApplication local;

	public String url;

	public String getResolvedUrl() {
		Server server = local.server;
		if (server.host == null)
			return url;
		else
			return url.replace("localhost", server.host).replace("127.0.0.1", server.host);
	}

	/**
	 * Case-insensitive test of the first six characters of the stored url, not the resolved one.
	 */
	public boolean isHttps() {
		return url.regionMatches(true, 0, "https:", 0, 6);
	}

	public InetSocketAddress getServerSocketAddress() throws URISyntaxException {
		URI uri = new URI(getResolvedUrl());
		int port = uri.getPort();
		// URI reports -1 when the URL has no explicit port, so the scheme's default is used: 443
		// for https, otherwise 80.
		if (port == -1)
			port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
		return new InetSocketAddress(uri.getHost(), port);
	}

	public InetAddress getServerAddress() throws URISyntaxException, UnknownHostException {
		URI uri = new URI(getResolvedUrl());
		return InetAddress.getByName(uri.getHost());
	}

	/**
	 * Returns the existing row for the pair, or inserts and saves a new one.
	 */
	public static ApplicationUrl getOrCreate(LocalApplication local, String url) {
		ApplicationUrl appUrl = find(local, url);

		if (appUrl == null) {
			appUrl = new ApplicationUrl();
			appUrl.local = local;
			appUrl.url = url;
			appUrl.save();
		}
		return appUrl;
	}

	private static ApplicationUrl find(LocalApplication local, String url) {
		return find("from ApplicationUrl where local = ? and url = ?", local, url).first();
	}

	private static Set<String> findUrls(LocalApplication local) {
		List<String> localAppUrls = find("select url from ApplicationUrl where local = ?", local).fetch();
		return new LinkedHashSet<String>(localAppUrls);
	}

	public static long count(Application application) {
		return count("from ApplicationUrl where local.application = ?", application);
	}

	public static void deleteAll(Server server) {
		JPA.em().createNativeQuery("delete from ApplicationUrl where local in (select id from LocalApplication where server = :server_id)").setParameter("server_id", server.id).executeUpdate();
	}

	public static void deleteAll(Application application) {
		JPA.em().createNativeQuery("delete from ApplicationUrl where local in (select id from LocalApplication where application = ?)").setParameter(1, application.id).executeUpdate();
	}

	public static void deleteAll(LocalApplication localApp) {
		JPA.em().createNativeQuery("delete from ApplicationUrl where local = ?").setParameter(1, localApp.id).executeUpdate();
	}

	/**
	 * Stored URLs are collected first; each reported URL is created if missing and struck from
	 * that set, and whatever is left is deleted. Example: stored {a, b}, reported {b, c} creates c
	 * and deletes a; a null set deletes all stored URLs.
	 */
	public static void refreshApplicationUrls(LocalApplication localApp, Set<String> appUrls) {
		Set<String> urls = findUrls(localApp);

		if (appUrls != null) {
			for (String appUrl : appUrls) {
				ApplicationUrl.getOrCreate(localApp, appUrl);
				urls.remove(appUrl);
			}
		}

		for (String remainingUrl : urls) {
			ApplicationUrl appUrl = find(localApp, remainingUrl);
			appUrl.delete();
		}
	}
}
