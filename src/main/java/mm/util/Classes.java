/*
 * Lists the classes of a package and its subpackages as seen by the context class loader, walking
 * class folders on disk and scanning jar files entry by entry. Names from all locations are
 * gathered into a sorted set before each is loaded.
 */
package mm.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Classes {

	/**
	 * Lists classes in a package from every classpath location, sorted and without duplicates.
	 * Each one is loaded with Class.forName, and any failure returns an empty array.
	 */
	public static Class[] getClasses(String packageName) {
		try {
		    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		    assert classLoader != null;
		    String path = packageName.replace('.', '/');
		    // Yields one URL for each class path location that contains the package's folder.
		    Enumeration<URL> resources = classLoader.getResources(path);
		    List<String> dirs = new ArrayList<String>();
		    while (resources.hasMoreElements()) {
		        // A jar location such as jar:file:/lib/x.jar!/a/b gives getFile()
		        // "file:/lib/x.jar!/a/b", the form findClasses checks for.
		        URL resource = resources.nextElement();
		        // a folder's URL encodes characters such as spaces, which its File must not keep
		        dirs.add("file".equals(resource.getProtocol()) ? new File(resource.toURI()).getPath() : resource.getFile());
		    }
		    TreeSet<String> classes = new TreeSet<String>();
		    for (String directory : dirs) {
		        classes.addAll(findClasses(directory, packageName));
		    }
		    // Holds the loaded classes; its size equals the name set's, which sizes the array
		    // below.
		    ArrayList<Class> clss = new ArrayList();
		    for(String cl : classes) {
		    	// Class.forName runs each class's static initialisers.
		    	clss.add(Class.forName(cl));
		    }
		    return clss.toArray(new Class[classes.size()]);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new Class[0];
	}
	
	/**
	 * Returns fully qualified names as strings, recursing into subfolders and reading jars.
	 */
	@SuppressWarnings("unchecked")
	private static TreeSet findClasses(String directory, String packageName) throws Exception {
	    TreeSet classes = new TreeSet();
	    
	    // file:xxx.jar!docurun
	    if (directory.startsWith("file:") && directory.contains("!")) {
			// split[0] is the jar's own URL, "file:/lib/x.jar", which is opened and scanned in
			// full.
			String[] split = directory.split("!");
			URL jar = new URL(split[0]);
			ZipInputStream zis=new ZipInputStream(jar.openStream());
			ZipEntry ze=null;
			while( (ze=zis.getNextEntry()) != null ) {
				// only the package's own entries, as in a folder
				if (ze.getName().endsWith(".class") && ze.getName().startsWith(packageName.replace('.', '/') + "/")) {
					// Nested class files fold into their outer class: "a/b/C$Inner.class" becomes
					// "a.b.C", and the set drops the duplicate.
					String className = ze.getName().replaceAll("[$].*", "").replaceAll("[.]class", "").replace('/', '.');
					classes.add(className);
				}
			}
			zis.close();
	    } 

	    // For a jar location this path does not exist as a file, so the jar's names are returned
	    // here.
	    File f = new File(directory);
	    if (!f.exists()) {
	        return classes;
	    }

	    File[] files = f.listFiles();
	    for (File file : files) {
	        if (file.isDirectory()) {
	            assert !file.getName().contains(".");
	            // A subfolder extends the package name: folder "b" under package "a" is scanned as
	            // "a.b".
	            classes.addAll(findClasses(file.getAbsolutePath(), packageName + "." + file.getName()));
	        } else if (file.getName().endsWith(".class")) {
	            // Removes the 6 characters of ".class"; here "C$1.class" stays "a.C$1", unlike the
	            // jar branch.
	            classes.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
	        }
	    }
	    return classes;
	}

	/**
	 * Prints the class names found for one package.
	 */
	public static void main(String[] args) throws Exception {
		Class[] classes = getClasses("docurun");
		for(Class cls : classes) {
			System.out.println(cls.getName());
		}
	}
	
}
