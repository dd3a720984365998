/*
 * Turns a TreeNode's id, a slash-separated path whose segments starting with "*" are wildcards,
 * into a rule that matches, builds and parses request paths. The constructor makes itself the
 * node's value and records the fixed segments. It then either keeps the id for exact comparison or
 * compiles a regex from the node's _PATTERN_ string or from one derived from the id. It also reads
 * parameter names and defaults from _PARAMETERS_, and matches, build and setParameters only read
 * these fields afterwards.
 */
package mm.util.nav;

import java.util.Map;
import java.util.regex.Pattern;

import mm.servlet.Context;
import mm.util.tree.TreeNode;

public class RegexOP implements OP
{
    public static boolean DEBUG=false;

    public TreeNode getNode(){return node;}
    private TreeNode node;

    private String exact=null;
    private String[] fixed,names,defaults;
    private Pattern pattern;
    private String prefix;
    public RegexOP(TreeNode n){
        this.node=n;
        this.node.setValue(this);

        String id=node.getID();
        String[] fixed_=id.split("/");
        fixed=new String[fixed_.length];
        for(int i=0;i<fixed.length;i++){
            fixed[i]=fixed_[i].startsWith("*")?null:fixed_[i];
        }
        
        //pattern
        String s=node.getString("_PATTERN_");
        if(s==null)s=_pstr(node);
        if(s==null){
            exact=node.getID();
        }
        else{
            pattern=Pattern.compile(_replace(s));
            String id_=node.getID();
            int ii_=id_.indexOf("*");
            if(ii_>0){
                prefix=id_.substring(0,ii_);
                if(prefix.endsWith("/"))prefix=prefix.substring(0,prefix.length()-1);
            }
        }
        //parameters
        String ps=node.getString("_PARAMETERS_",true);
        if(ps!=null){
            String[] list=ps.split("/");
            names=new String[list.length];
            defaults=new String[list.length];
            for(int i=0;i<names.length;i++){
                String ss=list[i];
                int ii=ss.indexOf("(");
                // A segment such as "page(1)" gives the name "page" and the default "1"; a segment
                // without "(" serves as both its own name and its default.
                if(ii>0){
                    int jj=ss.indexOf(")",ii);
                    names[i]=ss.substring(0,ii).trim();
                    defaults[i]=ss.substring(ii+1,jj).trim();
                }
                else{
                    names[i]=ss;
                    defaults[i]=ss;
                }
            }
        }// if(ps!=null) ----------
    }
    //XXX should improve to be more regex based!!!
    private final String _replace(String s){
        // Each "$" and the single character after it are replaced by the node's value for that
        // character, and a missing value throws.
        if(s.indexOf("$")<0)return s;
        StringBuilder buf=new StringBuilder();
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if(c=='$'){
                String z=Character.toString(s.charAt(++i));
                String v=node.getString(z,true);
                if(v==null)throw new RuntimeException("Can not look up : $"+z);
                buf.append(v);
            }
            else{
                buf.append(c);
            }
        }
        return buf.toString();
    }


    private final String _pstr(TreeNode n){
        
        String id=n.getID();
        
        //is there a page(num) at end of path ?
        String R=null;
        {
            String ss=n.getString("_PARAMETERS_");
            if(ss!=null){
                int ii=ss.lastIndexOf("/");
                if(ii>0){
                    ss=ss.substring(ii);
                    if(ss.startsWith("/page(")){
                        // Takes the text between "/page(" and the next ")", which becomes the
                        // literal placed before the page-number digits.
                        R=ss.substring(6,ss.indexOf(")",6));
                    }
                }
            }
        }
                   
        if(id.indexOf("*")<0 && R==null)return null;
        StringBuilder bf=new StringBuilder();
        for(int i=0;i<id.length();i++){
            char c=id.charAt(i);
            if(c=='*'){
                bf.append("[^/]+");
            }
            else{
                bf.append(c);
            }
        }
        String rv=bf.toString();

        if(R!=null){
            rv=rv+"|"+rv+"/"+R+"[\\d]+";
        }
        return rv;
    }
    public String toString(){
        StringBuilder bf=new StringBuilder("OP exact="+exact+" pattern="+pattern);
        if(names!=null)for(int i=0;i<names.length;i++)
            bf.append(" ").append(names[i]).append(":").append(defaults[i]);
        bf.append(" default=").append(build(Context.LOCAL.get(),null));
        return bf.toString();
    }

    public boolean matches(String p){
        if(DEBUG)System.out.println("MATCHING : "+p+" => "+this);
        if(pattern!=null){
            if(prefix!=null)if(!p.startsWith(prefix))return false;
            String opp=node.getString("_PATTERN_");
            // Unless the node's own pattern contains "|", every fixed segment must occur somewhere
            // in p before the regex is tried.
            if(opp==null || opp.indexOf("|")<0){
                for(String ss:fixed)if(ss!=null)if(p.indexOf(ss)<0)return false;
            }
            return pattern.matcher(p).matches();
        }
        else{
            return p.equals(exact);
        }
    }

    public String build(Context c,Map<String,String> params){
        if(exact!=null)return exact;
        StringBuilder bf=new StringBuilder();
        for(int i=0;i<fixed.length;i++){
            String p=null;
            // Fixed segments are copied as they are. A wildcard value is taken from params, then
            // from the Context, and falls back to the default when it is missing or empty, using
            // names and defaults at the same index as the id segment.
            if(i<fixed.length && fixed[i]!=null){
                p=fixed[i];
            }
            else{
                p=params==null?null:params.get(names[i]);
                if(p==null)p=c==null?null:c.getString(names[i]);
                if(p==null || p.length()==0)p=defaults[i];
            }
            if(bf.length()>0)bf.append("/");
            bf.append(p);
        }
        return bf.toString();
    }

    public void setParameters(String path,Context c){
        if(names==null)return;
        String[] ss=path.split("/");
        for(int i=0;i<names.length;i++){
            // Path segments are assigned to names by position, and names beyond the path's segment
            // count get their defaults.
            if(ss.length>i){
                c.set(names[i],ss[i]);
            }
            else{
                c.set(names[i],defaults[i]);
            }
        }
        return;
    }
    
}
