/*
 * Static helpers shared by the web application: request and cookie access, page numbers, id and
 * string cleanup, hex and digest hashing, stream reading, loading public static settings from
 * Properties, and '$NAME' substitution in translated text. Most methods stand alone. The navI18N
 * overloads feed format_string, iis and iii build '||'-joined strings that split11 splits back,
 * and set relies on getValue and castValue. OP_HANDLERS is one static map shared by every caller;
 * it gets two link handlers when the class loads and more through setOpHandler.
 */
package mm.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mm.servlet.Renderer;
import mm.util.Validator;
import mm.util.nav.Link;
import mm.util.nav.NavLinks;
import mm.util.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUtil {
	static Logger LOG = LoggerFactory.getLogger(ApplicationUtil.class);
	
	public static final String SESSION_COOKIE_NAME = "JSESSIONID";
	/**
	 * Sends the current session id again as a cookie scoped to the given domain, so hosts under
	 * that domain share the session. It requires an existing session, because getSession(false)
	 * does not create one.
	 */
	public static final void shareSubdomainCookie(HttpServletRequest req, HttpServletResponse resp, String site) {
		HttpSession ses = req.getSession(false);
		Cookie cookie = new Cookie(SESSION_COOKIE_NAME, ses.getId());
		// -1 makes the cookie last only for the browser session, so it is not stored persistently.
		cookie.setMaxAge(-1);
		String contextPath = req.getContextPath();
		if (contextPath == null || contextPath.length() == 0)
			contextPath = "/"; 
		cookie.setPath(contextPath);
		if (req.isSecure())
			cookie.setSecure(true);
		cookie.setDomain(site);
		// This path "/" replaces the context path set above, so the cookie is sent for every path
		// on the domain.
		cookie.setPath("/");
		resp.addCookie(cookie);
	}

	/**
	 * Pages needed for files items at rows per page, rounding up: 25 items at 10 rows gives 2,
	 * plus one for the remainder 5, so 3. rows must not be zero.
	 */
	public static final int npages(int files, int rows) {
		int np = files / rows;
		if (files % rows != 0)
			np++;
		return np;
	}

	/**
	 * ASCII-only test, so accented and other Unicode letters fail, unlike
	 * Character.isLetterOrDigit.
	 */
	public static final boolean isLetterOrDigit(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}
	public static final boolean isIdChar(char c) {
		return isLetterOrDigit(c) || c == '_';
	}
	/**
	 * True for the empty string, since no character fails.
	 */
	public static final boolean isLetterOrDigit(String s) {
		int length = s.length();
		for (int i = 0; i < length; i++) {
			if (!isLetterOrDigit(s.charAt(i))) return false;
		}
		return true;
	}
	/**
	 * Accepts only plain ASCII digits, so empty, signed ("-1") or decimal ("1.5") input is
	 * rejected. Length is unbounded, so a true result does not mean the value fits in an int.
	 */
	public static final boolean isNumber(String s) {		
		int length = s.length();
		if (length == 0) return false;
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			if (c>'9' || c<'0') return false;
		}
		return true;
	}
	public static final String uuid() {
		return ApplicationConfig.IDG.next();
	}
	public static boolean validateURL(String url) {
		if (url == null || url.length() < 8)
			return false;
		if (!(url.startsWith("http://") || url.startsWith("https://"))) 
			return false;
		return true;
	}
	/**
	 * Whitespace-only strings count as empty, e.g. "  ".
	 */
	public static final boolean isEmpty(String o) {
		return o == null || o.length() == 0 || o.trim().length() == 0;
	}
	public static final String asSearchTerm(String key) {
		return '%' + key + '%';
	}

	/**
	 * Single-round variant: passing 0 iterations has the same effect as 1 in the overload below.
	 */
	public static final byte[] hash(
			final byte[] data, 
			final byte[] salt, 
			final String shalgorithm) throws NoSuchAlgorithmException {
		return hash (data, salt, 0, shalgorithm);
	}
	public static final byte[] hash(
			final byte[] data, 
			final byte[] salt, 
			final int iterationCount, 
			final String shalgorithm) throws NoSuchAlgorithmException {
		// The salt is fed before the data, so the first digest covers salt followed by data. Each
		// later round digests only the previous result: iterationCount 3 gives three digests in
		// all, and 0 or 1 gives one.
		MessageDigest sha1 = MessageDigest.getInstance(shalgorithm);
		sha1.reset();
		sha1.update(salt);
		byte[] hash = sha1.digest(data);
		for (int i = 1; i < iterationCount; i++) {
			sha1.reset();
			hash = sha1.digest(hash);
		}
		return hash;
	}
	/**
	 * Lowercase hex, two characters per byte: adding 48 maps 0-9 to '0'-'9', and adding 87 maps
	 * 10-15 to 'a'-'f'. For byte -91 the mask gives 165, whose high nibble 10 becomes 'a' and low
	 * nibble 5 becomes '5'.
	 */
	public static final String hex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int bint = bytes[i] & 0x00FF; // left most bit should not
			// be dropped
			byte b = (byte) (bint >>> 4);
			chars[i * 2] = (char) (b > 9 ? (b + 87) : (b + 48));
			b = (byte) (bint & 0x0F);
			chars[i * 2 + 1] = (char) (b > 9 ? (b + 87) : (b + 48));
		}
		return new String(chars);
	}

	/**
	 * Same encoding over l bytes starting at pos; pos + l must not exceed b.length.
	 */
	public static final String hex(final byte[] b, final int pos, final int l) {
		char[] chars = new char[l * 2];
		for (int i = 0; i < l; i++) {
			int bint = b[i + pos] & 0x00FF;// left most bit should not be dropped
			byte byt = (byte) (bint >>> 4);
			chars[i * 2] = (char) (byt > 9 ? (byt + 87) : (byt + 48));
			byt = (byte) (bint & 0x0F);
			chars[i * 2 + 1] = (char) (byt > 9 ? (byt + 87) : (byt + 48));
		}
		return new String(chars);
	}
	/**
	 * Inverse of hex: each pair of characters becomes one byte, e.g. "a5" gives -91. The string
	 * needs an even length, otherwise the last pair reads past the end and throws.
	 */
	public static final byte[] hex2bytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static final String __hex_md5(String source) {
		return hex_hash(source, "MD5");
	}
	/**
	 * Unsalted single digest of the UTF-8 bytes of source.
	 */
	private static final byte[] hash(String source, String algorithm) throws Exception {
		byte data[] = source.getBytes("UTF-8");
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.reset();
		digest.update(data);
		return digest.digest();
	}

	/**
	 * Checked exceptions such as an unknown algorithm are rethrown as RuntimeException, so callers
	 * need no try block.
	 */
	public static final String hex_hash(String source, String algorithm) {
		try {
			return hex(hash(source, algorithm));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Salted single-round digest in hex. Here the strings are encoded with the platform default
	 * charset, while hex_hash uses UTF-8, so results agree only for text both encodings encode
	 * alike. An unknown algorithm surfaces as IOException.
	 */
	public static final String hex_salt_hash(
			final String password,
			final String salt, 
			final String algorithm) throws IOException {
		try {
			return hex(hash(password.getBytes(),salt.getBytes(), algorithm));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Problem while hashing password");
		}
	}

	
	/**
	 * Request attribute key, so a message set with it lives only as long as the current request.
	 */
	private static final String MESSAGE = "_MSG_";
	
	public static final String getMessage(HttpServletRequest req) {
		return (String)req.getAttribute(MESSAGE);
	}
	public static final void   setMessage(HttpServletRequest req, String msg) {
		req.setAttribute(MESSAGE, msg);
	}
	
	public static final int getPage(HttpServletRequest req) {
		return getPage(req, "page");		
	}
	public static final int getPage(HttpServletRequest req, String name) {
		return getPage(req.getParameter(name));		
	}
	/**
	 * Accepts "3" or "page3". Empty input, an unparsable value or anything below 1 yields 1:
	 * "page0" parses to 0 and is raised to 1, and "pagex" fails parsing and stays 1.
	 */
	public static final int getPage(String spage) {
		if (Validator.empty(spage))
			return 1;
		if (spage.startsWith("page"))
			spage = spage.substring(4);
		int page = 1;
		try {
			page = Integer.parseInt(spage);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (page < 1) page = 1;
		return page;
	}

	public static final String navI18N(String key) {
		return navI18N(ApplicationContext.get(), key);
	}
	public static final String navI18N(ApplicationContext ctx, String key) {
		return navI18N(ctx, null, key);
	}		
	/**
	 * With a tree node the key is looked up there first, and a missing entry returns the key
	 * untouched, with no translation or $ substitution. Without a node the key itself is
	 * formatted.
	 */
	public static final String navI18N(ApplicationContext ctx, TreeNode csn, String key) {
		String s = csn == null ? key : csn.getString(key, true);
		if (s == null) {
			return key;
		}
		return format_string(s, ctx);
	}		
	/**
	 * Copies Properties entries into the public fields of cl, matched by field name. Only fully
	 * uppercase names not starting with '_' count as settings, e.g. PORT but not Port or _PORT.
	 * The null target in f.set means only static fields can take values; a non-static match
	 * throws.
	 */
	public static final void set(Class cl, Properties props) throws Exception {
		for (Field f : cl.getFields()) { 
			boolean isConstant = f.getName().equals(f.getName().toUpperCase())
					&& f.getName().charAt(0) != '_';
			if (!isConstant) continue;
			Object v = getValue(props, f);
			// Absent properties leave the field's current value in place.
			if (v != null) {
				f.set(null, v);
				LOG.info("Set " + f.getName() + " = " + v );
			}
		}
	}
	
	private static final Object getValue(Properties props, Field f) {
		String v = props.getProperty(f.getName());
		if (v == null) return null;
		Class t = f.getType();
		return castValue(v.trim(), t);
	}

	/**
	 * Supports int, boolean, File and String targets, and any other type throws. For boolean only
	 * the exact texts "true" and "1" are true, so "TRUE" or "yes" give false. A non-numeric int
	 * value throws NumberFormatException.
	 */
	public static final Object castValue(String v, Class t) {
		if (v == null)
			return null;
		else if (t == int.class)
			return new Integer(v);
		else if (t == boolean.class)
			return ("true".equals(v) || "1".equals(v)) ? Boolean.TRUE : Boolean.FALSE;
		else if (t == File.class)
			return new File(v);
		else if (t == String.class)
			return v;
		else
			throw new RuntimeException("Invalid type : " + t);
	}
	
	public static final String CONTENT_TYPE = "Content-type";
	public static final String MULTIPART    = "multipart/";	
	/**
	 * Case-sensitive prefix test on the Content-type header, e.g. "multipart/form-data;
	 * boundary=x" gives true.
	 */
	public static final boolean isMultipartContent(HttpServletRequest req) {
		String ct = req.getHeader(CONTENT_TYPE);
		if (ct == null) return false;
		if (ct.startsWith(MULTIPART)) return true;
		return false;
	}
	
	/**
	 * Handler stored per type in OP_HANDLERS; it builds a Renderer from a type, id and op string.
	 */
	public static interface OpHandler {
		public Renderer handle(ApplicationContext ctx, String type, String id, String op) throws IOException;
	}

	public static Pattern SPLIT_11 = Pattern.compile("\\s*\\|\\|\\s*");
	/**
	 * Trims, then splits on "||" with any surrounding whitespace, e.g. " a || b||c " gives a, b
	 * and c, and null gives null. This reverses the joins in iis and iii.
	 */
	public static String[] split11(String in) {
		return in==null?null:SPLIT_11.split(in.trim());
	}
	
	/**
	 * Enabled when the DEBUG system property contains the class's full name as a substring, so a
	 * property naming mm.x.FooBar also enables mm.x.Foo.
	 */
	public static boolean DEBUG(Class c) {
		String debug = System.getProperty("DEBUG");
		if (debug == null) {
			return false;
		}
		return debug.indexOf(c.getName())>=0;
	}

	/**
	 * Each run of characters outside the allowed set becomes one '_'. \p{Alnum} is ASCII-only
	 * here, so accented letters are replaced too.
	 */
	public static Pattern CLEAN_WIKI_ID_PATTERN = Pattern.compile("[^\\.\\'\\-_\\p{Alnum}]+");
	public static Pattern CLEAN_ID_PATTERN = Pattern.compile("[^\\-_\\p{Alnum}]+");
	/**
	 * Dots, apostrophes and hyphens survive, e.g. "Foo bar!" gives "Foo_bar_".
	 */
	public static String towiki_ID(String id) {
		return CLEAN_WIKI_ID_PATTERN.matcher(id).replaceAll("_");
	}
	
	public static String toID(String id) {
		String iid = id;
		// The double apostrophe is tested before the single one. In the other order, "f''" would
		// keep an apostrophe and end up "f_prime" instead of "f_prime_prime".
		if (iid.endsWith("''")) {
			iid = iid.substring(0, iid.length() - 2);
			iid += " prime prime";
		} else if (iid.endsWith("'")) {
			iid = iid.substring(0, iid.length() - 1);
			iid += " prime";
		} 
		// Lowercases, turns runs of other characters into '_', then strips trailing '_', e.g.
		// "A.B!" gives "a_b_" and then "a_b".
		iid = CLEAN_ID_PATTERN.matcher(iid.toLowerCase()).replaceAll("_");
		while (iid.endsWith("_")) {
			iid = iid.substring(0, iid.length() - 1);
		}
		return iid;
	}
	public static String[] BOTS = {
		"google",
		"slurp",
		"msn",
		"baidu", 
		"ask", 
		"crawl", 
		"lycos", 
		"archiver",
		"sogou",
		"sosospider"
	};
	/**
	 * Returns the first token from BOTS, in array order, found anywhere in the lowercased
	 * User-Agent, or null. Matching is by plain substring, so "ask" matches any agent containing
	 * those letters.
	 */
	public static String getBot(HttpServletRequest req) {
    	String ua = req.getHeader("User-Agent");
    	if (ua == null) {
    		return null;
    	}
    	ua = ua.toLowerCase();    	
    	for (String b: BOTS) {
    		if (ua.indexOf(b) >= 0 ) {	
    			return b;
    		}
    	}
    	return null;
    }
	/**
	 * The first cookie with the given name wins; dv is returned when there are no cookies or none
	 * matches.
	 */
	public static String getCookieValue(HttpServletRequest req, String name, String dv) {
		Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return dv;
		}
		for (Cookie c: cookies) {
			if (name.equals(c.getName())) {
				return c.getValue();
			}
		}
		return dv;
	}
	
	public static interface Site extends Serializable {
		public static final long serialVersionUID = 0L;
		/**
		 * Fallback site: both ids come from the DEFAULT_SITE setting, then the SITE system
		 * property, then "0", read again on each call. GET always answers null.
		 */
		public static final Site NULL = new Site() {
			public String getSid() { return ApplicationConfig.getString("DEFAULT_SITE", System.getProperty("SITE", "0")); }
			public String getHsid() { return ApplicationConfig.getString("DEFAULT_SITE", System.getProperty("SITE", "0")); }
			public Object GET(String type) { return null; }
		};
		public String getSid();
		public String getHsid();
		public Object GET(String type);
	}	
	
	public static interface SiteResolver {
		public Site getSite(ApplicationContext ctx);
	}
	/**
	 * Translates the string, then replaces each $NAME with the context's value for NAME
	 * (or with NAME itself when the context has none).
	 */
	public static final String format_string(final String str, ApplicationContext ctx) {
		if (str == null)
			return str;
		// Translation happens first, so the $NAME markers replaced are those in the translated
		// text.
		String x = ctx.i18n(str);		
		int beg = 0;
		int end = 0;
		int p1 = x.indexOf("$");
		if (p1 < 0) return x;
		StringBuffer sx = new StringBuffer();
		// Text before the first $ is copied as is, and beg then points at the first name
		// character.
		if (p1 >= 0) {
			sx.append(x.substring(beg, p1));
			beg = p1 + 1;
		}
		end = x.length();
		int i = beg;
		for (; i <= end; i++) {
			// A name ends at the first character that is not a letter, digit or '_', or at the
			// end. For "Hi $USER!", "Hi " is copied and the name ends at '!'. getString("USER"),
			// or "USER" itself if that is null, is appended; with no further $ the loop ends with
			// i on '!'.
			if (i >= end || !(Character.isLetterOrDigit(x.charAt(i)) || '_'==x.charAt(i))) {
				String s = x.substring(p1 + 1, i);
				String is = ctx.getString(s);
				if (is == null)
					is = s;
				sx.append(is);				
				// Searching from i keeps the terminating character, which is copied along with the
				// text up to the next $.
				p1 = x.indexOf("$", i);
				if (p1 < 0)
					break;
				sx.append(x.substring(i, p1));
				i = p1 + 1;
			}
		}
		// Copies the tail after the last name, such as the "!" above. When the last name ran to
		// the end, i equals end and nothing is added.
		if (i < end) {
			sx.append(x.substring(i, end));
		}
		return sx.toString();
	}
	/**
	 * Reads a public field, own or inherited, by reflection. A null owner, a missing or
	 * inaccessible field, or any other failure gives null.
	 */
	public static Object getFieldValue(Object owner, String name) {
		try {
			if (owner == null) {
				return null;
			}
			Field f = owner.getClass().getField(name);
			if (f == null) {
				return null;
			}
			return f.get(owner);
		} catch (Exception e) {
			return null;
		}
	}
	public static final String toString(InputStream is) throws IOException {
		return toString(is, "UTF-8", true);
	}

	public static final String toString(InputStream is, String enc) throws IOException {
		return toString(is, enc, true);
	}

	/**
	 * Reads line by line and rejoins with "\n", so "\r\n" endings become "\n" and a trailing line
	 * break is dropped: "a\r\nb\n" gives "a\nb". A null stream gives null. With closeStream set,
	 * the stream is closed even when reading fails.
	 */
	public static final String toString(InputStream is, String enc, boolean closeStream) throws IOException {
		if (is == null)
			return null;
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, enc));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(line);
			}
			return sb.toString();
		} finally {
			if (closeStream)
				is.close();
		}
	}

	/**
	 * Joins with "||". Any "||" inside an element is first rewritten to "^^" so split11 can split
	 * the result back, e.g. a||b and c give "a^^b||c". Input that Validator.empty reports as empty
	 * gives "".
	 */
	public static final String iis(String[] strs) {
		if (Validator.empty(strs)) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (String s : strs) {
			if (sb.length()>0) {
				sb.append("||");
			}
			while(s.indexOf("||")>=0) {
				s = s.replaceAll("\\Q||\\E", "^^");
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Joins the integers with "||", e.g. 1, 2, 3 gives "1||2||3".
	 */
	public static final String iii(Collection<Integer> ids) {
		if (Validator.empty(ids)) { 
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (Integer i : ids) {
			if (sb.length()>0) {
				sb.append("||");
			}
			sb.append(i);
		}
		return sb.toString();
	}
	/**
	 * Collection form of the array iis above, with the same "^^" rewriting.
	 */
	public static final String iis(Collection<String> ids) {
		if (Validator.empty(ids)) { 
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (String s : ids) {
			if (sb.length()>0) {
				sb.append("||");
			}		
			while(s.indexOf("||")>=0) {
				s = s.replaceAll("\\Q||\\E", "^^");
			}
			sb.append(s);
		}
		return sb.toString();
	}	
	
	/**
	 * Maps op type to handler in one map shared across the process; the two link handlers are
	 * installed when the class loads.
	 */
	private static final Map<String, OpHandler> OP_HANDLERS = new HashMap<String, OpHandler>();
	static {
		OP_HANDLERS.put("_LINKS_", new _LINKS_());
		OP_HANDLERS.put("_LINK_", new _LINK_());
	}
	
	/**
	 * Registering an existing type replaces its handler and only logs a warning.
	 */
	public static void setOpHandler(String type, OpHandler handler) {
		if (getOpHandler(type) != null) {
			LOG.warn("Warning : There is already a handler for " + type);
		}
		OP_HANDLERS.put(type, handler);
	}
	public static OpHandler getOpHandler(String type) {
		return OP_HANDLERS.get(type);
	}
	
	/**
	 * op holds two references split at the first comma: the first must yield the NavLinks and the
	 * second a NavLinks.Wrapper, both resolved through NavUtil.callMethod. Missing links or a
	 * failure while resolving gives Renderer.NULL.
	 */
	private static final class _LINKS_ implements OpHandler {		
		public Renderer handle(ApplicationContext ctx, String type, String id, String op) {
			int i = op.indexOf(",");
			String iid = op.substring(0, i).trim();
			String fid = op.substring(i + 1).trim();
			try {
				NavLinks lnks = (NavLinks)NavUtil.callMethod(ctx, iid);
				if (lnks == null) {
					return Renderer.NULL;
				}
				NavLinks.Wrapper f = (NavLinks.Wrapper)NavUtil.callMethod(ctx, fid);
				return new NavLinks.WrappedLinks(f, lnks);
			} catch (Exception e) {
				e.printStackTrace();
				return Renderer.NULL;
			}			
		}
	}
	
	/**
	 * Single-link counterpart of _LINKS_, using the same "links,wrapper" op format and producing a
	 * Link.WrappedLink.
	 */
	private static final class _LINK_ implements OpHandler {
		public Renderer handle(ApplicationContext ctx, String type, String id, String op) {
			int i = op.indexOf(",");
			String iid = op.substring(0, i).trim();
			String fid = op.substring(i + 1).trim();
			try {
				Link lnks = (Link)NavUtil.callMethod(ctx, iid);
				if (lnks == null) {
					return Renderer.NULL;
				}
				Link.Wrapper f = (Link.Wrapper)NavUtil.callMethod(ctx, fid);
				return new Link.WrappedLink(f, lnks);
			} catch (Exception e) {
				e.printStackTrace();
				return Renderer.NULL;
			}			
		}
	}
	
}
