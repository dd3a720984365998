/*
 * Builds page renderers from theme configuration and from compact text specs. setComponents reads
 * a template name and a '/'-separated component list from the theme, recursing for '$' and '&'
 * references. It then either injects each child renderer into a public field of the template or
 * gathers the children into a Renderers. Plain specs go through parseRenderer to getRenderer,
 * which checks the file cache before createRenderer instantiates a theme class and invokes its op
 * method by reflection. Wrapper chains are built by getWrapper and callMethod, and all method
 * lookups share METHOD_CACHE.
 */
package mm.application;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import mm.application.ApplicationUtil.OpHandler;
import mm.servlet.Renderer;
import mm.servlet.Renderer.Renderers;
import mm.servlet.Wrapper;
import mm.servlet.Wrapper.WrappedRenderer;
import mm.servlet.Wrapper.Wrappers;
import mm.util.Validator;
import mm.util.tree.TreeNode;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NavUtil {
	static Logger LOG = LoggerFactory.getLogger(NavUtil.class);
	private static final boolean DEBUG = false;

	/**
	 *  Parses a spec of the form name[:op][(arg)][[wrapper]] into a renderer.
	 */
	private static final Renderer parseRenderer(String name, ApplicationContext actx) {
		LOG.debug("__getRenderer "+name);
		String wstr=null;
		// The wrapper suffix is stripped first, so the later lastIndexOf(")") sees only the
		// argument part; e.g. "Foo:list(x)[W]" gives wstr "W", then arg "x", then cname "Foo" and
		// op "list". A bracket at position 0 is not treated as a suffix.
		int pos=name.indexOf("[");
		if(pos>0){
			wstr=name.substring(pos+1,name.indexOf("]", pos));
			name=name.substring(0,pos).trim();
		}
		
		String arg = null;
		pos = name.indexOf("(");
		if (pos > 0) {
			// lastIndexOf lets the argument itself contain parentheses.
			arg = name.substring(pos + 1, name.lastIndexOf(")"));
			name = name.substring(0, pos).trim();
		}
		String cname = name;
		String op = null;
		// The split is at the first colon, so the op part may itself contain colons.
		if ((pos = name.indexOf(":")) > 0) {
			op = name.substring(pos + 1).trim();
			cname = name.substring(0, pos).trim();
		}
		try{
		return getRenderer(actx, cname, op,  arg,wstr,false);
		}catch(Throwable e){
			LOG.warn("Can not get renderer for "+name);
			e.printStackTrace();
			return Renderer.NULL;
		}
	}

	/**
	 * Returns one of four results. With a template, it returns the template for cid (or the
	 * top-level template when cid is null) with its component fields filled. With no template
	 * named, it returns a bare renderer or a Renderers. It returns null if the template cannot be
	 * created, and defaultr when neither a template name nor cid is given.
	 */
	public static Renderer setComponents(ApplicationContext actx, TreeNode config, String cid, Renderer defaultr) {
		Theme theme = actx.get_theme();
		// An explicit config overrides the theme's own config and is passed down to every
		// recursive call.
		TreeNode ths = config == null ? theme.config : config;
		String name = Theme.getTemplateName(theme, ths, cid, actx.getString("admin"), actx.getString("admin_sp"));
		if (!(name == null || name.length() == 0) || cid != null) {
			Renderer template = null;
			Class<?> clz = null;
			try {
				if (name != null) {
					template = (Renderer) actx.get_theme().getInstance(name, actx);
					// Only the top-level template is stored in the context; nested ones are
					// reachable only through the fields they are injected into.
					if (cid == null) {
						actx.set(ApplicationContext.UI_TEMPLATE_KEY, template);
					}
					clz = template.getClass();
				}
			} catch (Exception ex) {
				LOG.warn("ERROR trying to get template for:" + cid);
				ex.printStackTrace();
				return null;
			}

			String components = Theme.getComponentsName(actx.get_theme(), ths, cid, name);

			// A template with no components is returned unchanged; when no template was created
			// either, this returns null.
			if (components == null || components.length() == 0)
				return template;

			// The wrapper configured under cid._WRAPPER_ is applied only in the no-template case,
			// around each component; a failure building it is printed and leaves w null.
			String wstr=Theme.getString(actx.get_theme(), ths, cid+"._WRAPPER_",true);
			Wrapper w=null;
			LOG.debug("Set template=" + name + "  components=" + components + " cid=" + cid + " wstr="+wstr);
			try{
				w=Validator.empty(wstr)?null:getWrapper(actx, wstr);
			}catch(Exception e){
				e.printStackTrace();
			}
			String[] cs = components.split("/");
			Renderer[] rs = null;
			// rs is needed only when several components are collected without a template; a single
			// component returns directly from the loop.
			if (template == null && cs.length > 1) {
				rs = new Renderer[cs.length];
			}
			for (int i = 0; i < cs.length; i++) {
				String com = cs[i];
				String cn = com;
				String path = com;
				LOG.debug("set "+com+"  temp="+template);
				char c = com.charAt(0);
				// A leading '&' or '$' marks a reference: "&nav:menu" gives field name "nav" and
				// config id "menu", while "&nav" uses "nav" for both.
				boolean hasRef = c == '&' || c == '$';
				if (hasRef) {
					int p = com.indexOf(":");
					if (p > 0) {
						path = com.substring(p + 1).trim();
						cn = com.substring(1, p).trim();
					} else {
						cn = com.substring(1);
						path = cn;
					}
				}

				Renderer r = null;
				// '$' resolves a nested component only under a template, otherwise falls back to
				// defaultr, and then applies the wrapper configured for that id; '&' always
				// recurses and adds no wrapper of its own.
				if (c == '$') {
					Renderer er = defaultr;

					if (template != null) {
						er = setComponents(actx, ths, path, defaultr);
					}
					if (er == null)
						er = defaultr;
					String wstr0=Theme.getString(actx.get_theme(), ths, path+"._WRAPPER_",true);
					LOG.debug("CompnentId " + path+ " wstr="+wstr0);
					Wrapper w0=null;
					try{
						w0=Validator.empty(wstr0)?null:getWrapper(actx, wstr0);
					}catch(Exception e){
						e.printStackTrace();
					}
					r = wrap(w0,er);
				} else if (c == '&') {
					r = setComponents(actx, ths, path, defaultr);
				} else {
					if (template != null) {
						LOG.warn("ERROR====== trying to init " + cn);
					}
					r = parseRenderer(path, actx);
				}

				// Under a template the result goes into the public field named cn; a missing field
				// skips this component, and a null result leaves the field untouched.
				if (template != null) {
					if (r != null) {
						Field field = null;
						if (clz != null) {
							try {
								field = clz.getField(cn);
							} catch (NoSuchFieldException ex) {
								ex.printStackTrace();
								continue;
							}
						}

						try {
							// Array fields receive the list behind a Renderers, or a one-element
							// array holding a single renderer.
							if (field.getType().isArray()) {
								if (r instanceof Renderers) {
									field.set(template, ((Renderers) r).getRenderers());
								} else {
									field.set(template, new Renderer[] { r });
								}
							} else
								field.set(template, r);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (cs.length == 1) {
						return wrap(w,r);
					} else {
						rs[i] = wrap(w,r);
					}
				}
			}
			return template != null ? template : new Renderers(rs);
		}
		return defaultr;
	}

	/**
	 * A null renderer with a wrapper becomes Renderer.NULL so the wrapper still has something to
	 * wrap; with no wrapper, null passes through.
	 */
	private static final Renderer wrap(Wrapper w, Renderer r){
		return r==null?(w==null?null:Renderer.NULL):(w==null?r:new WrappedRenderer(w,r));
	}

	/**
	 * Names starting with '_' go to a registered OpHandler; other names are theme classes whose op
	 * method, if any, must return a Renderer, otherwise null is returned.
	 */
	private static final Renderer createRenderer(ApplicationContext actx, String name, String op, String arg,String wstr, boolean reqOp) throws Exception {
		final Wrapper w=wstr==null?null:getWrapper(actx,wstr);
		if ('_' == name.charAt(0)) {
			final OpHandler h = ApplicationUtil.getOpHandler(name);
			if (h == null) {
				LOG.error("Not handled : " + name);
				return null;
			}
			return wrap(w,do_handler(h, actx, name, op, arg));
		}

		// With an op, the theme singleton is the method target; without one, the object from
		// getInstance is itself the result.
		Object t = op == null ? actx.get_theme().getInstance(name, actx) : actx.get_theme().singleton(name);
		// With no object, the class is resolved by name so a method can still be found; invoking
		// it with a null target works only for static methods.
		Class<?> cl = t == null ? actx.get_theme().__resolveClass(name) : t.getClass();
		Object result = t;
		if (op != null) {
			final boolean no_arg = arg == null || arg.trim().length() == 0;
			// 11 selects an (ApplicationContext) signature and 12 an (ApplicationContext, String)
			// one in lookupMethod.
			final int type = no_arg ? 11 : 12;
			Method m = null;
			String m_name = null;
			// With reqOp, the request's op parameter refines the method: op "list" with op=json
			// looks up "list_json", and op "_NULL_" uses the parameter alone; the plain op is the
			// fallback.
			if (reqOp) {
				m_name = actx.request().getParameter("op");
				if (m_name != null) {
					m = lookupMethod(cl, name, "_NULL_".equals(op) ? m_name : op + "_" + m_name, type);
				}
			}
			if (m == null) {
				m = lookupMethod(cl, name, op, type);
			}
			if (m == null) {
				throw new IOException("No such method " + name + ":" + op + ":" + m_name);
			}
			result = no_arg ? m.invoke(t, actx) : m.invoke(t, actx, arg);
		}
		// A non-null result that is not a Renderer yields null rather than a ClassCastException.
		if (!(result instanceof Renderer) && result != null) {
			return null;
		}
		return wrap(w,(Renderer) result);
	}

	/**
	 * A '-' separated spec such as "A-B:x" builds one wrapper per part through callMethod,
	 * combined in order into a Wrappers.
	 */
	private static final Wrapper getWrapper(final ApplicationContext actx, final String wstr ) throws Exception {
		if(wstr.indexOf("-")<0)
			return (Wrapper)callMethod(actx,wstr);
		String[] ss=wstr.split("-");
		Wrapper [] ws=new Wrapper[ss.length];
		for(int i=0;i<ss.length;i++){
			ws[i]=(Wrapper)callMethod(actx,ss[i]);
		}
		return new Wrappers(ws);
	}	
	/**
	 * Resolves "name" to a theme instance, or "name:op" to the result of op(ApplicationContext) on
	 * the theme singleton. Without a theme or instance, the class is loaded by Class.forName. A
	 * missing method is logged, and the object itself is returned.
	 */
	public static final Object callMethod(final ApplicationContext actx, final String wstr ) throws Exception {
		int pos = wstr.indexOf(":");
		String name = wstr;
		String op = null;
		if (pos > 0) {
			name = wstr.substring(0, pos);
			op = wstr.substring(pos + 1);
		}
		Theme t = actx.get_theme();
		Object w = t == null ? null : (op == null ? t.getInstance(name, actx) : t.singleton(name));

		Class<?> cl = w == null ? Class.forName(name) : w.getClass();
		Object result = w;
		if (op != null) {
			Method m = lookupMethod(cl, name, op, 11);// CONTEXT_PARAM_TYPES
			if (m == null) {
				LOG.error("Can not get method " + cl + ":" + op + "!!");
			} else {
				result = m.invoke(w, actx);
			}
		}
		return result;
	}

	/**
	 * type picks the parameter list: 1 is (HttpServletRequest), 12 is (ApplicationContext,
	 * String), any other value (ApplicationContext).
	 */
	private static final Method lookupMethod(Class<?> cl, String name, String op, int type) {
		Class<?>[] cls = CONTEXT_PARAM_TYPES;
		if (type == 1) {
			cls = REQUEST_PARAM_TYPES;
		} else if (type == 12) {
			cls = CONTEXT_STRING_PARAM_TYPES;
		}
		// The key uses the configured name, not the class, e.g. "Foo.list:11". A failed lookup is
		// stored as DUMMY_METHOD so reflection is not retried, since ConcurrentHashMap cannot hold
		// null values.
		final String key = name + "." + op + ":" + type;
		Method m = METHOD_CACHE.get(key);
		if (m == null) {
			try {
				m = cl.getMethod(op, cls);
				METHOD_CACHE.put(key, m);
			} catch (Exception ex) {
				METHOD_CACHE.put(key, DUMMY_METHOD);
			}
		}
		return m == DUMMY_METHOD ? null : m;
	}

	/**
	 * Shared by all threads; entries are added and never removed.
	 */
	private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<String, Method>();

	private static final Class<?>[] REQUEST_PARAM_TYPES = { HttpServletRequest.class };
	private static final Class<?>[] CONTEXT_PARAM_TYPES = { ApplicationContext.class };
	private static final Class<?>[] CONTEXT_STRING_PARAM_TYPES = { ApplicationContext.class, String.class };

	// Cached in place of methods that could not be found
	private static final Method DUMMY_METHOD = createDummyMethod();

	/**
	 * getMethod finds only public methods, so __DUMMY__ must stay public; a failure here aborts
	 * class initialisation.
	 */
	private static final Method createDummyMethod() {
		try {
			return NavUtil.class.getMethod("__DUMMY__", new Class[] {});
		} catch (Exception ex) {
			LOG.debug("Huh???");
			ex.printStackTrace();
			throw new RuntimeException("THIS SHOUlD NEVER HAPPEN !!!");
		}
	}

	/**
	 * Exists only as the target of DUMMY_METHOD and throws if invoked.
	 */
	public static final void __DUMMY__() {
		throw new RuntimeException("DUMMY METHOD GET CALLED ");
	}

	/**
	 * The cache config is looked up by name and arg. On a hit the stored page is returned without
	 * calling the handler. On a miss the handler's renderer is rendered into the cache and then
	 * returned.
	 */
	private static final Renderer do_handler(final OpHandler h, final ApplicationContext actx, final String name, final String op, final String arg)
			throws Exception {
		final RendererCacheApplicationConfig config = RendererCacheApplicationConfig.getApplicationConfig(name, arg);
		if (config == null)
			return h.handle(actx, name, op, arg);
		final JSONObject json = config.getCacheKey(actx);
		Renderer r = config.getCachedRenderer(actx, json);
		if (r != null)
			return r;
		Renderer cr = h.handle(actx, name, op, arg);
		config.setCachedRenderer(actx, json, cr);
		return cr;
	}

	/**
	 * Same caching as do_handler, but keyed by name and op; without a config the call goes
	 * straight to createRenderer.
	 */
	static final Renderer getRenderer(ApplicationContext actx, String name, String op, String arg, String wstr, boolean reqOp) throws Exception {
		final RendererCacheApplicationConfig config = RendererCacheApplicationConfig.getApplicationConfig(name, op);
		if (config == null)
			return createRenderer(actx,name,op,arg,wstr,reqOp);
		final JSONObject json = config.getCacheKey(actx);
		Renderer r = config.getCachedRenderer(actx, json);
		if (r != null)
			return r;
		Renderer cr = createRenderer(actx,name,op,arg,wstr,reqOp);
		config.setCachedRenderer(actx, json, cr);
		return cr;
	}
}
