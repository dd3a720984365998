/*
 * Builds a navigation model from an outline stream and renders its nodes to HTML files.
 * Vars.newVars parses the stream with Parser, translates it when an I18N is given, and derives
 * link tables from the first two levels below the root. Renderers and wrappers are created by
 * class name from node attributes, and toFile walks the tree writing one file for each node below
 * the root.
 */
package mm.util.tree;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import mm.servlet.Renderer;
import mm.util.I18N;

public class Static {
	public static class Vars {
		private String[][] topLinks;
		private String[][][] subLinks;
		private TreeNode root;

		public String[][] getTopLinks() {
			return this.topLinks;
		}

		public String[][][] getSubLinks() {
			return this.subLinks;
		}

		public TreeNode getRoot() {
			return this.root;
		}

		/**
		 * Order matters: subLinks are found by looking up each top link's id in the root.
		 */
		public static Vars newVars(InputStream is, I18N i18n)
				throws IOException {
			Vars vars = new Vars();
			vars.root = Static.getRoot(is, i18n);
			vars.topLinks = Static.getTopLinks(vars.root);
			vars.subLinks = Static.getSubLinks(vars.root, vars.topLinks);
			return vars;
		}

		/**
		 * Null means the root. A missing "renderer" class (Class.forName(null) throws as well), a
		 * failed instantiation or a failing wrapper setup all print a stack trace and return
		 * Renderer.NULL.
		 */
		public Renderer getRenderer(TreeNode node) {
			if (node == null) { node = root; }
			Renderer r = null;
			String cls = node.getString("renderer", true);
			try {
				r = (Renderer) Class.forName(cls).newInstance();
				Wrapper w = getWrapper(node);

				w.setup(r, this, node);
			} catch (Exception e) {
				e.printStackTrace();
				r = Renderer.NULL;
			}
			return r;    
		}
		
		/**
		 * Null means the root; no "wrapper" attribute or any load failure gives Wrapper.DEFAULT.
		 */
		public Wrapper getWrapper(TreeNode node) {
			if (node == null) { node = root; }
			Wrapper r = null;
			String cls = node.getString("wrapper", true);
			if (cls == null) { return Wrapper.DEFAULT; }
			try {
				r = (Wrapper) Class.forName(cls).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				r = Wrapper.DEFAULT;
			}
			return r;    
		}
		
		public int getIndex(String name) {
			return Static.getIndex(name, this.topLinks, this.subLinks);
		}
	}

	static public interface Wrapper {
		public void setup(Renderer renderer, Vars vars, TreeNode node) throws IOException;
		
		static public final Wrapper DEFAULT = new Wrapper() {
			@Override
			public void setup(Renderer r, Vars vars, TreeNode root)
					throws IOException {
				TreeUtil.DEFAULT.populateValues(root, r);
				TreeUtil.DEFAULT.populateVars(vars, root, r);
			}
		};
	}


	public static String CHARSET = "UTF-8";

	/**
	 * The parser gets no root file, so neither files named after ids nor "dir" files are read, and
	 * only the stream counts.
	 */
	public static TreeNode getRoot(InputStream input, I18N i18n)
			throws IOException {
		Parser p = new Parser();
		BufferedReader br = new BufferedReader(new InputStreamReader(input,
				CHARSET));

		TreeNode root = p.parse(br, "NA");
		if (i18n != null) {
			root.translate(i18n);
		}
		return root;
	}

	public static String[][] getTopLinks(TreeNode root) {
		return children2links(root);
	}

	/**
	 * Entry i is null when top link i's node is not found or has no children.
	 */
	public static String[][][] getSubLinks(TreeNode root, String[][] topLinks) {
		if (topLinks == null) { return null; }
		String subLinks[][][] = new String[topLinks.length][][];
		for (int i = 0; i < topLinks.length; i++) {
			subLinks[i] = children2links(getNode(root, topLinks[i][0]));
		}
		return subLinks;
	}

	/**
	 * Each row holds id, title and visible; the result is null when the node is null or has no
	 * children.
	 */
	private static String[][] children2links(TreeNode subRoot) {
		if (subRoot == null) { return null; }
		TreeNode subNodes[] = subRoot.getChildren();
		if (subNodes == null) { return null; }
		String subs[][] = new String[subNodes.length][];
		for (int j = 0; j < subs.length; j++) {
			subs[j] = new String[3];
			subs[j][0] = subNodes[j].getID();
			subs[j][1] = subNodes[j].getString("title");
			subs[j][2] = subNodes[j].getString("visible", true);
		}
		return subs;
	}

	/**
	 * Returns the top-level position that owns name: with tops home and docs, and docs holding
	 * api, "api" gives 1. Top-level ids are checked first, and -1 means no match. Both arrays must
	 * be non-null.
	 */
	public static int getIndex(String name, String[][] topLinks,
			String[][][] subLinks) {
		for (int i = 0; i < topLinks.length; i++) {
			if (name.equals(topLinks[i][0])) {
				return i;
			}
		}
		for (int i = 0; i < subLinks.length; i++) {
			for (int j = 0; subLinks[i] != null && j < subLinks[i].length; j++) {
				if (name.equals(subLinks[i][j][0])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Depth-first with children in order, and the first match wins, so a duplicate id resolves to
	 * its earliest occurrence.
	 */
	public static TreeNode getNode(TreeNode root, String id) {
		if (root.getID().equals(id)) {
			return root;
		}
		TreeNode children[] = root.getChildren();
		if (children == null) { return null; }
		for (int i = 0; i < children.length; i++) {
			TreeNode r = getNode(children[i], id);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	public static void getContent(Vars vars, TreeNode root, PrintWriter pw)
			throws IOException {
		Renderer r = vars.getRenderer(root);
		TreeUtil.DEFAULT.output(root, r, pw);
	}

	public static void toFile(Vars vars) throws IOException {
		toFile(vars, vars.getRoot());
	}

	/**
	 * The root itself gets no file. Every other node goes to files/<id>.html relative to the
	 * working directory, encoded in its "charset" value, which must name a supported charset;
	 * children follow recursively.
	 */
	public static void toFile(Vars vars, TreeNode node) throws IOException {
		String name = node.getID();
		String charset = node.getString("charset", true);
		if (node != vars.getRoot()) {
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream("files/" + name + ".html"), charset));
			try {
				getContent(vars, node, pw);
			} finally {
				pw.close();
			}
		}

		TreeNode children[] = node.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				toFile(vars, children[i]);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		toFile(Vars.newVars(new FileInputStream(args[0]), null));
	}

}
