/*
 * Replacement for the app's PHP backend, which is not available: an HTTP server (port 80, and port 443
 * with TLS for the app's https:// calls, on the address stubs/hosts gives the app's host names, 127.0.0.1) on
 * the JDK's com.sun.net.httpserver that answers every /APIS/android/*.php call the app makes, plus the photo upload of ImageDetails
 * (/APIS/android/upload.php), in the shapes the app parses. Every host name of the app resolves here
 * (stubs/hosts) and gets the same answers. Users, follows, photos, likes, comments, tags and
 * notifications live in memory, start empty and every reply is computed from them. Uploaded photos
 * (uploads/<id>.jpg), avatars (user/<name>_<n>.jpg), user/default_profile_image.png and /terms.php are
 * served by GET.
 *
 * Start: BackendServer.start() (once per JVM), or java com.sybevia.server.BackendServer; reset() empties it.
 */
package com.sybevia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

	static final String PREFIX = "http://photoshare.example/";
	static final String DEFAULT_IMAGE = "user/default_profile_image.png";
	static final String API = "/APIS/android/";
	static final int PAGE_SIZE = 10;

	private static BackendServer instance;

	static class User {
		int id;
		String name, password, email, regid = "", image = DEFAULT_IMAGE;
		String tagline = "", location = "", website = "", firstname = "", surname = "";
		Set<String> tags = new LinkedHashSet<String>();
	}

	static class Photo {
		int id;
		User owner;
		String description, time;
		List<String> tags;
		Set<User> likers = new LinkedHashSet<User>();
		List<Comment> comments = new ArrayList<Comment>();

		String path() {
			return "uploads/" + id + ".jpg";
		}
	}

	static class Comment {
		User user;
		String text, time;
	}

	static class Note {
		User to, from;
		String type, text;
		Photo photo;
		boolean seen;
	}

	private final List<User> users = new ArrayList<User>();
	private final List<User[]> follows = new ArrayList<User[]>();
	private final List<Photo> photos = new ArrayList<Photo>();
	private final List<Note> notes = new ArrayList<Note>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The calls (paths below /APIS/android/) that came over TLS since reset(). */
	public final Set<String> overTls = Collections.synchronizedSet(new HashSet<String>());
	/** Calls answered with "500 Internal Server Error" until reset(), as a failing server answers them. */
	public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
	/** Ids and file names are never reused, not even after reset(), so no cache sees an old file under a new name. */
	private int seq;
	private final byte[] defaultImage;

	private BackendServer() throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, 0xb0b0b0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		defaultImage = out.toByteArray();
	}

	/** Starts once per JVM. The servers are started from a daemon thread, so their threads are daemons and never keep a JVM alive. */
	public static synchronized BackendServer start() {
		if (instance == null) {
			final BackendServer server;
			final Exception[] failure = new Exception[1];
			try {
				server = new BackendServer();
				Thread starter = new Thread(new Runnable() {
					public void run() {
						try {
							server.listen();
						} catch (Exception e) {
							failure[0] = e;
						}
					}
				});
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (Exception e) {
				throw new IllegalStateException("The backend replacement could not start", e);
			}
			if (failure[0] != null)
				throw new IllegalStateException("The backend replacement could not start", failure[0]);
			instance = server;
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	public synchronized void reset() {
		users.clear();
		follows.clear();
		photos.clear();
		notes.clear();
		files.clear();
		overTls.clear();
		failing.clear();
	}

	private void listen() throws Exception {
		ThreadFactory daemons = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-replacement");
				t.setDaemon(true);
				return t;
			}
		};
		// The address the app's host names resolve to (stubs/hosts, given to the JVM as jdk.net.hosts.file).
		InetAddress address = InetAddress.getByName("photoshare.example");
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool(daemons));
		http.start();
		log("listening on http://" + address.getHostAddress() + ":80");
		File keystore = new File(System.getProperty("sybevia.keystore", "target/app.example.p12"));
		if (!keystore.isFile()) {
			log("no keystore at " + keystore + ": HTTPS on 127.0.0.1:443 is not started");
			return;
		}
		char[] password = "sybevia".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.setExecutor(Executors.newCachedThreadPool(daemons));
		https.start();
		log("listening on https://" + address.getHostAddress() + ":443 with " + keystore);
	}

	static void log(String msg) {
		System.out.println("[backend] " + msg);
	}

	// ---- HTTP plumbing. The JDK server itself answers "Expect: 100-continue" with "100 Continue".

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith(API) && failing.contains(path.substring(API.length()))) {
				send(ex, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(API)) {
				if (ex instanceof HttpsExchange)
					overTls.add(path.substring(API.length()));
				Map<String, String> p = new HashMap<String, String>();
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				parseForm(ex.getRequestURI().getRawQuery(), p);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/"))
					Multipart.parse(body, type, p, parts);
				else
					parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
				Object reply;
				synchronized (this) {
					reply = call(path.substring(API.length()), p, parts);
				}
				if (reply == null)
					send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
				else if (reply instanceof String)
					send(ex, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/terms.php")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Terms of use</title></head><body>"
						+ "<h1>Terms of use</h1><p>Share only photos you took yourself. Be kind in comments."
						+ " You can delete your photos at any time.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] data;
				synchronized (this) {
					data = path.equals("/" + DEFAULT_IMAGE) ? defaultImage : files.get(path.substring(1));
				}
				if (data == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png" : "image/jpeg", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			ex.getResponseBody().write(data);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** application/x-www-form-urlencoded: Apache sends ISO-8859-1, Ion UTF-8; bytes that are no UTF-8 are read as Latin-1. */
	static void parseForm(String s, Map<String, String> p) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return text(out.toByteArray());
	}

	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object item : (List<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				write(sb, item);
			}
			sb.append(']');
		} else {
			sb.append('"');
			String s = String.valueOf(o);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}

	// ---- small helpers over the state

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	static Map<String, Object> print(Object... rows) {
		return row("print", list(rows));
	}

	static String abs(String path) {
		return PREFIX + path;
	}

	static String nz(String s) {
		return s == null ? "" : s.trim();
	}

	/** Times are kept in GMT, as the app reads them. */
	static String now() {
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return gmt.format(new Date());
	}

	static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(nz(s));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Tags are kept as lowercase words (letters, digits, _), so they never hold the , " [ ] | # the app splits on. */
	static List<String> tags(String s) {
		List<String> out = new ArrayList<String>();
		for (String t : nz(s).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
			if (t.length() > 0 && !out.contains(t))
				out.add(t);
		}
		return out;
	}

	static String tag(String s) {
		List<String> t = tags(s);
		return t.isEmpty() ? "" : t.get(0);
	}

	User user(String name) {
		for (User u : users) {
			if (u.name.equalsIgnoreCase(nz(name)))
				return u;
		}
		return null;
	}

	User userById(String id) {
		for (User u : users) {
			if (String.valueOf(u.id).equals(nz(id)))
				return u;
		}
		return null;
	}

	Photo photo(String id) {
		for (Photo ph : photos) {
			if (String.valueOf(ph.id).equals(nz(id)))
				return ph;
		}
		return null;
	}

	boolean follows(User from, User to) {
		for (User[] f : follows) {
			if (f[0] == from && f[1] == to)
				return true;
		}
		return false;
	}

	List<Photo> newestFirst() {
		List<Photo> l = new ArrayList<Photo>(photos);
		Collections.reverse(l);
		return l;
	}

	void notify(User to, User from, String type, Photo photo, String text) {
		if (to == from)
			return;
		Note n = new Note();
		n.to = to;
		n.from = from;
		n.type = type;
		n.photo = photo;
		n.text = text;
		notes.add(n);
	}

	static <T> List<T> page(List<T> l, String page) {
		int from = (number(page, 1) - 1) * PAGE_SIZE;
		return from < 0 || from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + PAGE_SIZE));
	}

	static String pages(List<?> l) {
		return String.valueOf((l.size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	static Map<String, Object> grid(Photo ph) {
		return row("saved_location", abs(ph.path()), "imageId", "" + ph.id, "description", ph.description,
				"poster_username", ph.owner.name);
	}

	static Map<String, Object> grids(List<Photo> l) {
		List<Object> rows = new ArrayList<Object>();
		for (Photo ph : l)
			rows.add(grid(ph));
		return row("print", rows);
	}

	static String tagString(Photo ph) {
		StringBuilder sb = new StringBuilder();
		for (String t : ph.tags)
			sb.append('#').append(t);
		return sb.toString();
	}

	/** Like state, count and the "#" lists of likers and their avatars (relative), as feed.php and imagelikes.php carry them. */
	static Map<String, Object> likes(Photo ph, User me) {
		StringBuilder who = new StringBuilder(), images = new StringBuilder();
		for (User u : ph.likers) {
			if (who.length() > 0) {
				who.append('#');
				images.append('#');
			}
			who.append(u.name);
			images.append(u.image);
		}
		return row("is_liked", ph.likers.contains(me) ? "like" : "unlike", "likes", "" + ph.likers.size(),
				"wholikes", who.toString(), "whoprofileimg", images.toString(), "time_uploaded", ph.time);
	}

	/** Tags in use, most used first (ties: most recently used first). */
	List<String> tagsByUse() {
		final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (Photo ph : newestFirst()) {
			for (String t : ph.tags)
				count.put(t, count.containsKey(t) ? count.get(t) + 1 : 1);
		}
		List<String> l = new ArrayList<String>(count.keySet());
		Collections.sort(l, new Comparator<String>() {
			public int compare(String a, String b) {
				return count.get(b) - count.get(a);
			}
		});
		return l;
	}

	static boolean validName(String name) {
		return name.matches("[a-z0-9_.]{1,30}");
	}

	// ---- the calls, one per path under /APIS/android/

	Object call(String name, Map<String, String> p, Map<String, byte[]> parts) {
		if (name.equals("login/login.php")) return login(p);
		if (name.equals("register/register.php")) return register(p);
		if (name.equals("feed.php")) return feed(p);
		if (name.equals("invites.php")) return invites();
		if (name.equals("profilefollow.php")) return profileFollow(p);
		if (name.equals("likefav.php")) return likeFav(p);
		if (name.equals("deletethisimage.php")) return deleteImage(p);
		if (name.equals("image.php")) return comments(p);
		if (name.equals("postcomment.php")) return postComment(p);
		if (name.equals("imagedetail.php")) return imageDetail(p);
		if (name.equals("imagelikes.php")) return imageLikes(p);
		if (name.equals("notifications.php")) return notifications(p);
		if (name.equals("upload_profile.php")) return uploadProfile(p, parts);
		if (name.equals("upload.php")) return upload(p, parts);
		if (name.equals("profile.php")) return profile(p);
		if (name.equals("settings.php")) return settings(p);
		if (name.equals("updatesettings.php")) return updateSettings(p);
		if (name.equals("changepassword.php")) return changePassword(p);
		if (name.equals("popular.php")) return popular();
		if (name.equals("newest.php")) return grids(newestFirst());
		if (name.equals("discussed.php")) return discussed();
		if (name.equals("favourites.php")) return favourites(p);
		if (name.equals("trending_images.php")) return trendingImages(p);
		if (name.equals("trending_popular.php")) return trendingPopular();
		if (name.equals("tagslist.php")) return tagsList(p);
		if (name.equals("tagfollow.php")) return tagFollow(p);
		if (name.equals("tagsearch.php")) return tagSearch(p);
		if (name.equals("search.php")) return search(p);
		if (name.equals("followers.php")) return people(p, true);
		if (name.equals("following.php")) return people(p, false);
		return null;
	}

	/** A login is refused with an empty username, which the app reports as "Invalid credentials". */
	Object login(Map<String, String> p) {
		User u = user(p.get("username"));
		if (u == null || !u.password.equals(p.get("password")))
			return row("username", "", "user_id", "", "profile_image", "");
		u.regid = nz(p.get("registration_id"));
		return row("username", u.name, "user_id", "" + u.id, "profile_image", u.image);
	}

	Object register(Map<String, String> p) {
		String name = nz(p.get("username")).toLowerCase(Locale.ROOT);
		String email = nz(p.get("email"));
		String password = p.get("password") == null ? "" : p.get("password");
		if (name.length() == 0)
			return row("key", "Please choose a username");
		if (!validName(name))
			return row("key", "Usernames may only hold letters, digits, _ and .");
		if (user(name) != null)
			return row("key", "Username already taken");
		if (!email.matches("[^@\\s]+@[^@\\s]+"))
			return row("key", "Please enter a valid email address");
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email))
				return row("key", "Email already registered");
		}
		if (password.length() < 6)
			return row("key", "Passwords need 6 characters or more");
		User u = new User();
		u.id = ++seq;
		u.name = name;
		u.email = email;
		u.password = password;
		u.regid = nz(p.get("registration_id"));
		users.add(u);
		return row("username", u.name, "user_id", "" + u.id, "profile_image", u.image);
	}

	/** The requester's own photos and those of the users they follow, newest first; the word "empty" when there are none. Keeps the device's registration id, as login does. */
	Object feed(Map<String, String> p) {
		User me = user(p.get("username"));
		if (me != null)
			me.regid = nz(p.get("registration_id"));
		List<Photo> l = new ArrayList<Photo>();
		for (Photo ph : newestFirst()) {
			if (me != null && (ph.owner == me || follows(me, ph.owner)))
				l.add(ph);
		}
		if (l.isEmpty())
			return "empty";
		List<Object> rows = new ArrayList<Object>();
		for (Photo ph : page(l, p.get("page"))) {
			Map<String, Object> r = row("poster_username", ph.owner.name, "description", ph.description,
					"imageId", "" + ph.id, "saved_location", abs(ph.path()), "tags", tagString(ph));
			r.putAll(likes(ph, me));
			r.put("poster_profile_image", ph.owner.image);
			rows.add(r);
		}
		return row("total_pages", list(pages(l)), "print", rows);
	}

	/** invites.php carries no parameter, so it cannot leave out the requester: the newest 20 users. No total_pages. */
	Object invites() {
		List<Object> rows = new ArrayList<Object>();
		for (int i = users.size() - 1; i >= 0 && rows.size() < 20; i--) {
			User u = users.get(i);
			rows.add(row("username", u.name, "userid", "" + u.id, "profile_image", abs(u.image)));
		}
		return rows.isEmpty() ? "empty" : row("print", rows);
	}

	/** following="following" means the requester follows now and unfollows; anything else follows. */
	Object profileFollow(Map<String, String> p) {
		User me = user(p.get("fusername"));
		User target = user(p.containsKey("username") ? p.get("username") : p.get("funame"));
		if (me == null || target == null || me == target)
			return print(row("result", "error"));
		boolean was = false;
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (follows.get(i)[0] == me && follows.get(i)[1] == target) {
				follows.remove(i);
				was = true;
			}
		}
		if ("following".equals(nz(p.get("following"))))
			return print(row("result", "doneunfollow"));
		follows.add(new User[] {me, target});
		if (!was)
			notify(target, me, "follow", null, "started following you.");
		return print(row("result", "donefollow"));
	}

	/** like="like" means liked now: unlike; anything else: like (and notify the owner). */
	Object likeFav(Map<String, String> p) {
		User me = user(p.get("fusername"));
		Photo ph = photo(p.containsKey("image_id") ? p.get("image_id") : p.get("image_ids"));
		if (me == null || ph == null)
			return print(row("result", "error"));
		if ("like".equalsIgnoreCase(nz(p.get("like")))) {
			ph.likers.remove(me);
			return print(row("result", "doneunlike"));
		}
		if (ph.likers.add(me))
			notify(ph.owner, me, "like", ph, "liked your photo.");
		return print(row("result", "donelike"));
	}

	Object deleteImage(Map<String, String> p) {
		Photo ph = photo(p.get("image_id"));
		if (ph == null || ph.owner != user(p.get("username")))
			return print(row("result", "error"));
		photos.remove(ph);
		files.remove(ph.path());
		for (int i = notes.size() - 1; i >= 0; i--) {
			if (notes.get(i).photo == ph)
				notes.remove(i);
		}
		return print(row("result", "deleted"));
	}

	/** Comments of a photo, oldest first; user_id means different users to different callers and is ignored. */
	Object comments(Map<String, String> p) {
		Photo ph = photo(p.get("image_id"));
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; ph != null && i < ph.comments.size(); i++) {
			Comment c = ph.comments.get(i);
			rows.add(row("comment", c.text, "comment_username", c.user.name, "comment_profile_image", abs(c.user.image),
					"posted_on", c.time));
		}
		return row("print", rows);
	}

	Object postComment(Map<String, String> p) {
		User me = user(p.get("username"));
		Photo ph = photo(p.get("image_id"));
		String text = nz(p.get("comment"));
		if (me == null || ph == null || text.length() == 0)
			return print(row("comment_saved", "not saved"));
		Comment c = new Comment();
		c.user = me;
		c.text = text;
		c.time = now();
		ph.comments.add(c);
		notify(ph.owner, me, "comment", ph, text);
		return print(row("comment_saved", "saved"));
	}

	/** A plain object with relative image paths; {} for an unknown photo. */
	Object imageDetail(Map<String, String> p) {
		Photo ph = photo(p.get("imageid"));
		if (ph == null)
			return row();
		return row("username", ph.owner.name, "description", ph.description, "savedlocation", ph.path(),
				"profileimg", ph.owner.image, "tags", tagString(ph));
	}

	/** All six keys always, as the app reads them; an unknown photo reads as unliked, uploaded now. */
	Object imageLikes(Map<String, String> p) {
		Photo ph = photo(p.get("image_id"));
		if (ph == null) {
			ph = new Photo();
			ph.time = now();
		}
		User me = user(p.get("user"));
		Map<String, Object> l = likes(ph, me);
		return print(row("like", l.get("is_liked"), "fave", ph.likers.contains(me) ? "fave" : "unfave", "likes",
				l.get("likes"), "wholikes", l.get("wholikes"), "whoprofileimg", l.get("whoprofileimg"), "time_uploaded",
				l.get("time_uploaded")));
	}

	/** Newest first; not_num counts the notifications no earlier reply listed, and this reply marks them all seen. */
	Object notifications(Map<String, String> p) {
		User me = user(p.get("username"));
		int unseen = 0;
		List<Object> rows = new ArrayList<Object>();
		for (int i = notes.size() - 1; i >= 0; i--) {
			Note n = notes.get(i);
			if (n.to != me)
				continue;
			if (!n.seen)
				unseen++;
			n.seen = true;
			rows.add(row("notification_type", n.type, "commenter_username", n.from.name, "comment", n.text,
					"image_id", n.photo == null ? "" : "" + n.photo.id,
					"saved_location", n.photo == null ? "" : abs(n.photo.path()), "profile_image", abs(n.from.image)));
		}
		return row("not_num", list(row("numb", "" + unseen)), "print", rows);
	}

	Object uploadProfile(Map<String, String> p, Map<String, byte[]> parts) {
		User me = user(p.get("username"));
		byte[] data = parts.get("uploaded_file");
		if (me == null)
			return print(row("status", "Unknown user"));
		if (data == null || data.length == 0)
			return print(row("status", "No image received"));
		me.image = "user/" + me.name + "_" + (++seq) + ".jpg";
		files.put(me.image, data);
		return print(row("status", "updated", "profile_image", abs(me.image)));
	}

	/** A new photo (ImageDetails); @names in the description that are users get a "mention" notification. */
	Object upload(Map<String, String> p, Map<String, byte[]> parts) {
		User me = user(p.get("username"));
		byte[] data = parts.get("uploaded_file");
		if (me == null)
			return print(row("status", "Unknown user"));
		if (data == null || data.length == 0)
			return print(row("status", "No image received"));
		Photo ph = new Photo();
		ph.id = ++seq;
		ph.owner = me;
		ph.description = nz(p.get("description"));
		ph.tags = tags(p.get("tags"));
		ph.time = now();
		photos.add(ph);
		files.put(ph.path(), data);
		Set<User> mentioned = new LinkedHashSet<User>();
		Matcher m = Pattern.compile("@([\\w.]*\\w)").matcher(ph.description);
		while (m.find()) {
			User u = user(m.group(1));
			if (u != null && mentioned.add(u))
				notify(u, me, "mention", ph, "mentioned you in a photo.");
		}
		return print(row("status", "uploaded", "imageId", "" + ph.id));
	}

	/** Header and own photos; with fusername (the viewer) the header also says whether the viewer follows this user, under "isfollowing". */
	Object profile(Map<String, String> p) {
		User u = user(p.get("username"));
		if (u == null)
			return row("profileprint", list(), "print", list());
		int followers = 0, following = 0;
		for (User[] f : follows) {
			followers += f[1] == u ? 1 : 0;
			following += f[0] == u ? 1 : 0;
		}
		List<Photo> own = new ArrayList<Photo>();
		for (Photo ph : newestFirst()) {
			if (ph.owner == u)
				own.add(ph);
		}
		Map<String, Object> head = row("username", u.name, "tagline", u.tagline, "location", u.location,
				"website", u.website, "followers", "" + followers, "following", "" + following, "snaps", "" + own.size(),
				"profile_image", abs(u.image));
		if (p.containsKey("fusername")) {
			User viewer = user(p.get("fusername"));
			head.put("isfollowing", viewer != null && follows(viewer, u) ? "following" : "notfollowing");
		}
		Map<String, Object> reply = grids(own);
		reply.put("profileprint", list(head));
		return reply;
	}

	Object settings(Map<String, String> p) {
		User u = user(p.get("username"));
		if (u == null)
			return row("print", list());
		return print(row("username", u.name, "surname", u.surname, "firstname", u.firstname, "email", u.email,
				"website", u.website, "location", u.location, "private", "0", "profile_image", abs(u.image),
				"tagline", u.tagline));
	}

	/** Identified by userid; the username field may rename the user (to a free, valid name). */
	Object updateSettings(Map<String, String> p) {
		User u = userById(p.get("userid"));
		String name = nz(p.get("username")).toLowerCase(Locale.ROOT);
		User other = user(name);
		if (u == null || !validName(name) || other != null && other != u)
			return print(row("comment_saved", "not saved"));
		u.name = name;
		u.surname = nz(p.get("surname"));
		u.firstname = nz(p.get("firstname"));
		u.email = nz(p.get("email"));
		u.website = nz(p.get("website"));
		u.location = nz(p.get("location"));
		u.tagline = nz(p.get("tagline"));
		return print(row("comment_saved", "saved"));
	}

	/** password_saved values PasswordActivity tells apart: empty, wrong, match, length, saved ("error" for an unknown userid). */
	Object changePassword(Map<String, String> p) {
		User u = userById(p.get("userid"));
		String old = nz(p.get("old")), new1 = nz(p.get("new1")), new2 = nz(p.get("new2"));
		String result;
		if (old.length() == 0 || new1.length() == 0 || new2.length() == 0)
			result = "empty";
		else if (u == null)
			result = "error";
		else if (!u.password.equals(old))
			result = "wrong";
		else if (!new1.equals(new2))
			result = "match";
		else if (new1.length() < 6)
			result = "length";
		else {
			u.password = new1;
			result = "saved";
		}
		return print(row("password_saved", result));
	}

	/** Most liked first (ties: newest first). */
	Object popular() {
		List<Photo> l = newestFirst();
		Collections.sort(l, new Comparator<Photo>() {
			public int compare(Photo a, Photo b) {
				return b.likers.size() - a.likers.size();
			}
		});
		return grids(l);
	}

	/** Most commented first (ties: newest first). */
	Object discussed() {
		List<Photo> l = newestFirst();
		Collections.sort(l, new Comparator<Photo>() {
			public int compare(Photo a, Photo b) {
				return b.comments.size() - a.comments.size();
			}
		});
		return grids(l);
	}

	/** Photos the user likes, newest first. */
	Object favourites(Map<String, String> p) {
		User me = user(p.get("username"));
		List<Photo> l = new ArrayList<Photo>();
		for (Photo ph : newestFirst()) {
			if (me != null && ph.likers.contains(me))
				l.add(ph);
		}
		return grids(l);
	}

	List<Photo> tagged(String tag) {
		List<Photo> l = new ArrayList<Photo>();
		for (Photo ph : newestFirst()) {
			if (ph.tags.contains(tag))
				l.add(ph);
		}
		return l;
	}

	Object trendingImages(Map<String, String> p) {
		return grids(tagged(tag(p.get("tag"))));
	}

	/** A top-level array of the 20 most used tags; "[]" when there is none. */
	Object trendingPopular() {
		List<String> l = tagsByUse();
		return new ArrayList<Object>(l.subList(0, Math.min(20, l.size())));
	}

	Object tagsList(Map<String, String> p) {
		User me = user(p.get("username"));
		String tag = tag(p.get("tag"));
		Map<String, Object> reply = grids(tagged(tag));
		reply.put("fff", list(row("following", me != null && me.tags.contains(tag) ? "following" : "notfollowing")));
		return reply;
	}

	Object tagFollow(Map<String, String> p) {
		User me = user(p.get("username"));
		String tag = tag(p.containsKey("tag") ? p.get("tag") : p.get("ftag"));
		if (me == null || tag.length() == 0)
			return print(row("result", "error"));
		if ("following".equals(nz(p.get("following")))) {
			me.tags.remove(tag);
			return print(row("result", "doneunfollow"));
		}
		me.tags.add(tag);
		return print(row("result", "donefollow"));
	}

	/** Tags in use containing the query, most used first. */
	Object tagSearch(Map<String, String> p) {
		String q = nz(p.get("query")).toLowerCase(Locale.ROOT).replace("#", "");
		List<Object> rows = new ArrayList<Object>();
		for (String t : tagsByUse()) {
			if (t.contains(q))
				rows.add(row("tag", t));
		}
		return row("print", rows);
	}

	/** Users whose name contains the query. */
	Object search(Map<String, String> p) {
		String q = nz(p.get("query")).toLowerCase(Locale.ROOT).replace("@", "");
		List<Object> rows = new ArrayList<Object>();
		for (User u : users) {
			if (u.name.contains(q))
				rows.add(row("username", u.name, "tagline", u.tagline, "profile_image", abs(u.image)));
		}
		return row("print", rows);
	}

	/** Followers (or followed users) of the requester, latest follow first, 10 a page, total_pages on every row. */
	Object people(Map<String, String> p, boolean followers) {
		User me = user(p.get("username"));
		List<User> l = new ArrayList<User>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			User[] f = follows.get(i);
			if (f[followers ? 1 : 0] == me)
				l.add(f[followers ? 0 : 1]);
		}
		List<Object> rows = new ArrayList<Object>();
		for (User u : page(l, p.get("page")))
			rows.add(row("username", u.name, "tagline", u.tagline, "profile_image", abs(u.image), "total_pages", pages(l)));
		return row("print", rows);
	}
}
