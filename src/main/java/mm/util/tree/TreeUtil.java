/*
 * Renders tree nodes through Renderer objects. For each node, populateValues copies node
 * properties, inherited from ancestors when absent, into the renderer's non-private, non-static
 * String fields by reflection, and output then renders either to a supplied writer or to a file
 * named after the node id. Values starting with file: or resource: are replaced by the content
 * they point to, read in the node's inherited charset and, while cacheFileContent returns true,
 * stored back into the node. generate repeats this over a whole subtree, parent before children.
 */
package mm.util.tree;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import mm.servlet.Renderer;

public class TreeUtil
{
    /* ------------------------------------------------- TreeUtil - BEGIN - */
    public static final TreeUtil DEFAULT = new TreeUtil();

    /**
     * Subclasses may return false to keep file: and resource: references in the node so that each
     * render rereads them; with true, the first read replaces the reference with the content.
     */
    protected boolean cacheFileContent()
    {
        return true;
    }

    /* ------------------------------------------------- TreeUtil - END - */

    /**
     * @param tree_node  - the root node of tree to be processed
     * @param rendererClassName - name of the Renderer class;
     *  Renderer class must have a constructor without arguments
     */
    public void generate(TreeNode tree_node, String rendererClassName)
        throws IOException
    {
        Renderer renderer = null;
        try
        {
            // Each recursive call instantiates the class again, so every node gets a fresh
            // renderer and field values never carry over between nodes.
            renderer = (Renderer) Class.forName(rendererClassName).newInstance();
        } catch (Exception e)
        {
            throw new IOException("Can not init class " + rendererClassName);
        }

        // A null writer makes output open a file for this node.
        generate(tree_node, renderer, null);

        TreeNode[] children = tree_node.getChildren();
        if (children == null)
            return;

        for (int i = 0; i < children.length; i++)
            generate(children[i], rendererClassName);
    }

    /* persist */
    private void generate(
        TreeNode tree_node,
        Renderer renderer,
        PrintWriter writer)
        throws IOException
    {
        populateValues(tree_node, renderer);
        output(tree_node, renderer, writer);
    }

    public void output(
        TreeNode tree_node,
        Renderer renderer,
        PrintWriter out)
        throws IOException
    {
        FileOutputStream o = null;
        try
        {
            // With no writer given, the name comes from getFileName, so a relative name resolves
            // against the working directory, and the charset is looked up through the node's
            // ancestors.
            if (out == null)
            {
                String charset = tree_node.getString("charset", true);
                o = new FileOutputStream(getFileName(tree_node.getID()));
                out = new PrintWriter(new OutputStreamWriter(o, charset));
            }

            renderer.render(out, null);
        } finally
        {
            // The writer is closed even when the caller supplied it, so it cannot be written to
            // after this returns.
            if (out != null)
                out.close();
            if (o != null)
                o.close();
        }
    }

    /**
     * Override hook; node id "intro" becomes "intro.HTM".
     */
    protected String getFileName(String id)
    {
        return id + ".HTM";
    }

    public Field[] populateValues(TreeNode tree_node, Renderer renderer)
        throws IOException
    {
        return populateValues(tree_node, renderer, renderer.getClass());
    }

    /**
     * getField only finds public fields, inherited ones included; a renderer without a public vars
     * or node field gets a console message, and the other assignment still runs.
     */
    public void populateVars(Static.Vars vars, TreeNode node, Renderer renderer)
        throws IOException
    {
        Class klass = renderer.getClass();
        try
        {
            klass.getField("vars").set(renderer, vars);
        } catch (Exception e)
        {
            System.out.println("Failed to set 'vars' for " + klass);
        }

        try
        {
            klass.getField("node").set(renderer, node);
        } catch (Exception e)
        {
            System.out.println("Failed to set 'node' for " + klass);
        }
    }

    public Field[] populateValues(TreeNode tree_node, Renderer renderer, Class rendererClass)
        throws IOException
    {
        // getDeclaredFields lists only the fields declared on rendererClass itself, so the
        // two-argument variant fills nothing inherited; pass a superclass here to fill its fields.
        Field[] fs = rendererClass.getDeclaredFields();
        for (int i = 0; i < fs.length; i++)
        {
            if (Modifier.isPrivate(fs[i].getModifiers())
                || Modifier.isStatic(fs[i].getModifiers()) || fs[i].getType().isArray()
                || fs[i].getType() != String.class)
                continue;

            String field_name = fs[i].getName();
            // A key missing from the node and all its ancestors yields null, so the field is reset
            // rather than left at its previous value.
            String field_value = getContent(tree_node, fs[i].getName());
            try
            {
                // package-private and protected fields of a class in another package too
                fs[i].setAccessible(true);
                fs[i].set(renderer, field_value);
            } catch (Exception e)
            {
                throw new IOException("Failed to set " + field_name + " for " + rendererClass);
            }
        }

        // The returned array also includes the skipped fields.
        return fs;
    }

    private String getContent(TreeNode tree_node, String key)
    {
        // Prefixes match case-insensitively after trimming: "file: a.txt" reads a.txt, and
        // "resource:tpl/x.html" with resource_root "web" reads web/tpl/x.html.
        String content = tree_node.getString(key, true);
        if (content != null && content.trim().toLowerCase().startsWith("file:"))
        {
            String file_name = content.trim().substring(5).trim();
            String charset = tree_node.getString("charset", true);
            content = getFileContent(file_name, charset);
            // The content is stored on this node even when the reference came from an ancestor, so
            // sibling nodes still see the reference.
            if (cacheFileContent())
                tree_node.setString(key, content);
        }
        else if (content != null
            && content.trim().toLowerCase().startsWith("resource:"))
        {
            String resource_name = content.trim().substring(9).trim();
            String charset = tree_node.getString("charset", true);
            String res_root = tree_node.getString("resource_root", true);
            if (res_root != null)
                resource_name = res_root + "/" + resource_name;
            content = getResourceContent(resource_name, charset);
            if (cacheFileContent())
                tree_node.setString(key, content);
        }

        return content;
    }

    public byte[] getBytes(TreeNode tree_node, Renderer renderer)
        throws IOException
    {
        // Renders into memory instead of a file; output already closes the writer, so the second
        // close here has no further effect, and 4096 is only the initial capacity.
        ByteArrayOutputStream o = new ByteArrayOutputStream(4096);
        PrintWriter out =
            new PrintWriter(
                new OutputStreamWriter(o, tree_node.getString("charset", true)));

        output(tree_node, renderer, out);

        out.close();

        return o.toByteArray();
    }

    public static final String getFileContent(String file_name, String charset)
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file_name), charset));
            StringBuffer buff = new StringBuffer();
            // Every line, including a last one without a line break, ends with "\n" in the result,
            // so CRLF endings come back as LF.
            for (String line = null; (line = in.readLine()) != null;)
                buff.append(line).append("\n");
            in.close();

            return buff.toString();
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static final String getResourceContent(String resource_name, String charset)
    {
        if (resource_name == null || resource_name.length() == 0)
            return "";

        try
        {
            ClassLoader loader = TreeUtil.class.getClassLoader();
            InputStream in = loader.getResourceAsStream(resource_name);
            // ClassLoader resource names carry no leading slash, so a name like "/tpl/x.html" is
            // retried as "tpl/x.html".
            if (in == null && resource_name.charAt(0) == '/')
                in = loader.getResourceAsStream(resource_name.substring(1));
            // If neither lookup found the resource, in is null and building the reader fails; the
            // catch below turns that into a RuntimeException naming the resource and charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            StringBuffer buff = new StringBuffer();
            for (String line = null; (line = reader.readLine()) != null;)
                buff.append(line).append("\n");
            reader.close();

            return buff.toString();
        } catch (Exception e)
        {
            throw new RuntimeException("Error getResourceContent ("+ resource_name + "," + charset +")", e);
        }
    }

    private static final boolean JBOSS_HACK = true;
}
