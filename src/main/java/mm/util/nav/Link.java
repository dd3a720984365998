/*
 * A serializable navigation link made of public fields, an optional property map created on first
 * use, and optional nested NavLinks. apply runs a Transform on this link and then on each entry of
 * its direct sublinks array, without going deeper. WrappedLink pairs a link with a Wrapper so it
 * can be rendered, and copies the link's id and title onto a Block when content is set.
 */
package mm.util.nav;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;
import mm.ui.Block;
import mm.ui.Content;

public class Link implements Serializable
{
    final static long serialVersionUID=0;

    public Link(){
    }

    public String href;
    public String text;
    public String id;
    public String clazz;
    public String title;

    /**
     * The second argument is stored as the display text, not in the title field, so title stays
     * null.
     */
    public Link(String href,String title){
        this.href=href;
        this.text = title;
    }

    public String toString(){
        return href+"("+text+") - "+clazz;
    }

    public static interface Transform
    {
        public void transform(Link l);
    }
    public static interface Wrapper{
        public void render(PrintWriter w,ApplicationContext c,Link l)throws IOException;
    }
    public static final class WrappedLink
        implements Renderer,Content.CallBack
    {
        public void onSetContent(Block block){
            block.setId(link.id);
            block.setTitle(link.title);
        }
        public WrappedLink(Wrapper wrapper,Link link){
            this.wrapper=wrapper;
            this.link = link;
        }
        public void render(PrintWriter pw,ApplicationContext ac)throws IOException{
            wrapper.render(pw,ac,link);
        }
        private Wrapper wrapper;private Link link;
    }
    public void apply(Transform t){
        t.transform(this);
        // With no sublinks holder or no array, only this link is transformed.
        if(subLinks==null || subLinks.links==null)return;
        Link[] ls=subLinks.links;
        for(Link l:ls)t.transform(l);
    }

    private Map<String,Object> props=null;
    public void set(String key,Object value){
        // The map exists only after the first set, so get returns null for every key until then.
        if(props==null)props=new HashMap<String,Object>();
        props.put(key,value);
    }
    public Object get(String key){
        return props==null?null:props.get(key);
    }

    public NavLinks subLinks;
    
}
