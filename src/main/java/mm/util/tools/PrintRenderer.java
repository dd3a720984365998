/*
 * Instantiates the Renderer class named by the first argument and, if it has a public links field,
 * sets it to a NavLinks holding one link. set ignores any failure. The renderer then renders with
 * a null context into a file named after the class plus ".html".
 */
package mm.util.tools;

import java.io.FileWriter;
import java.io.PrintWriter;

import mm.servlet.Renderer;
import mm.util.nav.Link;
import mm.util.nav.NavLinks;

public class PrintRenderer
{
    public static void main(String[] args)throws Exception{
        Class c=Class.forName(args[0]);
        Renderer r=(Renderer)c.newInstance();
        NavLinks fakeNavLinks=new NavLinks();
        fakeNavLinks.links=new Link[]{new Link("hrefxx","textxx")};
        set(r,c,"links",fakeNavLinks);
        PrintWriter pw=new PrintWriter(new FileWriter(args[0]+".html"));
        r.render(pw,null);
        pw.close();
    }
    public static final void set(Object o,Class c,String key,Object v){
        try{c.getField(key).set(o,v);}catch(Exception e){}
    }
}
