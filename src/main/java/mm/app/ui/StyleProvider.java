package mm.app.ui;

/**
 * Something that adds style sheets to a page; ApplicationContext keeps the registered ones.
 */
public interface StyleProvider {
}
