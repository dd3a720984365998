/*
 * Holds a block's content either as a plain string or as a Renderer, together with id, title,
 * description and edit link. The four setters keep at most one of the two forms non-null.
 * SetContent replaces the other form, while setContent throws if the other form is already set.
 * render and asString prefer the string, and asContent prefers the renderer. Chrome wraps any
 * renderer in a Block, gives it the chrome's content parameters and hands it to the subclass's
 * render(out, Block).
 */
package mm.ui;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;
import mm.servlet.Wrapper;

public class Block extends Content implements Renderer 
	{
	
	
	private String id;
	public void setId(String s) { id = s;}
	public String getId() { return id;}
	
	private String title;
	public void setTitle(String s) { title = s; }
	public String getTitle() {return title; }
	
	private String description;
	public void setDescription(String s) { description = s;}
	public String getDescription() {return description;}
	
	private String editLink;
	public void setEditLink(String link) { editLink = link; }
	public String getEditLink() { return editLink; }

	private String content_string;
	private Renderer content;
	
	/**
	 * Raw accessor that may return null; string() gives "" instead, and Content()/content() follow
	 * the same pattern with the NULL renderer as fallback.
	 */
	public String String()
	{
		return content_string;
	}
	
	public String string()
	{
		return (content_string != null ? content_string : "");
	}
	
	public Renderer Content() {return content;}
	
	public Renderer content() {return (content != null ? content : NULL);}
	
	public String asString() throws IOException
	{
		if(content_string != null)
			return content_string;
		// Renders the content against the current ApplicationContext to produce its text.
		if(content != null)
			return Renderer.Util.toString(content, ApplicationContext.get());
		return "";
	}
	public Renderer asContent() 
	{
		if(content != null)
			return content;
		if(content_string != null)
			return new Renderer.Str(content_string);
		return NULL;
	}
	
	public void SetContent(String content)
	{
		content_string = content;
		this.content = null;
	}

	public void SetContent(Renderer content)
	{ 
		this.content = content;
		this.content_string = null;
	}
	
	public void setContent(String content) throws IOException
	{
		// Setting a string again over an existing string simply replaces it; only an existing
		// renderer is refused.
		if(this.content != null) throw new IOException("Content already defined ?");
		this.content_string = content;
	}

	public void setContent(Renderer content) throws IOException
	{ 
		if(this.content_string != null) throw new IOException("Content already defined ?");
		this.content = content;
		// The callback runs after assignment, so it sees this block already holding the renderer.
		if(this.content instanceof CallBack)
		{
			((CallBack)this.content).onSetContent(this);
		}
	}
	
	public void render(PrintWriter out, ApplicationContext ctx) throws IOException 
	{
		if(content_string != null)
			out.print(content_string);
		else if(content != null)
			content.render(out, ctx);
	}

	public static boolean empty(Block block)
	{
		if(block == null) return true;
		// True for a null block, or when there is no string and the overload taking a Renderer
		// judges the renderer empty.
		return block.content_string == null && empty(block.content);
	}
	
	public static abstract class Chrome extends Content.Container.Base implements Wrapper, Renderer
	{
		public Block module;
		
		public void setBlock(Block block)
		{
			this.module = block;
		}
	
		public Class getContentType() { return Block.class;}
		
		/**
		 * Null content renders nothing. A Block is used as it is, and anything else gets a fresh
		 * Block. Either way, its parameters are overwritten with this chrome's content parameters.
		 */
		public void render(PrintWriter out, Renderer content) throws IOException
		{
			if(content == null) return ;
			Block block = null;
			if(content instanceof Block)
				block = (Block)content;
			else
			{
				block = new Block();
				block.setContent(content);
			}
			block.setParameters(this.getContentParameters());
			render(out, block);
		}
		
		public abstract void render(PrintWriter out, Block block) throws IOException;
		
	}

	}
