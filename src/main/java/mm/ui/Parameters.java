/*
 * Resolves named settings for a class from an explicit string map, falling back to defaults
 * declared in an XML descriptor that sits on the class path next to the class. Descriptors are
 * loaded once per class through LOADER and cached by class name. A failed load caches an empty
 * set, so later lookups do not retry. Parsing copies each param's attributes into caller
 * collections and builds a Descriptor holding its type code, default and option values. All typed
 * accessors go through __value, which checks the explicit map first and then the descriptor
 * default; Renderer.Base lets UI components carry one Parameters instance.
 */
package mm.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import mm.util.v.SS;
import mm.util.xml.XmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Parameters {

    /**
	 * Debugging
	 */
	public static final boolean DEBUG = true;
	
    /**
     * Has neither descriptors nor a map, so every lookup yields null and each accessor returns its
     * own fallback.
     */
    public static final Parameters NULL = new Parameters(null, null);

    /**
     * Loads data from descriptor file
     */
    public static interface Loader {

        /**
         * Reads the class's XML descriptor through getParametersDetails and keeps only the
         * Descriptors, dropping the collected param maps and options.
         */
        public static final Loader NULL = new Loader() {
            @Override
            public final Descriptors getClassParameters(Class cls) throws IOException {
                return Parameters.getParametersDetails(cls).descriptors;
            }
            
        };
        
        public Descriptors getClassParameters(Class clazz) throws IOException;
        
    }
    
    /**
     * The loader used by getClassDescriptors; no code in this class assigns it another value.
     */
    private static Loader LOADER = Loader.NULL;
    
    /**
     * Keyed by class name; holds Descriptors.NULL for classes whose descriptor could not be
     * loaded.
     */
    private static final Map<String, Descriptors> CLASS_CACHE = Collections.synchronizedMap(new HashMap<String, Descriptors>());
    
    /**
     * On a cache miss the class is loaded and the result stored. An IOException, for a missing or
     * unparseable XML file, stores the empty Descriptors.NULL, so the failure is remembered rather
     * than retried.
     */
    private static final Descriptors getClassDescriptors(Class clazz) {
        Descriptors result = CLASS_CACHE.get(clazz.getName());
        if(result == null) {
            try {
                result = LOADER.getClassParameters(clazz);                
            } catch (IOException e) {
                result = Descriptors.NULL;
            }            
            CLASS_CACHE.put(clazz.getName(), result);
        }
        return result;
    }
    
    public static final Parameters getParameters(Class clazz) {
        return getParameters(clazz, null);
    }


    /**
     * A null map returns the shared default instance, which reads only descriptor defaults. A
     * non-null map is kept by reference, not copied, so later changes to it show through the
     * returned Parameters.
     */
    public static Parameters getParameters(Class clazz, Map<String, String> p) {
        Descriptors descriptors = getClassDescriptors(clazz);
        if(p == null) {
            // Descriptors is null here only if a Loader returns null; getClassDescriptors itself
            // substitutes Descriptors.NULL on failure.
            return descriptors == null ? Parameters.NULL : descriptors.DEFAULT_PARAMETERS;
        }
        return new Parameters(descriptors, p);
    }
    
    
    public final int intValue(String key) {
        return intValue(key, 0);
    }

    
    /**
     * Example: an explicit "12" gives 12; an absent key with no default gives defaultValue.
     */
    public final int intValue(String key, int defaultValue) {
        String str = __value(key);
        int result = defaultValue;
        if(str == null) {
            return result;
        }
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {
            // A value that does not parse, such as "12a", prints a stack trace and falls back to
            // defaultValue.
            e.printStackTrace();
        }
        return result;        
    }
    
    /**
     * Returns "" when neither the map nor the descriptor has a value, while String(key) below
     * returns null in that case.
     */
    public final String string(String key) {
        String result = __value(key);
        if(result == null) {
            return "";
        }
        return result;
    }
    
    public final String string(String key, String defaultValue) {
        String result = __value(key);
        if(result == null) {
            return defaultValue;
        }
        return result;
    }
    
    
    public final String String(String key) {
        return __value(key);
    }
    
    
    /**
     * True for any value except null, "", "false" and "0"; "FALSE" and "  " count as true, unlike
     * UIUtil.bool, which trims.
     */
    public final boolean bool(String key) {
        String value = __value(key);
        return value != null && !"false".equals(value) &&
                !"0".equals(value) && value.length() > 0;
        
    }

    /**
     * An explicit entry wins even when it is empty. Only an absent key reaches the descriptors,
     * which give the param's default.
     */
    private final String __value(String key) {
        String result = null;
        if(params != null) {
            result = params.get(key);
        }
        if(result != null) {
            return result;
        }
        if(this.descriptors != null) {
            result = descriptors.__value(key);
        }
        return result;
    }
    
    /**
     * Private, so instances come only from getParameters, NULL and Descriptors.DEFAULT_PARAMETERS.
     */
    private Parameters(Descriptors descriptors, Map<String, String> p) {
        this.descriptors = descriptors;
        this.params = p;
    }
    
    public static interface Renderer {

        public abstract void setParameters(Parameters params);


        public abstract Parameters getParameters();
        
        
        
        /**
         * Starts from Parameters.NULL, and setParameters ignores null, so getParameters never
         * returns null.
         */
        public static abstract class Base extends UIUtil implements Renderer, mm.servlet.Renderer {

            private Parameters __params__ = Parameters.NULL;

            public final void setParameters(Parameters params) {
                if(params != null) {
                    __params__ = params;
                }
            }   

            public final Parameters getParameters() {
                return __params__;
            }
            
        }
        
    }
    
    /**
     * Codes stored in Descriptor.type; TYPE_UNKNOWN stays when the type attribute matches none of
     * the recognised kinds.
     */
    public static final char TYPE_STRING = 's';

    public static final char TYPE_BOOLEAN = 'b';

    public static final char TYPE_INT = 'i';

    public static final char TYPE_UNKNOWN = 'u';
    
    /**
     * One declared param: its name, type code, default value and option values.
     */
    private static class Descriptor {
        
        private String name;
        
        private char type = TYPE_UNKNOWN;
        
        private String defaultValue;
        
        /**
         * Option values in document order; null when the param has no option elements or is a
         * boolean param.
         */
        private String[] options;
        
        
        public String getName() {
            return name;
        }

        
        public char getType() {
            return type;
        }
        

        public String getDefault() {
            return defaultValue;
        }

        /**
         * Tab-separated, for example "num_rows\ti\t10" followed by any option values.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(name).append("\t").append(type).append("\t").append(defaultValue);
            if(options != null) {
                for(String opt : options) {
                    buf.append("\t").append(opt);
                }
            }
            return buf.toString();
        }
    }

    /**
     * Maps each declared param name of one class to its Descriptor.
     */
    private static class Descriptors {
        
        /**
         * Empty map, so every default lookup through it is null.
         */
        private static final Descriptors NULL = new Descriptors(new HashMap<String, Descriptor>());
     
        /**
         * The default of the named param, or null when it has none.
         */
        private final String __value(String key) {
            Descriptor d = descriptors.get(key);
            return d == null ? null : d.getDefault();
        }
        
        /**
         * Built with this while the constructor runs. It only keeps the reference, so by the time
         * a lookup runs, the descriptors map assigned in the constructor is in place.
         */
        private final Parameters DEFAULT_PARAMETERS = new Parameters(this, null);
        
        private Descriptors(Map<String, Descriptor> descriptors) {
            this.descriptors = descriptors;
        }

        private Map<String, Descriptor> descriptors;
        
        /**
         * One descriptor per line, in HashMap order.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            for(Descriptor desc : descriptors.values()) {
                buf.append(desc).append("\n");
            }
            return buf.toString();
        }
    }
    
    /**
     * Parses the descriptor XML, filling the caller's params, advanced and options collections,
     * and returns the descriptors built along the way; the result is also printed to standard
     * output.
     */
    private final static Descriptors __parse(InputStream is, 
            Collection<Map<String, String>> params, Collection<Map<String, String>> advanced,
            Map<String, SS[]> options) throws SAXException {

        Map<String, Descriptor> descriptors = new HashMap<String, Descriptor>();
        
        Document doc = XmlHelper.createDocument(is);
        Element root = doc.getDocumentElement();
        
        // The "params" section is parsed before "advanced" into the same descriptors map, so an
        // advanced param with a name already used replaces that descriptor.
        __parse_params(XmlHelper.getChildNode(root, "params"), params,
                options, descriptors);
        __parse_params(XmlHelper.getChildNode(root, "advanced"), advanced,
                options, descriptors);
        
        Descriptors result = new Descriptors(descriptors);
        System.out.println(result);
        return result;
    }

    /**
     * A null node, meaning the section is absent, adds nothing.
     */
    private final static void __parse_params(Node node,
            Collection<Map<String, String>> params,
            Map<String, SS[]> options,
            Map<String, Descriptor> descriptors) {
        
        if(node == null) {
            return;
        }
        
        Node[] paramNodes = XmlHelper.getChildNodes(node, "param");
        
        // Every param element's attributes are added to params before the '@' check, so '@' params
        // still appear in the collection without a descriptor.
        for(Node current : paramNodes) {
            NamedNodeMap attributes = current.getAttributes();
            Map<String, String> map = new HashMap<String, String>();
            for(int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                String key = attr.getNodeName();
                String value = attr.getNodeValue();
                map.put(key, value);
            }
            
            params.add(map);

            // Each param must have a non-empty name attribute: a missing one makes charAt throw
            // NullPointerException, an empty one StringIndexOutOfBoundsException.
            String name = map.get("name");
            
            // names starting with '@' get no descriptor
            if(name.charAt(0) == '@') {
                continue;
            }
            
            String type = map.get("type");
            
            Descriptor descriptor = new Descriptor();
            descriptor.name = name;
            descriptor.defaultValue = map.get("default");
            // The "num_" prefix wins over the type attribute: name="num_rows" type="text" gives
            // TYPE_INT.
            if(name.startsWith("num_")) {
                descriptor.type = TYPE_INT;
            } else if("radio".equals(type)) {
                descriptor.type = TYPE_BOOLEAN;
            } else if("list".equals(type) || "text".equals(type)) {
                descriptor.type = TYPE_STRING;
            }
            descriptors.put(name, descriptor);
            // Each option element becomes an SS pair (value attribute, text content), and its
            // value is also stored in the descriptor.
            Node[] optNodes = XmlHelper.getChildNodes(current, "option");
            if(optNodes != null && optNodes.length != 0) {
                descriptor.options = new String[optNodes.length];
                SS[] arr = new SS[optNodes.length];
                for(int i = 0; i < optNodes.length; i++) {
                    Element el = (Element)optNodes[i];
                    String value = XmlHelper.getAttribute(el, "value");
                    String text  = XmlHelper.getTextValue(el);
                    arr[i] = new SS();
                    arr[i].s1 = value;
                    arr[i].s2 = text;
                    descriptor.options[i] = value;
                }
                // For a radio param the pairs still go into the options map, but the descriptor's
                // option values are cleared.
                if(descriptor.type == TYPE_BOOLEAN) {
                    descriptor.options = null;
                }
                // Keyed by param name; a later param with the same name replaces the earlier
                // pairs.
                options.put(name, arr);
            }
        }
        
    }

    /**
     * Looks the descriptor up through the class's own loader; mm.cms.ui.BlogUI maps to resource
     * "mm/cms/ui/BlogUI.xml".
     */
    private final static Details getParametersDetails(Class clazz) throws IOException {
        String name = clazz.getName();
        final String file = name.replace('.', '/') + ".xml";
        System.out.println("Loading " + file);
        InputStream is = clazz.getClassLoader().getResourceAsStream(file);
        
        if(is == null) {
            throw new IOException("When loading parameters details, " + file + " not found ");
        }
        
        Details result = new Details();
        try {
	        result.parse(is);
        } catch (SAXException e) {
            // A SAXException is rethrown as IOException, so getClassDescriptors handles every load
            // failure in one catch.
            throw new IOException("Problem while loading " + file);
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            is.close();
        }
        return result;
    }

    
    
    /**
     * Everything one parse produces: raw param and advanced attribute maps, option pairs per name,
     * and the descriptors.
     */
    private static class Details {
        private Collection<Map<String, String>> params = new LinkedList<Map<String, String>>();
        private Collection<Map<String, String>> advanced = new LinkedList<Map<String, String>>();
        private Map<String, SS[]> options = new HashMap<String, SS[]>();
        private Descriptors descriptors;
        
        public void parse(InputStream is) throws SAXException {
            descriptors = __parse(is, params, advanced, options);
        }

    }

    private static void test_file(String s) throws Exception {
        Details details = new Details();
        details.parse(new FileInputStream(new File(s)));
        System.out.println(details.descriptors);
    }

    /**
     * Source of defaults once the explicit map has no entry.
     */
    private Descriptors descriptors;

    /**
     * Explicit values; null for NULL and the default instances.
     */
    private Map<String, String> params;
    
    
    /**
     * Shows only explicit entries, "" when there is no map.
     */
    @Override
    public String toString() {
        if(params == null) {
            return "";
        }
        return params.toString();
    }

    /**
     * Loads and prints the descriptors for one class found on the class path.
     */
    public static void main(String[] args) throws Exception {
      Details details = getParametersDetails(Class.forName("mm.cms.ui.BlogUI"));
      System.out.println(details.descriptors);
    }
    
    /**
     * Uses the same resource lookup as getParametersDetails but fills the caller's collections.
     * The returned Descriptors is discarded and not cached, and SAXException reaches the caller
     * unwrapped.
     */
    public static void __load_details__(Class clazz, Collection<Map<String, String>> params,
            Collection<Map<String, String>> advanced,
            Map<String, SS[]> options) throws IOException, SAXException {

        String name = clazz.getName();
        final String file = name.replace('.', '/') + ".xml";
        System.out.println("Loading " + file);
        InputStream is = clazz.getClassLoader().getResourceAsStream(file);

        if(is == null) {
            throw new IOException("When loading parameters details, " + file + " not found ");
        }
        try {
        	__parse(is, params, advanced, options);
        } finally {
            is.close();
        }
    }
    
    /**
     * Returns explicit entries whose key is no declared name: params {title=a, css=b} with one
     * collection holding name=title gives {css=b}. Returns an empty map when there are no explicit
     * params.
     */
    public Map<String, String> __get_other__(Collection<Map<String, String>> ... collections) {
        Map<String, String> result = new HashMap<String, String>();
        if(this.params == null) {
            return result;
        }
        for(String key : this.params.keySet()) {
            if(!__contains__(key, collections)) {
                result.put(key, this.params.get(key));
            }
        }
        return result;
    }
    
    /**
     * Matches the key against the "name" attribute of each map; a map without one never matches.
     */
    private static final boolean __contains__(String key, Collection<Map<String, String>> ... collections) {
        for(Collection<Map<String, String>> coll : collections) {
            Iterator<Map<String, String>> iter = coll.iterator();
            while(iter.hasNext()) {
                Map<String, String> map = iter.next();
                if(key.equals(map.get("name"))) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
