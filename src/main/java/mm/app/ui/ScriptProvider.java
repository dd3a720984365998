package mm.app.ui;

/**
 * Something that adds scripts to a page; ApplicationContext keeps the registered ones.
 */
public interface ScriptProvider {
}
