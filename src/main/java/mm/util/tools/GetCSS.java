/*
 * A command-line tool that gathers CSS embedded in HTML files. By default, main reads the @import
 * names from a CSS file and searches the colon-separated directories given as the second argument
 * for matching .html files. It extracts each file's style block with readCSS, then writes every
 * block found to its own .css file, and all of them in import order to an ".all.css" file next to
 * the input. With "print" as the second argument, it instead splits the file into one rule part
 * per line in ".pretty.css".
 */
package mm.util.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.util.Img;

public class GetCSS
{
    private static String readCSS(File f)throws IOException{
        Pattern imgUrlPattern=Pattern.compile(Img.PSTR_IMG_URL);
        BufferedReader br=new BufferedReader(new FileReader(f));
        String s=null;
        while((s=br.readLine())!=null){
            if(s.startsWith("<!--") && s.endsWith("-->")){
                if(s.indexOf("==STYLE==")>0){
                    while((s=br.readLine())!=null){
                        if(s.trim().equals("<style>"))break;
                    }
                    StringBuffer bf=new StringBuffer();
                    while((s=br.readLine())!=null){
                        if(s.trim().startsWith("/**") && s.trim().endsWith("**/"))continue;
                        Matcher m=imgUrlPattern.matcher(s);
                        // A matched image URL is replaced by img/ plus its last path segment with
                        // '-' turned into '_', so .../icons/b-c.png becomes img/b_c.png, and a
                        // wget command to fetch it is printed.
                        if(m.find()){
                            String imgUrl=m.group(1);
                            String name=imgUrl.substring(imgUrl.lastIndexOf("/")+1).replace('-','_');
                            System.out.println("wget -t 1 -T 3 "+imgUrl+" -O "+name);
                            String repl=m.replaceAll("img/"+name);
                            System.out.println("#"+s+"=>"+repl);
                            s=repl;
                        }
                        if(s.trim().equals("</style>")){
                            br.close();
                            return bf.toString();
                        }
                        bf.append(s).append("\n");
                    }// end while readline in style
                }// if is style
            }// if comment
        }// while readline
        br.close();
        return null;
    }
    // index of the first '{', '}' or ';' in s, or -1 if there is none
    private final static int sep(String s){
        int c,C,S;
        c=s.indexOf("{");c=c<0?Integer.MAX_VALUE:c;
        C=s.indexOf("}");C=C<0?Integer.MAX_VALUE:C;
        S=s.indexOf(";");S=S<0?Integer.MAX_VALUE:S;
        int i=Math.min(c,C);i=Math.min(i,S);
        return i==Integer.MAX_VALUE?-1:i;
    }


    public static void printCSS(File file)throws IOException{
        BufferedReader br=new BufferedReader(new FileReader(file));
        StringBuffer buf=new StringBuffer();
        String s=null;
        while((s=br.readLine())!=null){
            int i=-1;
            int offset=0;
            // Each line is broken after every '{', '}' or ';', and pieces ending in ';' are
            // indented. For example, "a{b:1;c:2}" yields "a{", "\tb:1;", "c:2}" and an empty line
            // from the remainder.
            while((i=sep(s))>=0){
                String ss=s.substring(0,(i+1));
                if(ss.endsWith(";"))ss = "\t"+ss;
                buf.append(ss).append("\n");
                s=s.substring(i+1);
            }
            buf.append(s).append("\n");
        }
        br.close();
        PrintWriter pw=new PrintWriter(new FileWriter(new File(file.getParent(),file.getName()+".pretty.css")));
        pw.print(buf.toString());
        pw.close();
        return;
    }

    public static void main(final String[] args)throws IOException{
        File f=new File(args[0]);
        if(args.length>1 && "print".equals(args[1])){
            printCSS(f);
            return;
        }

        BufferedReader br=new BufferedReader(new FileReader(f));
        String s=null;
        LinkedList<String> cssList=new LinkedList<String>();
        HashMap<String,String> map=new HashMap<String,String>(); 
        while((s=br.readLine())!=null){
            if(!s.startsWith("@import"))continue;
            int i=s.indexOf(".css");
            // The name is the text between the first double quote and ".css", so @import
            // "base.css"; gives base.
            String ss=s.substring((s.indexOf("\"")+1),i);
            cssList.add(ss);
        }
        br.close();
        for(String dirName:args[1].split("\\:")){
            File dir=new File(dirName);
            for(File F:dir.listFiles()){
                String name=F.getName();
                int i=name.lastIndexOf(".html");
                if(!name.endsWith(".html"))continue;
                String NAME=name.substring(0,i);
                // A name already mapped to CSS text is reported and skipped, so earlier
                // directories take precedence.
                if(map.get(NAME)!=null){
                    System.out.println("WARNNING ....already read "+NAME);
                    continue;
                }
                if(cssList.contains(NAME)){
                    map.put(NAME,readCSS(F));
                }
            }
        }
        File parent=f.getParentFile();
        StringBuffer bf=new StringBuffer();
        for(String z:cssList){
            String ss=map.get(z);
            if(ss==null){
                System.out.println("WARN ...not found "+z);
                continue;
            }
            bf.append("/******     ").append(z).append("    ******/\n");
            bf.append(ss).append("\n");
            PrintWriter pw=new PrintWriter(new FileWriter(new File(parent,z+".css")));
            pw.println(ss);
            pw.close();
        }
        PrintWriter pw=new PrintWriter (new FileWriter(new File(parent,(f.getName()+".all.css"))));
        pw.println(bf.toString());
        pw.close();
    }
}
