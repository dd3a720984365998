/*
 * Converts <!--JST:name--> ... <!--JST_END--> blocks into JavaScript var declarations that hold
 * the block text as a string literal. The reader-based convert escapes each line and recurses on a
 * nested header after rewinding the reader. It splices the nested variable into the outer literal
 * by concatenation. Each declaration is added to col when its end marker is reached, so inner ones
 * come before outer ones. convertAll prints the collection or writes it to a file.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <!--JST:fun1-->
 * alert("js code");
 * <!--JST_END-->
 *
 * 输出：
 * var fun1="alert(\"js code\");\n";
 */
public class JST {
  /**
   * On by default and cleared by main only when given four arguments; trimmed lines keep each
   * literal on one source line.
   */
  private static boolean TRIM=true;

  /**
   * Returns the variable name, or null at end of input. The name is the text after ':' up to the
   * next '-', so <!--JST:tpl--> declares var tpl.
   */
  private static String convert(BufferedReader r, Collection col) throws IOException {
    String funcName=null;
    String line=null;
    while((line=r.readLine())!=null){
      if(line.trim().startsWith("<!--JST:")){
        int start=line.indexOf(":")+1;
        funcName=line.substring(start,line.indexOf("-",start)).trim();
        StringBuffer sb=new StringBuffer();
        sb.append("var ").append(funcName).append("=\"");
        r.mark(2048);
        while((line=r.readLine())!=null){
          if(line.trim().startsWith("<!--JST_END")){
            sb.append("\";\n");
            // The StringBuffer itself is stored; printing uses its text.
            col.add(sb);
            return funcName;
          }else if(line.trim().startsWith("<!--JST:")){
            // Rewinds to the mark set after the previous line so the recursive call rereads the
            // nested header. This needs the header within 2048 characters.
            r.reset();
            String js=convert(r,col);
            if(TRIM){
              // Concatenates the nested variable: var a="x\n"+b+"y\n";.
              sb.append("\"+").append(js).append("+\"");
            }else{
              sb.append("\"\n+").append(js).append("+\"\\\n");
            }
          }else{
            // Escapes backslashes before quotes, so the added escapes are not doubled.
            line=line.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"","\\\\\"");
            if(TRIM){
              line=line.trim();
            }
            sb.append(line).append("\\n");
            if(!TRIM){
              sb.append("\\\n");
            }
            r.mark(2048);
          }
        }
      }
    }
    return null;
  }

  public static void convertAll(BufferedReader r,Collection col) throws IOException{
    while(convert(r,col)!=null){
    }
  }

  public static void convertAll(File f, File out,String encoding) throws IOException {
    PrintWriter pr=new PrintWriter(new OutputStreamWriter(new FileOutputStream(out),encoding));
    Collection col=new LinkedList();
    convertAll(f,col,encoding);
    for(Object p:col){
      pr.println(p);
    }
    pr.close();
  }

  /**
   * Unlike JS, every file in the tree is read, with no suffix filter.
   */
  public static void convertAll(File f,Collection col,String encoding) throws IOException {
    if(f.isDirectory()){
      File[] files=f.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        convertAll(file,col,encoding);
      }
    }else{
      BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(f),encoding));
      convertAll(r,col);
      r.close();
    }
  }


  /**
   * Arguments are source, optional output file and optional encoding. With four arguments trim is
   * off but the encoding stays UTF-8, because the third argument is read only when there are
   * exactly three.
   */
  public static void main(String[] args) throws IOException {
    String encoding="UTF-8";
    if(args.length==3){
      encoding=args[2];
    }
    if(args.length==4){
      TRIM=false;
    }
    File f=new File(args[0]);
    File out=(args.length>1?new File(args[1]):null);
    if(out==null){
      Collection col=new LinkedList();
      convertAll(new File(args[0]),col,encoding);
      Iterator it = col.iterator();
      while(it.hasNext()){
        System.out.println(it.next());
      }
    }else{
      convertAll(f,out,encoding);
    }
  }


}
