/*
 * Path rule tied to a TreeNode that matches a path, builds one, and copies its parameters into a
 * Context.
 */
package mm.util.nav;

import java.util.Map;

import mm.servlet.Context;
import mm.util.tree.TreeNode;

public interface OP{
    public boolean matches(String p);
    public String build(Context c,Map<String,String> params);
    public void setParameters(String path,Context c);
    public TreeNode getNode();
}
