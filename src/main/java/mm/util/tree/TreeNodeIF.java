/*
 * Declares the read-only node contract that TreeNode implements, plus a visitor callback and an
 * abstract visitor that writes properties. An UpdateVisitor passed to visit sets each key from
 * getKeys on every visited node to the value getValue computes for that node.
 */
package mm.util.tree;

import java.io.Serializable;
import java.util.Collection;

public interface TreeNodeIF extends Serializable
{

	abstract public String getID();

	abstract public String getName();

	abstract public String getType();

	/* DATA ACCESS */
	abstract public TreeNode getParent();

	abstract public TreeNode getRoot();

	abstract public TreeNode[] getRoot(int level);

	abstract public TreeNode[] getChildren();

    /**
     * @param key parameter name
     *
     * @return value of given parameter name
     * */
    abstract public String getString(String key);

    abstract public String getString(String key, String defaultValue);

    abstract public Collection getPath();

	abstract public void visit(TreeNodeIF.Visitor visitor);

	abstract public static class UpdateVisitor
		implements TreeNodeIF.Visitor
	{
		/**
		 * Casts to TreeNode, so it only accepts TreeNode instances; the keys id, name and type
		 * update those fields rather than properties.
		 */
		public void visit(TreeNodeIF node_if)
		{
			TreeNode node = (TreeNode) node_if;
			String[] keys = getKeys();
			for(String key : keys)
			{
				node.setString(key, getValue(node, key));
			}
		}

		abstract public String[] getKeys();
		abstract public String getValue(TreeNode node, String key);
	}

	public static interface Visitor
	{
		void visit(TreeNodeIF node_if);
	}
}
