/*
 * Holds application-wide settings as public static fields and fills them in through init, which a
 * servlet calls with its ServletConfig. init reads a properties file from the class path under
 * /config/ and passes it to ApplicationUtil.set. It then builds the language list and one I18N
 * table per language, offers those tables to the classes in the UI packages, and sets up the
 * classes listed in INIT_CLASSES. Last it loads the cache tree and the keyword set and fills in
 * the image defaults. getString works only once init has finished, and isKeyword reports false
 * until the keywords are loaded.
 */
package mm.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import mm.servlet.Controller;
import mm.util.Classes;
import mm.util.I18N;
import mm.util.Validator;
import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationConfig {
    static Logger LOG = LoggerFactory.getLogger(ApplicationConfig.class);
    public static String CONTEXT = "";
    public static String STATIC_HOST = "/STATIC/";
    public static String CHARSET = "UTF-8";
    public static String I18N_FILE_NAME = "application.MERGED.I18N";
    public static String[] LANGUAGES = new String[] { "en" };
    public static String[] LANGUAGE_DESCS = new String[] { "English" };
    public static I18N[] I18NS = null;
    public static String DEFAULT_UI_PACKAGE = "";
    public static String IDG_INSTANCE_ID = "";
    public static File UPLOAD_TMP_DIR = new File("tmp");
    public static int UPLOAD_MAX_SIZE = 1024 * 1024 * 50;
    public static String BUILD_VERSION = "build-0-1";
    public static String DEFAULT_USER_IMG;
    public static String DEFAULT_GROUP_IMG;
    public static String DEFAULT_USER_AVATAR;
    public static String DEFAULT_GROUP_AVATAR;
    public static String UI_PACKAGES;
    public static String HOST = null;
    public static String SUPPORT_EMAIL = "support@test.com";
    public static String DEFAULT_HOME_PAGE = "home";
    public static String DEFAULT_USER_PAGE = "user";
    public static String DEFAULT_LATITUDE = "37.4241667";
    public static String DEFAULT_LONGITUDE = "-122.165";
    public static boolean DO_SCALE_IMG = false;
    static IDGenerator IDG = null;
    static boolean DEBUG = true;

    /**
     * Assigned as the last step of init, so getString fails if it is called before init completes;
     * if the config file could not be read, this is an empty set and getString returns its
     * defaults.
     */
    private static Properties PROPERTIES = null;
    public static String getString(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }

    /**
     * A configured HOST takes precedence over the server name of the request.
     */
    public static String getHost(HttpServletRequest req) {
        if (HOST != null)
            return HOST;
        return req.getServerName();
    }

	public static final String getContext() {
		return CONTEXT;
	}

    public static final String getStaticHost() {
        return STATIC_HOST;
    }

	public static final InputStream getResourceAsStream(ServletConfig cfg, String resource) throws IOException {
		return getResourceAsStream(cfg.getServletContext(), resource);
	}

	public static InputStream getResourceAsStream(ServletContext cxt, String resource) throws IOException {
		return cxt.getResourceAsStream(resource);
	}
    /**
     * The lookup is retried without a leading slash, so "/config/x" also finds "config/x" when the
     * first lookup returns nothing.
     */
    public static InputStream getClassResourceAsStream(String resource) throws IOException {
        InputStream in = ApplicationConfig.class.getClassLoader().getResourceAsStream(resource);
        if (in == null && resource != null && resource.length() > 0 && resource.charAt(0) == '/') {
            in = ApplicationConfig.class.getClassLoader().getResourceAsStream(resource.substring(1));
        }
        return in;
    }
    /**
     * Names not starting with a slash are placed under /config/, so "keywords.txt" becomes
     * "/config/keywords.txt"; res must not be empty, because its first character is read.
     */
    public static InputStream getConfigAsStream(String res) throws IOException {
        if (res.charAt(0) == '/')
            return getClassResourceAsStream(res);
        return getClassResourceAsStream("/config/" + res);
    }

    /**
     * Builds one table per language code, in the same order, so I18NS[i] matches LANGUAGES[i].
     */
    private static I18N[] initI18N(String[] lang) {
        I18N[] res = new I18N[lang.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = initI18N(lang[i]);
        }
        return res;
    }

    /**
     * A name with a dot after its first character is already qualified and is returned unchanged;
     * "Button" becomes DEFAULT_UI_PACKAGE + ".Button", and ".Button" is prefixed too.
     */
    public static String getUIClassName(String name) {
        if (name.indexOf(".") > 0) return name;
        return DEFAULT_UI_PACKAGE + "." + name;
    }

    private static void initUIClasses() {
        if (Validator.empty(UI_PACKAGES)) {
            LOG.error("UI_PACKAGES is null ????");
            return;
        }

        // UI_PACKAGES is a comma-separated list whose entries are trimmed; if one package fails,
        // the error is logged and the remaining packages are still processed.
        for (String UI_PACKAGE : UI_PACKAGES.split(",")) {
            try {
                Class[] clss = Classes.getClasses(UI_PACKAGE.trim());
                if (clss != null) {
                    for (Class cls : clss) {
                        initUIClass(cls);
                    }
                }
            } catch (Throwable e) {
                LOG.warn("Fail to init I18N for :  " + UI_PACKAGE, e);
            }
        }
    }

    /**
     * Calls a static init(I18N[]) with every language table; if that fails, calls a static
     * init(I18N) with the first table only. If both fail, the class is returned without an error.
     */
    public static Class initUIClass(Class cls) throws Throwable {
        try {
            cls.getMethod("init", I18N[].class).invoke(null, new Object[]{I18NS});
        } catch (Throwable e) {
            LOG.warn(cls + " : Failed to init I18N using init(I18N[]), try init(I18N)");
            try {
                cls.getMethod("init", I18N.class).invoke(null, I18NS[0]);
            } catch (Throwable ignore) {}
        }
        return cls;
    }

	/**
	 * Reads I18N_FILE_NAME plus "." plus the language code, for example
	 * "application.MERGED.I18N.en" under /config/. A read failure is only printed, so the language
	 * still gets a table, possibly an empty one.
	 */
	private static I18N initI18N(String lang) {
        String name = I18N_FILE_NAME;
		HashMap map = new HashMap();
        try {
		    I18N.Util.load(map, getConfigAsStream(name + "." + lang), CHARSET);
        } catch (Exception e) {
            System.err.println("Error while reading " + name + "." + lang);
        }
		return new I18N.Default(map);
	}

	public static void init(ServletConfig cfg) {
        System.err.println("========== Init config ==========");

		Properties cp = new Properties();
        InputStream config = null;
		try {
            // The file name can be chosen with the CONFIG_FILE system property and defaults to
            // config.properties.
            String name = System.getProperty("CONFIG_FILE", "config.properties");
            config=getConfigAsStream(name);
			I18N.Util.load(cp, config, "UTF-8");
			LOG.debug("Set Properties:" + cp);
			ApplicationUtil.set(ApplicationConfig.class, cp);
		} catch (IOException ioe) {
			LOG.warn("Error loading config ", ioe);
		} catch (Exception ioe) {
			LOG.warn("Error loading config ", ioe);
		} finally {
            try {
                if (config != null)
                    config.close();
            } catch (Exception ignore) {}
        }

		// Created after the properties step, so it uses whatever IDG_INSTANCE_ID holds at that
		// point.
		IDG = new IDGenerator(IDG_INSTANCE_ID);

        System.err.println("========== Init I18N ==========");
        try {
            // LANGS "en,fr" gives LANGUAGES {"en","fr"}; each description comes from LANG_en or
            // LANG_fr, and the code itself is used when that key is absent.
            String lang = cp.getProperty("LANGS");
            if (lang != null) {
                LANGUAGES = lang.split(",");
                LANGUAGE_DESCS = new String[LANGUAGES.length];
                for (int i = 0; i < LANGUAGES.length; i++) {
                    LANGUAGE_DESCS[i] = cp.getProperty("LANG_" + LANGUAGES[i], LANGUAGES[i]);
                }
            }
        } catch (Throwable t) {
            LOG.warn("Fail to init language", t);
        }

		// Must run before initUIClasses and the cache step, because both read I18NS.
		I18NS = initI18N(LANGUAGES);
        initUIClasses();

        System.err.println("========== Init classes ==========");
		String initClasses=cp.getProperty("INIT_CLASSES");
		if(initClasses!=null){
			// Entries are used as written, without trimming; a failure on one class is logged and
			// the loop moves on to the next.
			String[] classes=initClasses.split(",");
			for(int i=0;i<classes.length;i++){
				Class cls;
				try {
                    System.err.println("\tInit " + classes[i]);
					cls=Class.forName(classes[i]);
					//invoke setup methods
                    try {
                        // The same properties are applied to each listed class before
                        // Controller.DefaultController.init runs; an error in this step is printed
                        // and does not stop that init call.
                        ApplicationUtil.set(cls, cp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					Controller.DefaultController.init(cls, cfg);
				} catch (Throwable e) {
                    System.err.println("Problem while init " + classes[i]);
					LOG.warn("Problem while init "+classes[i],e);
				}
			}
		}
        try {
            String cacheConfig = cp.getProperty("CACHE_CONFIG", "cache.config");
            System.err.println("========== Load Cache ApplicationConfig : " + cacheConfig + " ==========");
            // The cache tree is translated with the first language's table.
            RendererCacheApplicationConfig.init_cache_config(getTreeNode(cacheConfig, I18NS[0]));
        } catch (Exception e) {
            LOG.warn("Not able to init CacheConfig");
        }

        try {
            System.err.println("==========  Init keywords  ==========");
            initKeywords();
        } catch (Exception e) {
            LOG.warn("Not able to init key words");
        }

		// Each image default is built from STATIC_HOST, which falls back to CONTEXT when null, and
		// is filled in only when no value was configured.
		if (STATIC_HOST == null)
			STATIC_HOST = CONTEXT;

		if (DEFAULT_USER_IMG == null)
			DEFAULT_USER_IMG = STATIC_HOST + "/css/img/user.jpg";

		if (DEFAULT_GROUP_IMG == null)
			DEFAULT_GROUP_IMG = STATIC_HOST + "/css/img/group.jpg";

		if (DEFAULT_USER_AVATAR == null)
			DEFAULT_USER_AVATAR = STATIC_HOST + "/css/img/user.avatar.jpg";

		if (DEFAULT_GROUP_AVATAR == null)
			DEFAULT_GROUP_AVATAR = STATIC_HOST + "/css/img/group.avatar.jpg";

        PROPERTIES = cp;
	}

    private static final boolean JBOSS_HACK = true;

    private static Set KEYWORDS;
    /**
     * Matching ignores case, because both the stored words and the argument are lowercased.
     */
    public static boolean isKeyword(String keyword) {
        if (KEYWORDS == null) return false;
        return KEYWORDS.contains(keyword.toLowerCase());
    }

    /**
     * Lines are joined with spaces and split on single whitespace characters, so "Select From" and
     * "where" on two lines give select, from and where; runs of whitespace also add an empty entry
     * to the set.
     */
    private static final void   initKeywords() throws IOException {
        InputStream res = getConfigAsStream("keywords.txt");
        BufferedReader bfr=new BufferedReader(new InputStreamReader(res));
        String l;
        StringBuffer sb = new StringBuffer();
        String[] ks = null;
        try {
            while((l=bfr.readLine())!=null){
                sb.append(" ").append(l);
            }
        } finally {
            bfr.close();
        }

        ks = sb.toString().split("\\s");
        KEYWORDS = new HashSet();
        for (int i = 0; i < ks.length; i++) {
            KEYWORDS.add(ks[i].toLowerCase());
        }
    }

    public static final TreeNode getTreeNode(String resource, I18N i18n) throws IOException {
        return getTreeNode(getConfigAsStream(resource), i18n, resource);
    }

    public static final TreeNode getTreeNode(InputStream itm, I18N i18n,String resource) throws IOException {
        return getTreeNode(itm,i18n,resource,new Parser());
    }

    /**
     * The stream is decoded with CHARSET, and the resource name is passed on to the parser; the
     * reader is closed even when parsing fails, and translation is skipped when i18n is null.
     */
    public static final TreeNode getTreeNode(InputStream itm, I18N i18n,String resource, Parser parser) throws IOException {
        TreeNode   node=null;
        BufferedReader itmr=new BufferedReader(new InputStreamReader(itm,CHARSET));
        try {
            node=parser.parse(itmr, resource);
            if(i18n!= null){
                node.translate(i18n);
            }
        } finally {
            itmr.close();
        }
        return node;
    }
}
