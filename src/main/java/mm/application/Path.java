package mm.application;

import java.util.Map;
import java.util.regex.Pattern;

public class Path {
	private String key;

	@Override
	public String toString() {
		return key;
	}

	public String getKey() {
		return key;
	}

	private Element elts[];

	public Path(Element[] elts) {
		this.elts = elts;
		key = _getKey();
	}

	/**
	 * Joins without a leading slash; a variable's value comes from m, then from the context, then
	 * from the default.
	 */
	public String getPath(ApplicationContext actx, Map<String, String> m) {
		StringBuilder sb = new StringBuilder();
		int l = elts.length;
		for (int i = 0; i < l; i++) {
			if (i > 0)
				sb.append("/");
			sb.append(elts[i].getPath(actx, m));
		}
		return sb.toString();
	}

	private String _getKey() {
		StringBuilder sb = new StringBuilder();
		int l = elts.length;
		for (int i = 0; i < l; i++) {
			if (i > 0)
				sb.append("/");
			if (elts[i].fixedValue != null)
				sb.append(elts[i].fixedValue);
			else
				sb.append("*");
		}
		return sb.toString();
	}

	/**
	 * Every element is preceded by '/', so base "/app" with fixed "user" and id=7 yields
	 * "/app/user/7".
	 */
	public String path(Map<String, String> m, String base) {
		StringBuilder sb = new StringBuilder(base);
		for (Element e : elts) {
			sb.append("/");
			sb.append(e.value(m));
		}
		return sb.toString();
	}

	/**
	 * Values go into m as elements match, so a failed match can leave partial entries behind.
	 */
	public boolean matches(String[] vs, Map<String, String> m) {
		if (vs.length != elts.length)
			return false;
		int l = elts.length;
		for (int i = 0; i < l; i++) {
			String v = vs[i];
			if (elts[i].matches(v))
				m.put(elts[i].name, v);
			else
				return false;
		}
		return true;
	}

	public static class Element {
		private Pattern pattern;
		private String name;
		private String fixedValue = null;
		private String defaultValue = null;

		public Element(Pattern pattern, String name, String fixedValue, String defaultValue) {
			this.pattern = pattern;
			this.name = name;
			this.fixedValue = fixedValue;
			this.defaultValue = defaultValue;
		}

		public String value(Map<String, String> m) {
			if (fixedValue != null)
				return fixedValue;
			String v = m == null ? null : m.get(name);
			// An empty value counts as missing here, unlike getPath, which falls back only on
			// null.
			return v == null || v.length() == 0 ? defaultValue : v;
		}

		/**
		 * Variable elements accept anything; the pattern, when present, is consulted only for
		 * fixed elements.
		 */
		public boolean matches(String val) {
			if (fixedValue == null)
				return true;
			return pattern == null ? fixedValue.equals(val) : pattern.matcher(val).matches();
		}

		public String getPath(ApplicationContext actx, Map<String, String> m) {
			if (fixedValue != null)
				return fixedValue;

			String v = m == null ? null : m.get(name);
			if (v == null)
				v = actx.getString(name);
			return v == null ? defaultValue : v;
		}

		@Override
		public String toString() {
			return "Name=" + name + ":fixed=" + fixedValue;
		}
	}
}
