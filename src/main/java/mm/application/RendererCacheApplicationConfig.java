/*
 * Caches rendered page output as files, per configured class and op. init_cache_config registers
 * configurations from tree nodes. Callers fetch one with getApplicationConfig, build a JSON key
 * with getCacheKey, try getCachedRenderer, and on a miss write the output with setCachedRenderer.
 * Each key gets its own directory, named by the MD5 hex of the key JSON, holding timestamp-named
 * .html pages and matching .desc files.
 */
package mm.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import mm.servlet.Renderer;
import mm.servlet.Renderer.Str;
import mm.util.tree.TreeNode;

import net.sf.json.JSONObject;

class RendererCacheApplicationConfig {
	/**
	 * Keyed "Class-op"; filled by init_cache_config and read by getApplicationConfig.
	 */
	private final static Map<String, RendererCacheApplicationConfig> configs = new HashMap<String, RendererCacheApplicationConfig>();
	private String className;
	private String op;
	private String encoding = "UTF-8";
	private String context_params[];
	private String session_params[];
	private String request_params[];

	private RendererCacheApplicationConfig(final String className, final String op) {
		this.className = className;
		this.op = op;
	}

	/**
	 * Five days in milliseconds; a page whose file-name timestamp is older than this is ignored.
	 */
	private static long CACHE_TIME = 5 * 24 * 60 * 60 * 1000;
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	/**
	 * SimpleDateFormat keeps internal state, so the shared instance is used only under the class
	 * lock.
	 */
	public final static synchronized String format(final Date date) {
		return DATE_FORMAT.format(date);
	}

	public final static synchronized Date parse(final String str) throws ParseException {
		return DATE_FORMAT.parse(str);
	}

	/**
	 * Only regular .html files count as cached pages, which leaves the .desc files out.
	 */
	public final static FileFilter HTML_FF = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(".html") && !file.isDirectory();
		}
	};

	/**
	 * Picks the newest by modification time; on ties the earlier entry wins, and null or empty
	 * input gives null.
	 */
	public static File latest(final File[] fs) {
		if (fs == null || fs.length == 0)
			return null;

		File f = fs[0];
		for (int i = 1; i < fs.length; i++) {
			if (fs[i].lastModified() > f.lastModified())
				f = fs[i];
		}
		return f;
	}

	public static void init_cache_config(final TreeNode config) {
		if (config == null || config.getChildren() == null)
			return;
		// Each child ID must have the form "Class#op", e.g. "Foo#list", registered under
		// "Foo-list". An absent request, session or context attribute leaves that group out of the
		// key.
		for (final TreeNode _c : config.getChildren()) {
			String id = _c.getID();
			int p = id.indexOf("#");
			String className = id.substring(0, p);
			String op = id.substring(p + 1);
			RendererCacheApplicationConfig c = new RendererCacheApplicationConfig(className, op);
			c.request_params = _get_params(_c.getString("request"));
			c.session_params = _get_params(_c.getString("session"));
			c.context_params = _get_params(_c.getString("context"));
			String key = _get_config_key(className, op);
			configs.put(key, c);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(className).append("#").append(op);
		sb.append(" context=").append(this.context_params == null ? "null" : Arrays.asList(this.context_params));
		sb.append(" request=").append(this.request_params == null ? "null" : Arrays.asList(this.request_params));
		sb.append(" session=").append(this.session_params == null ? "null" : Arrays.asList(this.session_params));
		return sb.toString();
	}

	/**
	 * Splits on '/' and trims, so "page / sort" gives ["page", "sort"].
	 */
	private static String[] _get_params(final String str) {
		if (str == null)
			return null;
		String[] ss = str.split("/");
		for (int i = 0; i < ss.length; i++) {
			ss[i] = ss[i].trim();
		}
		return ss;
	}

	private static String _get_config_key(final String className, final String op) {
		StringBuffer sb = new StringBuffer();
		sb.append(className).append("-").append(op);
		return sb.toString();
	}

	static RendererCacheApplicationConfig getApplicationConfig(final String className, final String op) {
		String key = _get_config_key(className, op);
		return configs.get(key);
	}

	private InputStream get_input_stream(final ApplicationContext actx, final JSONObject json) throws IOException {
		File file = getDir(actx, json);
		File[] fs=file.listFiles(HTML_FF);
		if (fs != null) {
			file = latest(fs);
			if (file != null) {
				try {
					// Age comes from the timestamp in the file name, while the newest file is
					// chosen by modification time. A name that does not parse is printed and
					// treated as a miss.
					long old = new Date().getTime() - parse(file.getName()).getTime();
					if (old < CACHE_TIME) {
						System.out.println("OLD OK : =>" + file);
						return new FileInputStream(file);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	private File getDir(final ApplicationContext actx, final JSONObject json) {
		// Equal key JSON hashes to the same directory, so requests with the same chosen values
		// share one entry. The path also separates web applications by context path and configs by
		// class and op.
		final String k = ApplicationUtil.__hex_md5(json.toString());
		StringBuffer sb = new StringBuffer();
		sb.append("/tmp/cache/").append("site").append(actx.request().getContextPath()).append("/").append(className).append("-").append(op).append("/")
				.append(k);

		return new File(sb.toString());
	}

	/**
	 * Groups values under "C", "R" and "S", omitting groups with no configured names; e.g. request
	 * names ["page"] with page=2 give {"R":{"page":"2"}}. The session group is left out when no
	 * session exists, since getSession(false) does not create one.
	 */
	JSONObject getCacheKey(final ApplicationContext actx) {
		JSONObject json = new JSONObject();
		// context params
		if (context_params != null && context_params.length > 0) {
			JSONObject C = new JSONObject();
			json.put("C", C);
			for (String p : context_params) {
				C.put(p, actx.getString(p));
			}
		}
		if (request_params != null && request_params.length > 0) {
			JSONObject R = new JSONObject();
			json.put("R", R);
			HttpServletRequest req = actx.request();
			for (String p : request_params) {
				R.put(p, req.getParameter(p));
			}
		}
		if (session_params != null && session_params.length > 0) {
			HttpSession s = actx.request().getSession(false);
			if (s != null) {
				JSONObject S = new JSONObject();
				json.put("S", S);
				for (String p : session_params) {
					Object o = s.getAttribute(p);
					S.put(p, o == null ? null : o.toString());
				}
			}
		}
		return json;
	}

	Renderer getCachedRenderer(final ApplicationContext actx, final JSONObject json) throws IOException {
		// A nocache request parameter forces a miss, so the caller renders and stores a fresh
		// page.
		if (actx.request().getParameter("nocache") != null) {
			return null;
		}
		InputStream is = get_input_stream(actx, json);
		System.out.println("==== Get cached ====" + json + (is == null ? " null " : " cached"));
		if (is == null)
			return null;
		BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
		StringBuffer sb = new StringBuffer();
		String line = null;
		// Lines are rejoined with '\n', so line endings are normalised and every line read ends
		// with '\n'.
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\n");
		}
		br.close();
		return new Str(sb.toString());
	}

	void setCachedRenderer(final ApplicationContext actx, final JSONObject json, final Renderer r) throws IOException {
		Date n = new Date();
		// The name has one-second resolution, so two writes for one key within the same second
		// target the same file.
		String fname = format(n);
		File file = getDir(actx, json);
		if (!file.exists())
			file.mkdirs();

		file = new File(file, fname + ".html");
		FileOutputStream out = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, encoding));
		boolean rendered = false;
		try {
			r.render(pw, actx);
			rendered = true;
		} finally {
			pw.close();
			// a partial page is not kept, or it would be served as the cached one
			if (!rendered)
				file.delete();
		}

		// The .desc file beside the page records the key JSON in UTF-8, since the directory name
		// is only a hash of it.
		file = new File(file.getParentFile(), fname + ".desc");
		out = new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
