/*
 * Declares a renderer that prints its held content string unchanged, plus a lookup that returns
 * null.
 */
package mm.application;

import java.io.PrintWriter;

import mm.servlet.Renderer;

public class RendererCache {
	public static class MemRenderer implements Renderer{
		private String content;
		@Override
		public void render(PrintWriter out, ApplicationContext actx) {
			out.print(content);
		}
		
	}
	public Renderer getRenderer(String name,String[] key, Object[] args){
		return null;
	}
}
