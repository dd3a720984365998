package mm.servlet;

/**
 * The string-keyed values of one request. The context of the request being handled on this thread
 * is kept in LOCAL.
 */
public interface Context {

    ThreadLocal<Context> LOCAL = new ThreadLocal<Context>();

    String getString(String key);

    void set(String key, Object value);
}
