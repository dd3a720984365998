package mm.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import mm.ui.Content;
import mm.ui.Customizable;
import mm.ui.Parameters;
import mm.util.Validator;
import mm.util.tree.TreeNode;
import mm.util.tree.TreeNodeIF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An utility class that represents the theme of an application. A theme is
 * applied to config trees to dynamically change some of their values.
 * 
 */
class Theme {
	
	static Logger LOG = LoggerFactory.getLogger(Theme.class);

	static final boolean XDEBUG = false;

	static final boolean DEBUG = false;

	/**
	 * The themes cache.
	 */
	private static Map<String, Theme> THEME_CACHE = Collections.synchronizedMap(new HashMap<String, Theme>());

	/**
	 * The singletons cache.
	 */
	private static Map<String, Object> SINGLETONS = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * The parameters cache, that is a mapping from alias to <attribute,value>
	 * mappings.
	 * 
	 * @see Parameters
	 */
	private Map<String, Map<String, String>> PARAMETERS_CACHE = new HashMap<String, Map<String, String>>();
	/**
	 * The tree that represents this theme.
	 */
	TreeNode config;
	/**
	 * The parent theme (for manually configured themes).
	 */
	private Theme parent;
	/**
	 * A mapping from node ids to the nodes of the theme's config tree.
	 */
	private Map<String, TreeNode> theme_node_map = new HashMap<String, TreeNode>();
	/**
	 * The mapping from alias to actual classes for this theme.
	 */
	private Map<String, Class> alias_map = null;

	/**
	 * Sole constructor. Creates a Theme object wrapping the given config tree.
	 * 
	 * @param config
	 *            The tree that represents this theme.
	 */
	public Theme(TreeNode config) {
		this.config = config;
		map();
		_alias();
	}

	@Override
	public String toString() {
		return config + "\nparent= " + parent;
	}

	// ================================================================================
	/**
	 * Maps the nodes of the config tree by their id, logging duplicate nodes.
	 */
	public void map() {
		// The map is cleared first so that ids removed from the tree do not stay resolvable.
		theme_node_map.clear();
		Collection duplicates = new LinkedList();

		TreeNode.map(config, theme_node_map, duplicates);

		if (duplicates.size() != 0) {
			LOG.warn("Theme - Warning : Duplicate nodes ...."
					+ duplicates.size());
			for (TreeNode node : (Collection<TreeNode>) duplicates)
				LOG.info(node.toString());
		}
	}
	// ================================================================================
	// Parameters
	// ================================================================================
	/**
	 * Sets the cache where the parameters sets are found.
	 * 
	 * @param cache
	 *            A mapping from aliases to <attribute,value> mappings.
	 */
	public void setParametersCache(Map<String, Map<String, String>> cache) {
		// A null cache keeps the current one. A given map is used itself, not copied, so cached
		// parameter sets are written into it.
		if (cache != null)
			PARAMETERS_CACHE = cache;
	}
	// ==============================================================================
	// PUBLIC CREATION API
	// ==============================================================================
	/**
	 * Creates an object instance based on a class and/or alias name, using a
	 * given app context to parameterize the instance.
	 * 
	 * @param name
	 *            The alias name or class name of the object to create.
	 * @param context
	 *            The application context.
	 * @return The created object, or null if instance could not be created.
	 */
	public Object getInstance(String name, ApplicationContext context) {
		try {
			Object i = __resolveClass(name).newInstance();
			__parameterize(i, name, context);
			return i;
		} catch (Exception exc) {
			// Any failure, from resolving, instantiating or parameterizing, yields null.
			LOG.warn("Error creating class " + name, exc);
			return null;
		}
	}

	/**
	 * Gets an instance for the specified class using the internal
	 * application's request if any.
	 * 
	 * @param cl
	 *            The target class to instanciate.
	 * @param context
	 *            The application context.
	 * @return The instance, or null if it cannot be created.
	 */
	public <T> T GetInstance(Class<T> cl, ApplicationContext context) {
		try {
			Class resolved = cl;
			try {
				// If resolution fails, the requested class itself is instantiated.
				resolved = __resolveClass(cl.getName());
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			Object instance = null;
			// A static GetInstance(HttpServletRequest) factory is tried first, receiving a null
			// request when there is no context. The no-arg constructor is used if the factory is
			// absent, fails, or returns null.
			try {
				instance = resolved.getMethod("GetInstance",
						new Class[] { HttpServletRequest.class }).invoke(
						null,
						new Object[] { context == null ? null : context
								.request() });
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			if (instance == null)
				instance = resolved.newInstance();
			// Parameters are keyed by the requested class name, not the resolved one.
			__parameterize(instance, cl.getName(), context);
			return (T) instance;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}

	/**
	 * Gets a singleton instance for the specified class.
	 * <p>
	 * This methods looks for a previous instance in the cache before creating a new
	 * one.
	 * 
	 * @param cl
	 *            The target class to instanciate.
	 * @return The instance, or null if it cannot be created.
	 */
	final public <T> T singleton(Class<T> cl) {
		return (T) singleton(cl.getName());
	}

	/**
	 * Gets a singleton instance for the specified class.
	 * <p>
	 * This methods looks for a previous instance in the cache before creating a new
	 * one.
	 * 
	 * @param name
	 *            The name of the target class to instanciate.
	 * @return The instance, or null if it cannot be created.
	 */
	final public Object singleton(String name) {
		// Boolean.FALSE marks a class that failed to instantiate, so the failure is remembered and
		// creation is not retried on later calls.
		Object so = SINGLETONS.get(name);
		if (so == Boolean.FALSE)
			return null;
		if (so == null) {
			// With a null context, Customizable instances are never customized here. The cache is
			// static and keyed by name alone, so every theme shares the first instance created.
			so = getInstance(name, null);
			if (so == null) {
				SINGLETONS.put(name, Boolean.FALSE);
				return null;
			} else
				SINGLETONS.put(name, so);
		}
		return so;

	}

	private TreeNode __getNode(String id) {
		return theme_node_map.get(id);
	}

	/**
	 * Tells if this theme is the default theme (ie with no specialized settings).
	 * 
	 * @return True if this is the default theme and not a manually configured one.
	 */
	boolean isDefault() {
		return parent == null;
	}

	/**
	 * Finds the node that has the given id, delegating to the parent theme when
	 * there is one (and failing if the parent does not know it).
	 */
	TreeNode getThemeNode(String id) {
		// With a parent, lookup goes only to the parent's nodes, never this theme's. An unknown id
		// dumps the parent's config and throws.
		if (parent == null)
			return __getNode(id);

		TreeNode p = parent.getThemeNode(id);
		if (p == null) {
			LOG.error("NOT IN Nav ??? " + id);
			parent.debug();
			throw new RuntimeException();
		}
		return p;
	}

	/**
	 * With no name but a module, the key is "_TEMPLATE_<module>_<action>", or "_TEMPLATE_<module>"
	 * when action is null. For example, module "shop" and action "list" give
	 * "_TEMPLATE_shop_list", with "_TEMPLATE_" as the fallback. With a name, the key is
	 * "<name>._TEMPLATE_".
	 */
	private static final String getTemplateName(TreeNode node, String name,
			String module, String action) {
		String vTemplate = null;

		if (name == null && !Validator.empty(module)) {
			String key = action == null ? "_TEMPLATE_" + module : "_TEMPLATE_"
					+ module + "_" + action;
			vTemplate = node.getString(key, true);
			if (vTemplate == null)
				vTemplate = node.getString("_TEMPLATE_", true);
		}

		else {
			vTemplate = name == null ? node.getString("_TEMPLATE_", true) : node
					.getString(name + "._TEMPLATE_", true);
		}

		return vTemplate;
	}

	/**
	 * Finds the name of the configured template for the specified
	 * theme/node/module/action.
	 * <p>
	 * If the node is defined by a theme, look for the final configured value in the
	 * following order : node in theme / theme / node.
	 * 
	 * @param theme
	 *            The current theme
	 * @param node
	 *            The starting node.
	 * @param name
	 *            The node's configured name.
	 * @param module
	 *            The current module.
	 * @param action
	 *            The current action in the module.
	 * @return The name of the template.
	 */
	public static final String getTemplateName(Theme theme, TreeNode node,
			String name, String module, String action) {
		// A theme override is looked up first on the theme's copy of this node (or, when the theme
		// has none, on the theme root), and the node's own value is used only when that gives
		// null.
		if (theme == null || theme.isDefault())
			return getTemplateName(node, name, module, action);

		TreeNode nodeOverrided = theme.__getNode(node.getID());
		String vTemplate = null;

		if (nodeOverrided != null) {
			vTemplate = getTemplateName(nodeOverrided, name, module, action);
		} else
			vTemplate = getTemplateName(theme.config, name, module, action);

		if (vTemplate == null)
			vTemplate = getTemplateName(node, name, module, action);

		return vTemplate;

	}

	public String getApplicationConfigString(String key) {
		// An empty value also falls back. Only the direct parent's config is consulted, and its
		// value is returned even if empty.
		String config_value = config.getString(key);
		if (!Validator.empty(config_value))
			return config_value;
		else if (parent != null)
			return parent.config.getString(key);
		else
			return null;
	}

	public String getParentApplicationConfigString(String key) {
		if (parent != null)
			return parent.config.getString(key);
		else
			return null;
	}

	/**
	 * Finds the value of the specified attribute, with the node as fallback.
	 * 
	 * @param theme
	 *            The current theme
	 * @param node
	 *            The starting node.
	 * @param name
	 *            The node's configured name.
	 * @param recursive
	 *            Flag telling if the search must be recursive.
	 * @return The value of name.
	 */
	public static final String getString(Theme theme, TreeNode node,
			String name, boolean recursive) {
		if (theme == null || theme.isDefault())
			return node.getString(name, recursive);

		// The override node is searched non-recursively. Recursion climbs the original node's
		// parents instead, so at each level the theme's override is checked before the node's own
		// value.
		TreeNode nodeOverrided = theme.__getNode(node.getID());
		String value = null;
		if (nodeOverrided != null)
			value = nodeOverrided.getString(name, false);

		if (value != null)
			return value;

		value = node.getString(name, false);
		return (value == null && recursive && !node.isRoot()) ? getString(theme,
				node.getParent(), name, recursive) : value;
	}

	private static final String getComponentsName(TreeNode node, String name,
			String module) {
		// When module is null, the name itself is the key. Otherwise it is "_COMPONENTS_", or
		// "<name>._COMPONENTS_" when a name is given.
		return module == null ? node.getString(name, true)
				: name == null ? node.getString("_COMPONENTS_", true) : node
						.getString(name + "._COMPONENTS_", true);
	}

	/**
	 * Finds the components file used with the specified theme/node/module.
	 * <p>
	 * If the node is defined by a theme, look for the final configured value in the
	 * following order : node in theme / theme / node.
	 * 
	 * @param theme
	 *            The current theme
	 * @param node
	 *            The starting node.
	 * @param name
	 *            The node's configured name.
	 * @param module
	 *            The current module.
	 * @return The components file name.
	 */
	public static final String getComponentsName(Theme theme, TreeNode node,
			String name, String module) {
		if (theme == null || theme.isDefault())
			return getComponentsName(node, name, module);

		TreeNode nodeOverrided = theme.__getNode(node.getID());
		String vTemplate = null;

		if (nodeOverrided != null) {
			vTemplate = getComponentsName(nodeOverrided, name, module);
		} else
			vTemplate = getComponentsName(theme.config, name, module);

		if (vTemplate == null)
			vTemplate = getComponentsName(node, name, module);

		return vTemplate;

	}

	private static Map<String, Theme> THEMES = new HashMap<String, Theme>();

	private static final Theme getDefaultTheme(
			TreeNode node,
			ApplicationContext context) {
		// Look for THEME_CONFIG in the context
		String configName = context.getString("_THEME_CONFIG_");
		// Nope, look for global default theme for this app
		if (configName == null)
			configName = node.getString("_DEFAULT_THEME_");
		// Nope, return standard theme
		if (configName == null)
			return new Theme(node);

		// Check if already cached
		String key = node.getString("_ID_") + ":" + configName;
		// Only themes that load successfully are cached, under "<_ID_>:<configName>". Load
		// failures and the plain theme are rebuilt on every call.
		Theme theme = THEME_CACHE.get(key);
		if (theme != null)
			return theme;

		// Look for this theme's definition file
		try {
			TreeNode defined = ApplicationConfig.getTreeNode(configName, null);
			theme = __get_defined_theme(node, defined);
			THEME_CACHE.put(key, theme);
			return theme;
		} catch (Exception exc) {
			return new Theme(node);
		}
	}

	private static final Theme __get_defined_theme(TreeNode node,
			TreeNode defined) {
		if (defined == null) {
			LOG.error("!!! WARING default theme not defined for " + node);
			return new Theme(node);
		}

		/** The default theme */
		try {
			final Theme theme = new Theme(defined);

			TreeNode[] dc = defined.getChildren();
			final List<TreeNode> list = dc == null ? new ArrayList<TreeNode>()
					: new ArrayList<TreeNode>(Arrays.asList(dc));

			// Add copies of the nodes the theme does not define
			node.visit(new TreeNodeIF.Visitor() {
				@Override
				public void visit(TreeNodeIF tnif) {
					if (theme.__getNode(tnif.getID()) == null)
						list.add(TreeNode.shallowCopy((TreeNode) tnif));
				}
			});

			if (list.size() > 0) {
				LOG.error("Use the default theme definition for  "
						+ list.size() + "  nodes");
				TreeNode[] tn = new TreeNode[list.size()];
				list.toArray(tn);
				defined.setChildren(tn);
				// The theme must be remapped, or the ids of the added copies would stay unknown to
				// __getNode.
				theme.map();
			}

			return theme;
		} catch (Exception exc) {
			LOG.error("ERROR loading  theme !!!    for  " + node, exc);
			LOG.warn("This might be OK if theme is specfied as part of nav,");
			LOG.warn("!!! WARING default theme not defined for " + node);
			return new Theme(node);
		}

	}

	// //////////////////////////////////////////////////////////////////////////
	// ALIAS SECTION
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes the mapping from _ALIAS_ to real classes.
	 */
	private void _alias() {
		String aliases = config.getString("_ALIAS_");
		if (aliases == null)
			return;
		alias_map = new HashMap<String, Class>();

		// "_ALIAS_" holds entries separated by "/", each being "classname#alias" or a bare class
		// name, which then maps to itself. For example, "a.B # b / c.D" maps b to a.B and c.D to
		// c.D. A '#' at position 0 is not treated as a separator.
		String aliasdef[] = aliases.split("\\s*/\\s*");
		for (String alias : aliasdef) {
			String name = alias;
			String classname = alias;
			int a = alias.indexOf("#");
			if (a > 0) {
				classname = alias.substring(0, a).trim();
				name = alias.substring(a + 1).trim();
			}
			try {
				alias_map.put(name, Class.forName(classname));
			} catch (Exception exc) {
				// An entry whose class cannot be loaded is skipped, and the remaining entries are
				// still mapped.
				exc.printStackTrace();
			}
		}

	}

	// //////////////////////////////////////////////////////////////////////////
	// PARAMETERS SECTION
	// //////////////////////////////////////////////////////////////////////////
	private static final Map<String, String> EMPTY_MAP = new HashMap<String, String>();

	/**
	 * Loads the mapping from attribute to values for the parameters specified by the
	 * given alias.
	 * <p>
	 * The file "THEMES/$ID/$ALIAS.txt" is read for the default theme.
	 * 
	 * @param alias
	 *            The parameter's alias (usually the class name).
	 * @return A mapping from attributes to values for the given alias, or null if
	 *         there is none.
	 * @see Parameters
	 */
	private Map<String, String> _get_params(String alias) {

		Map<String, String> params = PARAMETERS_CACHE.get(alias);

		// Only the default theme reads parameter files. Other themes see only what is already in
		// PARAMETERS_CACHE.
		if (isDefault() && params == null) {
			String id = __get_string("_ID_");

			try {
				// We want to keep all parameters lists in cache.
				params = _read_default_params(id, alias);
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			// Put in cache
			if (params == null)
				params = EMPTY_MAP;

			PARAMETERS_CACHE.put(alias, params);
		}

		return params == null || params.size() == 0 ? null : params;
	}

	/**
	 * Loads the mapping from attribute to values for the parameters specified by
	 * both the given class and the alias.
	 */
	private Map<String, String> _get_params(Class c, String alias) {
		Map<String, String> p1 = _get_params(c.getName());

		if (!c.getName().equals(alias)) {
			Map<String, String> p2 = _get_params(alias);

			if (p1 != null && p2 != null) {
				// The map is copied before merging so the cached map is not modified. Alias values
				// win over class-name values.
				p1 = new HashMap<String, String>(p1);
				p1.putAll(p2);
			}
			if (p1 == null)
				p1 = p2;
		}
		LOG.debug(alias + "############" + p1);
		return p1;

	}

	/**
	 * Reads the .txt parameters resource.
	 */
	private static final Map<String, String> _read_default_params(
			String themeID,
			String alias) throws IOException {
		String resname = "THEMES/" + themeID + "/" + alias + ".txt";
		InputStream in = Theme.class.getClassLoader().getResourceAsStream(
				resname);
		if (in == null) {
			LOG.warn("WARNING : Params resource not found :" + resname);
			return null;
		}

		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		String l = null;

		Map<String, String> params = null;

		try {
			while ((l = r.readLine()) != null) {
				int eq = l.indexOf("=");
				// Lines without '=' are skipped first, so an empty line never reaches charAt(0). The
				// split is at the first '=', so values may contain '='. A repeated key keeps its last
				// value.
				if (eq < 0 || l.charAt(0) == '#')
					continue;
				if (params == null)
					params = new HashMap<String, String>();

				params.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
			}
		} finally {
			r.close();
		}
		return params;
	}

	public void debug() {
		config.debug();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Root definitions
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Searches the value of teh specified key in this theme and its parent.
	 * 
	 * @param id
	 *            The key to look for in this theme.
	 * @return The value associated, or null if not found.
	 */
	private final String __get_string(String id) {
		String s = config.getString(id);
		// Unlike getApplicationConfigString, only null falls through here, and the search
		// continues up every ancestor.
		return parent == null ? s : (s != null ? s : parent.__get_string(id));
	}

	/**
	 * Resolves the class for the given name.
	 * 
	 * @param name
	 *            The name of the class to resolve.
	 * @return The corresponding Class.
	 * @throws ClassNotFoundException
	 *             When class cannot be found.
	 */
	final Class __resolveClass(String name) throws ClassNotFoundException {
		// Lookup is handed to the parent only when this theme defines no aliases and the name is
		// unqualified.
		if (alias_map == null && parent != null && name.indexOf(".") < 0)
			return parent.__resolveClass(name);

		LOG.debug("Load " + name + "  " + alias_map);

		Class c = alias_map == null ? null : alias_map.get(name);
		if (c != null)
			name = c.getName();

		// A "<name>.class" entry, searched in this theme and then its ancestors, takes precedence.
		// Next, a qualified name is used as is. Otherwise the name is prefixed with
		// "_DEFAULT_PACKAGE_".
		String classname = __get_string(name + ".class");
		if (classname == null) {
			// Local class name evaluated when ".class" is not defined
			if (name.indexOf(".") > 0)
				classname = name;

			else {
				classname = __get_string("_DEFAULT_PACKAGE_");
				if (classname == null) {
					LOG.debug(config.toString());
				}
				classname += "." + name;
			}
		}

		return Class.forName(classname);
	}

	/**
	 * Initializes an object with the parameters defined for the given alias.
	 * 
	 * @param o
	 *            The object to parameterize.
	 * @param alias
	 *            The parameters name.
	 * @param ctx
	 *            The application context.
	 */
	private final void __parameterize(
			Object o,
			String alias,
			ApplicationContext ctx) {
		if (o == null)
			return;
		LOG.debug(">>>>__parameterize " + o.getClass().getName() + " alias "
				+ alias);

		if (o instanceof Parameters.Renderer) {
			// This uses the original alias. The Container step below changes alias, so this step
			// must run first.
			Parameters ps = __get_ps__(o.getClass(), alias);
			LOG.debug(alias + "###########################" + ps);
			((Parameters.Renderer) o).setParameters(ps);
		}
		if (o instanceof Content.Container) {
			Content.Container cc = (Content.Container) o;
			alias = alias + ".content";
			// Content parameters are keyed by the content type class and "<alias>.content".
			Parameters ps = __get_ps__(cc.getContentType(), alias);
			LOG.debug(alias + "###########################" + ps);

			cc.setContentParameters(ps);
		}
		if (o instanceof Customizable && ctx != null)
			((Customizable) o).customize(ctx);

	}

	private final Parameters __get_ps__(Class objclass, String alias) {
		LOG.debug("\tSet Parameters " + objclass);
		// Parent parameters are overridden by this theme's own. The map is copied so neither
		// cached map is modified.
		Map<String, String> p1 = parent == null ? null : parent._get_params(
				objclass, alias);

		Map<String, String> p2 = _get_params(objclass, alias);

		Map<String, String> params = null;

		if (p1 == null)
			params = p2;

		else if (p2 == null)
			params = p1;

		else {
			params = new HashMap<String, String>(p1);
			params.putAll(p2);
		}

		return Parameters.getParameters(objclass, params);
	}

} // END OF THEME CLASS
