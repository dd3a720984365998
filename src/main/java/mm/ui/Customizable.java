package mm.ui;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;

/**
 * A renderer that can adjust itself from an ApplicationContext through customize.
 */
public interface Customizable extends Renderer
{
	
	public void customize(ApplicationContext context);
	
}
