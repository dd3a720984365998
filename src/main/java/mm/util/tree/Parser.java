/*
 * Turns an outline text file into a TreeNode tree. parse() opens the root file, puts its leading
 * '@key=value' header lines onto a new _ROOT_ node, and then lets parseOne read each line as a
 * node, recursing under lines that start with '>'. toNode splits a line into id, name and
 * attributes, and parses into the node any file named after its id. Once the whole tree is built,
 * read merges key=value files found through each node's "dir".
 */
package mm.util.tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

public class Parser implements ParserIF {

	protected String charset = "UTF-8";
	/**
	 * Its parent directory anchors every side file lookup; while it is null, as when
	 * parse(BufferedReader, String) is used alone, no side files are read.
	 */
	protected File rootFile = null;

	protected TreeNode newInstance() {
		return new TreeNode();
	}

	/**
	 * A null or empty collection skips node.setChildren, so the node keeps whatever children it
	 * already had.
	 */
	protected void setChildren(TreeNode node, Collection children) {
		if (children != null && children.size() != 0) {
			TreeNode[] a = new TreeNode[children.size()];
			children.toArray(a);
			node.setChildren(a);
		}
	}

	/**
	 * Resolves fname in the root file's directory, or in its "dir" subdirectory when the child
	 * sets one: dir=pages and fname=a.txt give <rootdir>/pages/a.txt.
	 */
	protected BufferedReader getInput(TreeNode child, String fname)
			throws IOException {
		File parent = rootFile.getParentFile();
		if (child != null) {
			String dir = child.getString("dir");
			if (dir != null) {
				System.out.println("USE " + dir);
				parent = new File(rootFile.getParentFile(), dir);
			}
		}
		return getInput(new File(parent, fname));
	}

	protected BufferedReader getInput(File f) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(f),
				charset));
	}

	@Override
	public TreeNode parse() throws IOException {
		BufferedReader input = getInput(rootFile);
		try {
			return parse(input, rootFile.getAbsolutePath());
		} finally {
			input.close();
		}
	}

	public void setRoot(File root) {
		rootFile = root;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	protected TreeNode toNode(String str, TreeNode parent) throws IOException {
		if (DEBUG) {
			System.out.println("TONODE  " + str + " " + str.length());
		}
		String attStr = null;
		int at = str.indexOf("@");
		if (at > 0
				&& (Character.isWhitespace(str.charAt(at - 1)) || ':' == str
						.charAt(at - 1))) {
			attStr = str.substring(at + 1);
			str = str.substring(0, at);
		}

		int idx = str.indexOf(":");
		String id = (idx > 0) ? (str.substring(0, idx).trim()) : str.trim();
		String name = (idx > 0) ? (str.substring(idx + 1).trim()) : null;
		TreeNode child = newInstance();
		child.setString("id", id);
		child.setString("name", name);

		if (attStr != null) {
			// Splits on whitespace followed by '@', the form parseOne builds when it joins '@'
			// lines; pieces with no key before '=' are dropped.
			String[] aarr = attStr.split("\\s+@\\s*");
			for (int i = 0; i < aarr.length; i++) {
				int equal = aarr[i].indexOf("=");
				if (equal > 0) {
					child.setString(aarr[i].substring(0, equal).trim(),
							aarr[i].substring(equal + 1).trim());
				}
			}
		}
		parseFile(child, parent);

		return child;
	}

	public TreeNode parse(BufferedReader input, String rootSrc)
			throws IOException {
		TreeNode root = newInstance();
		root.setString("id", "_ROOT_");
		root.setString("_ROOT_SRC_", rootSrc);

		parse(input, root);
		read(root); // get extra settings from dir
		return root;
	}

	/**
	 * Skipped without a root file or when <rootdir>/<id> is missing; the id is used unchanged as a
	 * relative path.
	 */
	private void parseFile(TreeNode root, TreeNode pnode) throws IOException {
		if (rootFile == null) {
			return;
		}
		File f = new File(rootFile.getParentFile(), root.getID());
		if (f.exists()) {
			if (DEBUG)
				System.out.println("Parse File " + f.getAbsolutePath() + " "
						+ root);
			BufferedReader input = new BufferedReader(new InputStreamReader(
					new FileInputStream(f), charset));
			try {
				parse(input, root);
			} finally {
				input.close();
			}
		}
	}

	/**
	 * Children are handled before the node itself. A node with "dir" reads "<dir>/<id>" beside the
	 * root file as key=value lines and copies every pair onto itself; without a root file there is
	 * nothing to read.
	 */
	private void read(TreeNode node) throws IOException {
		TreeNode[] children = node.getChildren();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				read(children[i]);
			}
		}
		String dir = node.getString("dir", true);
		if (dir == null || rootFile == null) {
			return;
		}
		File parent = new File(rootFile.getParentFile(), dir);
		File f = new File(parent, node.getID());
		if (!f.exists()) {
			return;
		}
		if (DEBUG)
			System.out.println("Parse File " + f.getAbsolutePath());
		BufferedReader input = new BufferedReader(new InputStreamReader(
				new FileInputStream(f), charset));

		Properties p = getProperties(input);
		for (Iterator i = p.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			node.setString(key, p.getProperty(key));
		}
		input.close();
	}

	/** start parse */
	private void parse(BufferedReader input, TreeNode node) throws IOException {
		String str = null;
		// The mark is renewed after each consumed line, so reset lands on the first non-header
		// line, and each line only has to fit the 64K read-ahead limit.
		input.mark(64 * 1024);
		while ((str = input.readLine()) != null) {
			// A byte order mark becomes a space and is trimmed away, so it cannot hide a leading
			// '#', '@' or '>'.
			str = str.replace('\ufeff', ' ').trim();
			if (str.startsWith("#") || str.length() == 0) {
				input.mark(64 * 1024);
				continue;
			}
			if (!str.startsWith("@")) {
				input.reset();
				break;
			}
			int idx = str.indexOf("=");
			// a header line without '=' sets nothing, as an attribute without one
			if (idx > 0)
				node.setString(str.substring(1, idx).trim(), str.substring(idx + 1)
						.trim());
			input.mark(64 * 1024);
		}
		_parse(input, node);
	}

	private void _parse(BufferedReader input, TreeNode pnode) throws IOException {
		LinkedList list = new LinkedList();

		TreeNode child = null;
		// At depth 0 parseOne returns null only at end of input, because no nonzero '>' count is
		// at most zero.
		while ((child = parseOne(input, pnode, 0)) != null) {
			add_child_node(child, pnode, list);
		}
		setChildren(pnode, list);
	}

	protected void add_child_node(TreeNode child, TreeNode pnode,
			Collection<TreeNode> list) {
		list.add(child);
	}

	/**
	 * Plain lines become leaves. A '>' line becomes a node that owns the following lines until one
	 * whose '>' count is at most depth, which is pushed back for an outer level. Example: ">a",
	 * "x", ">>b", "y", ">c" give a with children x and b, b with child y, and c beside a.
	 */
	private TreeNode parseOne(BufferedReader input, TreeNode pnode, int depth)
			throws IOException {
		String str = null;
		TreeNode child = null;

		input.mark(64 * 1024);
		while ((str = input.readLine()) != null) {
			str = str.replace('\ufeff', ' ').trim();
			if (str.startsWith("#") || str.length() == 0) {
				input.mark(64 * 1024);
			} else {
				break;
			}
		}

		if (str == null) {
			return null; // EOF
		}
		String namePrev = str;
		if (DEBUG)
			System.out.println(depth + " READ=====" + namePrev + " "
					+ namePrev.length());

		// Spaces and tabs between marks count too, so "> >b" counts 3 and nests deeper than ">>b".
		int dsize = count(namePrev, '>');
		if (dsize != 0 && dsize <= depth) {
			if (DEBUG)
				System.out.println("!!!!NOT parsed " + namePrev + "  " + dsize
						+ " - " + depth);
			input.reset(); // reset to previous mark
			return null; // not in this child
		}

		// collect following attribute lines ("@...") into the node line
		String name = null;
		input.mark(64 * 1024);
		while ((name = input.readLine()) != null) {
			name = name.replace('\ufeff', ' ').trim();
			if (DEBUG)
				System.out.println(depth + "READ2=====" + name + "  ("
						+ name.length() + ")");
			if (name.startsWith("@")) {
				namePrev += " " + name;
				input.mark(64 * 1024);
			} else if (name.startsWith("#") || name.length() == 0) {
				input.mark(64 * 1024);
				continue;
			} else {
				try {
					input.reset();
				} catch (IOException e) {
					throw new IOException("ERROR " + name, e);
				}
				break;
			}
		}

		if (dsize == 0) {
			child = toNode(namePrev, pnode);
			if (DEBUG)
				System.out.println(namePrev + " parsed=====" + child);
			return child;
		}

		// The id starts after every counted character, and nested nodes are read one level deeper.
		child = toNode(namePrev.substring(dsize), pnode);
		LinkedList list = new LinkedList();

		TreeNode lchild = null;
		while ((lchild = parseOne(input, child, depth + 1)) != null) {
			add_child_node(lchild, child, list);
		}
		setChildren(child, list);
		return child;
	}

	/**
	 * Callers pass trimmed lines, so 0 means the line does not start with '>'.
	 */
	static final private int count(String str, char c) {
		int i = 0;
		for (; i < str.length()
				&& (str.charAt(i) == c || str.charAt(i) == ' ' || str.charAt(i) == '\t'); i++)
			;
		return i;
	}

	/**
	 * Static, so it switches tracing on for every Parser at once.
	 */
	protected static boolean DEBUG = false;
	protected static final boolean XDEBUG = false;

	public static void main(String[] args) throws IOException {
		DEBUG = true;
		Parser p = new Parser();
		p.setRoot(new File(args[0]));
		TreeNode root = p.parse();
		root.debug();
	}

	public static Properties getProperties(BufferedReader br) throws IOException {
		return getProperties(br, '=');
	}

	/**
	 * Each line splits at its first separator. Lines without one or with an empty key are skipped,
	 * a later duplicate key overwrites an earlier one, and '#' is not treated as a comment.
	 */
	public static Properties getProperties(BufferedReader br, char separator)
			throws IOException {
		Properties p = new Properties();
		String s = null;
		while ((s = br.readLine()) != null) {
			s = s.replace('\ufeff', ' ').trim();
			int equal = s.indexOf(separator);
			if (equal > 0) {
				p.setProperty(s.substring(0, equal).trim(),
						s.substring(equal + 1).trim());
			}
		}
		return p;
	}
}
