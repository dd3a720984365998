/*
 * Base for UI content pieces. It keeps a per-instance string map: get turns a missing key into ""
 * and Get returns null. It also defines the CallBack hook that Block.setContent fires, and the
 * Container contract. Container.Base stores the Parameters that Block.Chrome copies onto each
 * block it renders.
 */
package mm.ui;

import java.util.HashMap;
import java.util.Map;

import mm.servlet.Renderer;

public abstract class Content extends Parameters.Renderer.Base implements Renderer
{

	public static interface CallBack 
	{
		public void onSetContent(Block block);
	}

	private Map<String, String> __values__ = new HashMap<String, String>();
	
	public void set(String n, String v){ __values__.put(n, v); }
	
	public String get(String n){ String v = __values__.get(n); return (v == null ? "" : v); }
	
	public String Get(String n) { return __values__.get(n);	}

	
	public static interface Container
	{
		public Class getContentType();
		
		public void setContentParameters(Parameters params);
		
		public Parameters getContentParameters();
		
		public static abstract class Base extends UIUtil implements Container
		{
			private Parameters __content_params__;
			public Parameters getContentParameters() { return __content_params__;}
			public void setContentParameters(Parameters params) { __content_params__ = params;}
		}
		
	}

}
