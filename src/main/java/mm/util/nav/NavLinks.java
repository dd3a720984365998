/*
 * An ordered, serializable list of Link objects with an id, title, description, a current index
 * and a property map created on first use. apply passes a Transform to each non-null link, and
 * each link also applies it to its own direct sublinks, so two levels are visited. WrappedLinks
 * binds the list to a Wrapper for rendering and copies the id, title and description into a Block
 * through the getters, which turn null into an empty string.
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

public class NavLinks implements Serializable
{
    final static long serialVersionUID=0;

    public NavLinks(){
    }
    
    public String id,title,description;

    public Link[] links;

    /**
     * A value of -1 marks no link as current; toString prints this value first.
     */
    public int current=-1;

    private Map<String,Object> props=null;
    public void set(String key,Object value){
        if(props==null)props=new HashMap<String,Object>();
        props.put(key,value);
    }
    public Object get(String key){
        return props==null?null:props.get(key);
    }

    public static interface Wrapper{
        public void render(PrintWriter w,
                           ApplicationContext c,
                           NavLinks l)throws IOException;
    }
    public static final class WrappedLinks
        implements Renderer,Content.CallBack
    {
        public void onSetContent(Block block){
            block.setId(nav.getId());
            block.setTitle(nav.getTitle());
            block.setDescription(nav.getDescription());
        }
        public WrappedLinks(Wrapper wrapper,NavLinks links){
            this.wrapper=wrapper;
            this.nav = links;
        }
        public void render(PrintWriter pw,ApplicationContext ac)throws IOException{
            wrapper.render(pw,ac,nav);
        }
        private Wrapper wrapper;private NavLinks nav;
    }

    public void apply(Link.Transform t){
        if(links==null)return;
        for(int i=0;i<links.length;i++){
            if(links[i]==null)continue;
            links[i].apply(t);
        }
    }

    /**
     * Returns an empty string when links is null; otherwise, for example, current 1 and links
     * /a(A) and /b(B) with no clazz give "1 | /a(A) - null | /b(B) - null".
     */
    public String toString(){
        if(links==null)return "";
        StringBuffer buf=new StringBuffer();
        buf.append(current);
        for(int i=0;i<links.length;i++){
            buf.append(" | ").append(links[i].toString());
        }
        return buf.toString();
    }

    public final static boolean empty(NavLinks nl){
        return (nl==null||nl.links==null||nl.links.length==0);
    }
    public String getId(){
        return id==null?"":id;
    }
    public String getTitle(){
        return title==null?"":title;
    }
    public String getDescription(){
        return description==null?"":description;
    }
}
