/*
 * Builds navigation link lists from a tree config that init loads into the static NAV_ROOT, so
 * init must run before nav_page, nav_sidebar or the two-argument getByID. init's parser rewrites
 * each node ID to its Path key and stores the Path as the node's value; an optional ".override"
 * file then replaces top-level children. Per request, the highlighted node ID comes from the
 * context key "<name>_NODE_ID", the request node ID, or a URI match against the registered paths.
 * nav_page and nav_sidebar choose a section node from the current node's path, and getNav lists
 * the section's children and marks the highlighted one.
 */
package mm.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import mm.application.ApplicationConfig;
import mm.application.ApplicationContext;
import mm.application.ApplicationUser;
import mm.application.ApplicationUtil;
import mm.application.Path;
import mm.application.Views;
import mm.spring.RendererView;
import mm.util.Validator;
import mm.util.nav.Link;
import mm.util.nav.NavLinks;
import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NAV
{
	// 调试标记
	static Logger LOG = LoggerFactory.getLogger(NAV.class);
	/**
	 * While true, getRequestNodeId runs each path match twice (once for logging), and getNav also
	 * prints found IDs to standard output.
	 */
	public static boolean DEBUG = true;
	
	/**
	 * Null until init runs; every lookup starting from the shared tree dereferences it.
	 */
	private static TreeNode NAV_ROOT;
		
	/**
	 * 获取页面内部多选 导航菜单  横跨整个屏幕的
	 */
	public static NavLinks nav_page(ApplicationContext context, String name)
	{
		TreeNode root = NAV_ROOT.getChild(name);
		if(root == null) return null;
		String rid = context.getString(name + "_NODE_ID");
		if(rid == null)
		{
			rid = getRequestNodeId(context);
		}
		LOG.debug("Page NodeId " + rid + " navname=" + name + " root null=" + (root != null));
		TreeNode section = null;
		// Lookup order: the request ID, then the named root's default selection unless it is empty
		// or "NONE", then the root itself.
		TreeNode current = root.getChildRecursive(rid);
		if(current == null)
		{	
			// not find the node, maybe the url only point to root, we need the deafult select 
			String def_ID = _def_select(root);
			if(!Validator.empty(def_ID) && !"NONE".equals(def_ID))
				current = root.getChildRecursive(_def_select(root));
		}
		if(current == null) current = root;
		section = current;
		{
			ArrayList lst = current.getPath();
			// When the current node's path list has more than three entries, entry 2 becomes the
			// section whose children are listed and entry 3 the highlighted node; otherwise the
			// current node is both.
			if(lst.size() > 3)
			{
				section = (TreeNode)lst.get(2);
				current = (TreeNode)lst.get(3);
			}
		}
		// Sections whose ID starts with "_" produce no page nav.
		if(section != null && !section.getID().startsWith("_"))
			return getNav(section, current, context, null, 1);
		return null;
	}
	
	/**
	 * 获取侧边栏导航菜单
	 */
	public static NavLinks nav_sidebar(ApplicationContext context, String name)
	{
		TreeNode root = NAV_ROOT.getChild(name);
		if(root == null) return null;
		String rid = context.getString(name + "_NODE_ID");
		if(rid == null)
		{
			rid = getRequestNodeId(context);
		}
		LOG.debug("SideBar Request NodeId navname=" + name + " rid=" + rid);
		TreeNode section = null;
		TreeNode current = root.getChildRecursive(rid);
		if(current == null)
		{	
			String def_ID = _def_select(root);
			if(!Validator.empty(def_ID) && !"NONE".equals(def_ID))
				current = root.getChildRecursive(_def_select(root));
		}
		if(current == null) current = root;
		{
			ArrayList lst = current.getPath();
			// For the sidebar, the section is entry 1 of the path when the path has more than two
			// entries; otherwise it is the named root.
			section = root;
			if(lst.size() > 2)
				section = (TreeNode)lst.get(1);
		}
		return getNav(section, current, context, null, 1);
	}
	
	private static String getRequestNodeId(ApplicationContext context)
	{
		final String rid = context.getRequestNodeId();
		if(!Validator.empty(rid)) return rid;
		String uri = context.getRequestUri();
		int context_len = ApplicationConfig.CONTEXT.length();
		// Strips the context prefix and its slash, e.g. CONTEXT "/app" and URI "/app/user/5" gives
		// "user/5", which is split into ["user", "5"].
		if(uri.startsWith(ApplicationConfig.CONTEXT) && uri.length() > context_len && uri.charAt(context_len) == '/')
			uri = uri.substring(context_len + 1);
		LOG.debug("TRY match uri=====" + uri);
		Map paths_values = new HashMap();
		String[] segs = uri.split("/");
		// paths is a HashMap, so if several paths match, which key is returned depends on hash
		// order. The value map is cleared before each attempt because matches fills it.
		for(Path path : paths.values())
		{
			paths_values.clear();
			if(DEBUG)
				LOG.debug(uri + "  " + path + "  " + path.matches(segs, paths_values));
			if(path.matches(segs, paths_values))
			{
				LOG.debug(uri + " NAV MATCH " + path + " VALS=" + paths_values);
				return path.getKey();
			}
		}
		LOG.debug(uri + " DOES NOT MATCH ANY");
		return "";
	}
	
	/**
	 * Holds only paths built by Views.build_path, keyed by path key. IDs containing "{" are always
	 * built, and others only when RendererView has no defined path for them.
	 */
	private static Map<String, Path> paths = new HashMap();
	private static Path parse_path(TreeNode node)
	{
		if(node.getID().indexOf("{") < 0)
		{
			Path p = RendererView.get_defined_path(node.getID());
			if(p != null) return p;
		}
		Path path = Views.build_path(node);
		paths.put(path.getKey(), path);
		return path;
	}

	public static void init(String name)
	{
		Parser parser = new Parser()
		{
			protected TreeNode toNode(String s, TreeNode parent)throws IOException
			{
				TreeNode node = super.toNode(s, parent);
				Path path = parse_path(node);
				// The node ID is replaced with the path key, so request node IDs,
				// getChildRecursive and hasInPath all compare path keys.
				node._set_string("id", path.getKey());
				node.setValue(path);
				return node;
			}
		};
		try
		{
			InputStream stream = ApplicationConfig.getConfigAsStream(name);
			NAV_ROOT = ApplicationConfig.getTreeNode(stream, null, name, parser);
			stream.close();
		}
		catch(Exception e)
		{
			System.err.println("Failed to open " + name); 
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The override file is optional. Any failure is logged as a warning and leaves whatever
		// replacements were already made.
		try
		{
			String override = name + ".override";
			InputStream stream = ApplicationConfig.getConfigAsStream(override);
			TreeNode tn = ApplicationConfig.getTreeNode(stream, null, override, parser);
			stream.close();
			TreeNode[] tns = tn.getChildren();
			for(TreeNode i : tns)
			{
				boolean ok = NAV_ROOT.replaceChild(i);
				LOG.info("Replace " + i.getID() + " " + ok);
			}
		}
		catch(Exception e)
		{
			LOG.warn("Can not load override config file for " + name);
		}
	}
	
	private static final Map<String, String> _vals(String vs)
	{
		// Parses "a:1, b:2" into {a=1, b=2}. The result is null when the string is empty or its
		// first ":" is at index 0 or missing, and items without a key before ":" are skipped.
		if(Validator.empty(vs) || vs.indexOf(":") <= 0) return null;
		String[] vals = vs.split(",");
		Map<String, String> _v = new HashMap();
		for(String i : vals)
		{
			int x = i.indexOf(":");
			if(x > 0)
				_v.put(i.substring(0, x).trim(), i.substring(x + 1).trim());
		}
		return _v;
	}
	
	private static String _def_select(TreeNode tn)
	{
		// Uses the default_select attribute, else the first child's ID, else null when there are
		// no children.
		String st = tn.getString("default_select");
		if(!Validator.empty(st)) return st;
		TreeNode[] tns = tn.getChildren();
		if(Validator.empty(tns)) return null;
		return tns[0].getID();
	}
	
	/**
	 * 设置模块的导航菜单，大部分情况 导航菜单是一个列表，并且多少模块是需要用户登录才能看到
	 * 所以需要根据当前登录用户 处理
	 */
	public static final NavLinks getNav(/*搜索根节点*/TreeNode root, /*高亮节点*/TreeNode node, ApplicationContext context, String[] roles,
			int min_depth)
	{
		// The node must be non-null and min_depth positive; a root without children also yields
		// null.
		if(node == null || min_depth <= 0) return null;
		ApplicationUser user = context.getUser();
		ApplicationUser me = context.getLogin();
		// Children marked SELF "1" are shown only when the viewed user and the logged-in user
		// share a uid.
		boolean same_user = me != null && user != null && user.getUid().equals(me.getUid());
		TreeNode[] children = root.getChildren();
		if(children == null) return null;
		NavLinks nav = new NavLinks();
		nav.id = root.getID();
		nav.title = ApplicationUtil.format_string(root.getName(), context);
		nav.description = ApplicationUtil.format_string(root.getString("description"), context);
		for(String i : root.keySet())
			nav.set(i, root.getString(i));
		String def_ID = _def_select(root);
		int currentLink = -1;
		Collection<Link> links = new LinkedList();
		for(int i = 0; i < children.length; i++)
		{
			if(DEBUG && node != null)
				LOG.debug(node.getID() + "===== ====" + children[i].getID());
			// none self
			if("1".equals(children[i].getString("SELF")) && !same_user)
				continue;
			// show in nav 
			if("0".equals(children[i].getString("IN_NAV"))) continue;
			String tmp = children[i].getString("check_condition");
			boolean found = false;
			if(!Validator.empty(tmp))
			{
				// With a "must_" prefix the context value must be Boolean.TRUE; any other
				// condition hides the child only when its value is Boolean.FALSE, so an absent
				// value still shows it.
				if(tmp.startsWith("must_"))
				{
					found = context.get(tmp) == Boolean.TRUE;
				}
				else 
				{
					found = context.get(tmp) != Boolean.FALSE;
				}
				if(!found) continue;
			}
			
			Map<String, String> vals = _vals(children[i].getString("values"));
			found = false;
			if(node != null)
				LOG.debug(node.getID() + "===== ====" + children[i].getID() + " values" + vals);
			// A child is highlighted when the target node's path contains its ID and every
			// "values" pair equals the context string, e.g. "tab:2" requires context "tab" to be
			// "2".
			if(node != null && node.hasInPath(children[i].getID()))
			{
				if(vals != null)
				{
					found = true;
					for(Map.Entry<String, String> entry : vals.entrySet())
					{
						String v = entry.getKey();
						if(v == null) continue;
						if(!entry.getValue().equals(context.getString(v)))
						{
							LOG.debug("NOT same " + vals + " entry=" + entry);
							found = false;
							break;
						}
					}
				}					
				else
					found = true;
			}
			Link link = context.buildLink((Path)children[i].getValue(), children[i].getName(), vals);
			link.id = children[i].getString("link_id");
			link.text = context.i18n(children[i].getName());
			link.clazz = children[i].getString("class");
			// Sub-links are built for IDs starting with "_" or for nodes with show_sublinks
			// "true", reusing the same highlighted node.
			if(children[i].getID().startsWith("_") || "true".equals(children[i].getString("show_sublinks")))
				link.subLinks = getNav(children[i], node, context, roles, 1);
			for(String i0 : children[i].keySet())
			{
				// Only underscore-prefixed attributes are copied onto the link.
				if(i0.startsWith("_"))
					link.set(i0, children[i].getString(i0));
			}
			if(DEBUG) LOG.debug(children[i].getID() + "==============" + found);
			if(DEBUG && found)
				System.out.println(children[i].getID() + " ****found**** " + node.getID());
			// A later found child overrides an earlier one; the default selection applies only
			// while nav.current is still negative.
			if(found) 
				nav.current = links.size();
			else if(nav.current < 0 && def_ID != null && def_ID.equals(children[i].getID()))
			{// use default select if none selected
				nav.current = links.size();
			}
			links.add(link);
		}
		nav.links = new Link[links.size()];
		links.toArray(nav.links);
		return nav;
	}
	
	public static final TreeNode getByID(String id, ApplicationContext context)
	{
		return getByID(NAV_ROOT, id, context);
	}
	
	public static final TreeNode getByID(TreeNode root, String id, ApplicationContext context)
	{
		Map<String, String> map = _vals(root.getString("values"));
		return getByID(root, id, context, map);
	}
	
	public static final TreeNode getByID(TreeNode root, String id, ApplicationContext context, Map<String, String> vals)
	{
		// Returns the first depth-first node whose ID equals id and whose vals all match the
		// context. Children are searched through the three-argument overload, so each child uses
		// its own "values" attribute rather than vals.
		if(id.equals(root.getID()))
		{
			boolean found = false;
			if(id.equals(root.getID()))
			{
				if(vals != null)
				{
					found = true;
					for(Map.Entry<String, String> entry : vals.entrySet())
					{
						if(!entry.getValue().equals(context.getString(entry.getKey())))
						{
							found = false;
							break;
						}
					}
				}					
				else
					found = true;
			}
			if(found) return root;
		}
	
		TreeNode[] children = root.getChildren();
		if(children != null)
		{
			for(int i = 0; i < children.length; i++)
			{
				TreeNode t = getByID(children[i], id, context);
				if(t != null)
					return t;
			}
		}
		return null;
	}
	
}
