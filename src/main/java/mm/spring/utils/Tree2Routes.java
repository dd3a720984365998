/*
 * Reads the tree config file named by the first argument and writes one route line per node below
 * its root to the file named by the second argument. Each line is tab-separated: the GET method, a
 * URL pattern built from the node ID's "/" segments and its _PARAMETERS_ list, and a "class.op"
 * target. convert appends to one shared StringBuilder before it recurses, so a parent's line
 * always comes before its children's lines.
 */
package mm.spring.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

import mm.application.ApplicationConfig;
import mm.application.Views;
import mm.util.Validator;
import mm.util.tree.TreeNode;

public class Tree2Routes {
	
	public static void main(String[] args) throws Exception
	{
		// The root node itself yields no route; only its descendants are converted.
		TreeNode root = ApplicationConfig.getTreeNode(new FileInputStream(args[0]), null, "");
		StringBuilder routes = new StringBuilder();
		for(TreeNode node : root.getChildren())
			convert(node, routes);
		PrintWriter out = new PrintWriter(new FileWriter(new File(args[1])));
		out.println(routes);
		out.close();
	}
	
	private static void convert(TreeNode node, StringBuilder buf)
	{
		String op = Views._op_(node);
		String method = "GET";
		// CN wins when present; otherwise the class comes from the last dotted part of _VIEW_ with
		// its first letter lowercased, e.g. "a.b.UserView" gives "userView".
		String clazz = node.getString("CN", true);
		if(Validator.empty(clazz))
		{
			String vn = node.getString("_VIEW_", true);
			vn = vn.substring(vn.lastIndexOf(".") + 1);
			clazz = Character.toLowerCase(vn.charAt(0)) + vn.substring(1);
		}
		String[] path = node.getID().split("/");
		String ps = node.getString("_PARAMETERS_", true);
		// Without _PARAMETERS_ every segment stays literal, and so does a segment whose name is empty.
		String[] vars = ps == null ? new String[0] : ps.split("/");
		String str = "";
		for(int i = 0; i < path.length; i++)
		{
			str += "/";
			String v = i < vars.length ? vars[i] : null;
			if(!Validator.empty(v))
			{
				// A pattern suffix is dropped only when "(" is not the first character, e.g.
				// "id(\\d+)" becomes "id".
				int b = v.indexOf("(");
				if(b > 0)
					v = v.substring(0, b);
				// A name that differs from a segment other than "*" or "{..." keeps that segment,
				// as "{<user>name}". Segments beyond the parameter list stay literal.
				if(!v.equals(path[i]) && !"*".equals(path[i]) && !path[i].startsWith("{"))
					str += "{<" + path[i] + ">" + v + "}";
				else
					str += "{" + v + "}";
			}
			else
				str += path[i];
		}
		// A node marked view_only "true" emits no line, but its children are still visited below.
		if(!"true".equals(node.getString("view_only")))
		{
			buf.append(method).append("\t").append(str)
			.append("\t").append(clazz).append(".").append(op).append("\n");
		}
		TreeNode[] children = node.getChildren();
		if(children != null)
		{
			for(TreeNode i : children)
				convert(i, buf);
		}
	}
	
}
