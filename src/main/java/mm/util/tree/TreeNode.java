/*
 * Holds a mutable tree whose nodes carry an id, an optional name and type, an arbitrary value and
 * a map of string properties, with children kept in an array that is rebuilt rather than grown.
 * Property and type lookups can climb parent links, so a setting placed on an ancestor applies to
 * the nodes below it unless a node sets its own. Whole-subtree operations recurse through the
 * children array: translate and select_lang rewrite names and property values in place, visit
 * walks in preorder, toNV and toJSON serialize, and combine merges a second tree into this one.
 * Parent links are set by setChildren, replaceChild and setParent, but not by _add_child or
 * combine_children.
 */
package mm.util.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import mm.util.I18N;
import mm.util.Validator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TreeNode implements TreeNodeIF, Serializable
{
	/**
	 * The copy gets a new properties map with the same entries but shares the value object, and
	 * its parent and children stay null, so it is detached from any tree.
	 */
	public static TreeNode shallowCopy(TreeNode org)
	{
		TreeNode cp = new TreeNode();
		cp.id = org.id;
		cp.name = org.name;
		cp.type = org.type;
		cp.value = org.value;

		cp.props = new HashMap();
		cp.props.putAll(org.props);

		return cp;
	}

	/**
	 * Builds a pruned copy of the subtree: a node is dropped, with everything below it, when its
	 * own property named by type is set to something other than except_type. Because the lookup
	 * runs on the parentless copy, only the node's own properties count. With type "lang" and
	 * except_type "en", nodes with lang=de vanish, while nodes with lang=en or no lang survive;
	 * copied children are assigned directly, so their parent links stay null.
	 */
	private static TreeNode select(TreeNode node, String type, String except_type)
	{
		TreeNode copy = TreeNode.shallowCopy(node);

		String val = copy.getString(type, true);
		if (val != null && !val.equals(except_type))
			return null;

		if (node.children == null)
			return copy;

		LinkedList<TreeNode> list = new LinkedList<TreeNode>();
		for (int i = 0; i < node.children.length; i++)
		{
			TreeNode nd = select(node.children[i], type, except_type);
			if (nd != null)
				list.add(nd);
		}

		// An empty survivor list becomes null rather than an empty array, the same leaf marker the
		// other methods test for.
		if (list.size() == 0)
			copy.children = null;
		else
		{
			copy.children = new TreeNode[list.size()];
			list.toArray(copy.children);
		}

		return copy;
	}

	/**
	 * Replaces the first child whose id equals the new child's id and moves the parent link from
	 * the old node to the new one; returns false when there are no children or no id matches.
	 */
	public boolean replaceChild(TreeNode child)
	{
		if (children == null)
			return false;

		for (int i = 0, l = children.length; i < l; i++)
		{
			TreeNode old = children[i];
			if (old.getID().equals(child.getID()))
			{
				children[i] = child;
				child.parent = this;
				old.parent = null;
				return true;
			}
		}
		return false;
	}

	/* -- BEGIN -------------------------------------------- FIELDS */
	public static final long serialVersionUID = 1L;
	/**
	 * A node carrying this id counts as root for isRoot, and hasInPath stops there.
	 */
	public static final String ROOT_ID = "_ROOT_";

	private String id;
	private String name;
	private String type;
	private TreeNode parent;
	private TreeNode[] children;
	private Object value;
	/**
	 * Holds every property except id, name and type, which setString routes to their fields
	 * instead.
	 */
	private Map<String, String> props = new HashMap<String, String>();
	/* -------------------------------------------- FIELDS - END - */

	/* -- BEGIN ------------------------------------- DATA_ACCESS */

	public String getID()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Returns the nearest type, from this node upward, that Validator.empty does not reject, or
	 * null when the chain runs out.
	 */
	public String getTypeRecursive()
	{
		if (!Validator.empty(type))
			return type;

		if (parent != null)
			return parent.getTypeRecursive();

		return null;
	}

	public String getName()
	{
		if (name != null)
			return name;
		return id;
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public TreeNode getRoot()
	{
		if (parent == null)
			return this;

		return parent.getRoot();
	}

	public TreeNode[] getChildren()
	{
		return children;
	}

	/**
	 * Each ancestor is inserted at the front, so the list runs root first: for C under B under A
	 * it is [A, B, C].
	 */
	public ArrayList<TreeNode> getPath()
	{
		ArrayList<TreeNode> paths = new ArrayList<TreeNode>();

		paths.add(this);
		TreeNode parent = this;
		while ((parent = parent.parent) != null)
			paths.add(0, parent);

		return paths;
	}

	/**
	 * Checks this node and its ancestors for the id, but stops with false at the first node whose
	 * id is ROOT_ID, so that node and anything above it never match.
	 */
	public boolean hasInPath(String id)
	{
		if (isRoot())
			return false;
		if (getID().equals(id))
			return true;
		if (parent == null)
			return false;
		return parent.hasInPath(id);
	}

	/**
	 * Copies the first level entries of the root-first path: with path [A, B, C], level 2 gives
	 * [A, B] and level 5 gives [A, B, C, null, null].
	 */
	public TreeNode[] getRoot(int level)
	{
		Collection paths = getPath();
		TreeNode[] result = new TreeNode[level];
		Iterator iter = paths.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			result[i++] = (TreeNode) iter.next();
			if (i >= level)
				break;
		}

		return result;
	}

	public TreeNode getChild(String id)
	{
		if (children != null)
			for (TreeNode ch : children)
				if (ch.getID().equals(id))
					return ch;

		return null;
	}

	/**
	 * Depth-first preorder search that includes this node itself; the first match in child order
	 * wins.
	 */
	public TreeNode getChildRecursive(String id)
	{
		if (id == null)
			return null;

		if (id.equals(getID()))
			return this;

		if (children != null)
			for (TreeNode child : children)
			{
				TreeNode n = child.getChildRecursive(id);
				if (n != null)
					return n;
			}

		return null;
	}

	/**
	 * Follows the ids one level at a time and, when one is missing, returns the deepest node
	 * reached instead of null: for [a, x] where a exists but x does not, the result is child a.
	 */
	public TreeNode getChildByPath(String[] ids)
	{
		if (ids == null)
			return this;

		TreeNode node = this;
		for (String id : ids)
		{
			TreeNode child = node.getChild(id);
			if (child == null)
				return node;
			node = child;
		}

		return node;
	}

	public String getString(String key)
	{
		return props.get(key);
	}

	/**
	 * Climbs parent links until some node has a non-null value for the key; only the properties
	 * map is consulted, never the id, name or type fields.
	 */
	public String getString(String key, boolean recursive)
	{
		String value = getString(key);
		if (recursive && value == null && parent != null)
			return parent.getString(key, true);

		return value;
	}

	/**
	 * @param defaultValue  if there's no key or null value -> return default
	 *         value
	 * */
	public String getString(String key, String defaultValue)
	{
		// Unlike the recursive variant, this reads only this node's own properties.
		String value = props.get(key);
		return value == null ? defaultValue : value;
	}

	/* -------------------------------------- DATA_ACCESS - END - */

	/* -- BEGIN ------------------------------------- MODIFIERS */

	protected boolean setKeyword(String key, String value)
	{
		if ("id".equals(key))
		{
			id = value;
			return true;
		}

		if ("name".equals(key))
		{
			name = value;
			return true;
		}

		if ("type".equals(key))
		{
			type = value;
			return true;
		}

		return false;
	}

	public void _set_string(String key, String value)
	{
		setString(key, value);
	}

	/**
	 * Appends by rebuilding the array one element longer; the child's parent link is left as is,
	 * so parent-chain lookups from the child do not reach this node.
	 */
	public void _add_child(TreeNode child)
	{
		if (child == null)
			return;

		ArrayList<TreeNode> children = new ArrayList<TreeNode>();
		if (this.children != null)
			for (TreeNode n : this.children)
				children.add(n);

		children.add(child);
		this.children = new TreeNode[children.size()];
		children.toArray(this.children);
	}

	protected void setString(String key, String value)
	{
		if (setKeyword(key, value))
			return;

		props.put(key, value);
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * The given array itself becomes the children and each element's parent is pointed here; nodes
	 * from any previous array keep their old parent links.
	 */
	public void setChildren(TreeNode[] children)
	{
		this.children = children;

		if (children != null)
			for (int i = 0; i < children.length; i++)
				children[i].parent = this;
	}

	public final boolean isRoot()
	{
		return ROOT_ID.equals(id);
	}

	protected void setParent(TreeNode parent)
	{
		this.parent = parent;
	}

	/* ------------------------------------ MODIFIERS - END - */

	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		// Starting with the path length as the level makes a node at depth d print d-1 '>' marks
		// before its id.
		toString(buf, getPath().size());
		return buf.toString();
	}

	private void toString(StringBuilder buf, int level)
	{
		// At level 1 no id is printed and each property ends its own line, while deeper nodes keep
		// all properties on the id's line, e.g. ">>C:Label @type=x @k=v".
		if (level > 1)
		{
			for (int i = 1; i < level; i++)
				buf.append(">");

			buf.append(getID());
			if(!getName().equals(getID()))
				buf.append(":").append(getName());
		}

		if(!Validator.empty(type))
			buf.append(" @type=").append(type);

		for(Map.Entry<String, String>me : props.entrySet())
		{
			buf.append(" @").append(me.getKey()).append("=").append(me.getValue());
			if(level <= 1)
				buf.append("\n");
		}

		buf.append("\n");

		if (children == null)
			return;

		for (TreeNode node : children)
			node.toString(buf, level + 1);
	}

	public void debug()
	{
		debug(0);
	}

	public void debug(int level)
	{
		for (int i = 0; i < level; i++)
			System.out.print("\t");

		System.out.println(toString());

		if (children == null)
			return;

		for (int i = 0; i < children.length; i++)
			children[i].debug(level + 1);
	}

	/**
	 * Preorder: the visitor sees a node before any of its descendants.
	 */
	public void visit(Visitor visitor)
	{
		visitor.visit(this);
		if (children != null)
			for (TreeNode node : children)
				node.visit(visitor);
	}

	/**
	 * NOTE
	 * override this method if you know other details
	 * about current node
	 */
	public Collection getI18NStrings()
	{
		// A set, so equal strings coming from the name and from several properties are collected
		// once.
		HashSet strs = new HashSet();
		if (name != null && name.trim().length() > 0)
		{
			strs.add(name);
		}
		for (String key : props.keySet())
		{
			String val = props.get(key);
			if (needTranslation(key))
				strs.add(val);
		}

		return strs;
	}

	/**
	 * Besides description and i18n- keys, accepts keys listed, separated by slashes, in the
	 * _I18N_KEYS_ property found through the ancestors: with "title/label" on an ancestor, both
	 * title and label translate here.
	 */
	protected boolean needTranslation(String key)
	{
		// description is always translatable
		if (key.equals("description") || key.startsWith("i18n-"))
			return true;

		String keys = getString("_I18N_KEYS_", true);
		if (keys == null)
			return false;

		String[] ls = keys.split("/");
		for (String lss : ls)
			if (key.equals(lss))
				return true;
		return false;
	}

	public void translate(I18N i18n)
	{
		// Null or empty names become null through the static helper.
		name = translate(name, i18n);

		for (String key : props.keySet())
		{
			if (!needTranslation(key))
				continue;

			String val = props.get(key);
			// Replacing the value of an existing key is not a structural change to a HashMap, so
			// this put during keySet iteration does not raise ConcurrentModificationException.
			props.put(key, translate(val, i18n));
		}

		if (children != null)
			for (int i = 0; i < children.length; i++)
				children[i].translate(i18n);
	}

	/**
	 * using id here
	 */
	public static void map(
						   TreeNode node,
						   Map<String, TreeNode> map,
						   Collection<TreeNode> failed)
	{
		// The first node seen in preorder with an id wins the map entry; later nodes with the same
		// id go to failed.
		if (map.get(node.getID()) != null)
			failed.add(node);
		else
			map.put(node.getID(), node);

		TreeNode[] children = node.getChildren();
		if (children != null)
			for (TreeNode kid : children)
				map(kid, map, failed);
	}

	/**
	 * Search TreeNode in sub tree on ID
	 */
	public static final TreeNode getByID(TreeNode tree, String id)
	{
		// Same preorder search as getChildRecursive, but id must not be null because equals is
		// called on it.
		if (id.equals(tree.getID()))
			return tree;

		TreeNode[] children = tree.getChildren();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				TreeNode n = getByID(children[i], id);
				if (n != null)
					return n;
			}
		}

		return null;
	}

	private static String translate(String src, I18N i18n)
	{
		// Null or empty input maps to null; without an I18N the text passes through unchanged;
		// otherwise src serves as both the key and the second argument.
		if (src == null || src.length() == 0)
			return null;

		if (i18n == null)
			return src;

		return i18n.getString(src, src);
	}

	public void select_lang(int lang)
	{
		name = select_lang(name, lang);

		for (String key : props.keySet())
		{
			String val = props.get(key);
			props.put(key, select_lang(val, lang));
		}

		if (children == null)
			return;

		for (int i = 0; i < children.length; i++)
			children[i].select_lang(lang);
	}

	/**
	 * Splits on "||" with the surrounding whitespace removed and picks part number lang: "Hi ||
	 * Hallo" with lang 1 gives "Hallo", while lang 2 returns the whole string unchanged.
	 */
	private static final String select_lang(String src, int lang)
	{
		if (src == null || src.indexOf("||") < 0)
			return src;

		String[] s = src.split("\\s*\\|\\|\\s*");
		if (lang < s.length)
			return s[lang];

		return src;
	}

	public JSONObject toNV()
		throws Exception
	{
		JSONObject json = new JSONObject();

		// Compact form with n for the raw id and v for the raw name field, not getName's fallback;
		// properties are left out and children go under c, with null entries skipped.
		json.put("n", id);
		json.put("v", name);

		if (children == null)
			return json;

		JSONArray array = new JSONArray();
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				array.add(children[i].toNV());

		json.put("c", array);

		return json;
	}

	public JSONObject toJSON()
		throws Exception
	{
		JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("name", name);
		// Properties are written after id and name and the children array last, so a property
		// named children is replaced by it.
		for (String key : props.keySet())
			json.put(key, props.get(key));

		if (children == null)
			return json;

		JSONArray array = new JSONArray();
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				array.add(children[i].toJSON());

		json.put("children", array);

		return json;
	}

	/**
	 * Runs on the incoming tree, with from as the target tree, bottom-up: grandchildren are
	 * handled first, so a subtree whose leaves were all absorbed becomes a leaf and can be
	 * absorbed in turn. A leaf child whose id appears anywhere in from is dropped here; any other
	 * child remains.
	 */
	private void remove_child_from(TreeNode from)
	{
		if (children == null || children.length == 0)
			return;

		for(TreeNode child : children)
			child.remove_child_from(from);

		Collection remains = new LinkedList();
		for (int i = 0; i < children.length; i++)
		{
			TreeNode c = children[i];
			TreeNode target = from.getChildRecursive(c.id);
			// The target's map is replaced outright rather than merged, and the two nodes then
			// share the same map object.
			if (target != null && (c.children == null || c.children.length == 0))
			{
				// leaf node; the target takes over its properties
				target.props = c.props;
			}
			else
				remains.add(c);
		}

		// The array is rebuilt only when something was dropped, keeping the survivors in their
		// order.
		if (remains.size() != children.length)
		{
			// remove old child
			this.children = new TreeNode[remains.size()];
			remains.toArray(children);
		}
	}

	/**
	 * NOTE
	 *  overrides children of this node
	 *  and returns this.
	 * remove children nodes which is properly overridden,
	 *  and adds children from param.
	 */
	public TreeNode combine(TreeNode other)
	{
		// Order matters: other's matching leaves are absorbed into this tree first, and only what
		// remains of other's top level is appended.
		other.remove_child_from(this);
		combine_children(other);
		return this;
	}

	public void combine_children(TreeNode other)
	{
		// Concatenates this node's children with other's: with 2 and 3 children the result has 5,
		// with other's at positions 2 to 4. The appended nodes' parent links are unchanged, and
		// when both sides are empty the field is left as is.
		int len1 = children == null ? 0 : children.length;
		int len2 = other.children == null ? 0 : other.children.length;
		if (len1 + len2 == 0)
			return;

		TreeNode[] new_children = new TreeNode[len1 + len2];
		for (int i = 0; i < len1; i++)
			new_children[i] = children[i];

		for (int i = 0; i < len2; i++)
			new_children[i + len1] = other.children[i];

		children = new_children;
	}

	public Set<String> keySet()
	{
		// Returns the live key view of props, which never includes id, name or type.
		return props.keySet();
	}
}
