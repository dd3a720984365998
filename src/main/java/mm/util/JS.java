/*
 * Turns marked blocks in HTML templates into JavaScript functions that build a string. The
 * reader-based convert finds a <!--JS:...--> header and gathers escaped text lines and raw <% %>
 * code up to <!--JS_END. It then passes that text to the string-based convert, which splits it
 * into push calls for literal text, $name and ${expr} values and inline code. A nested header is
 * converted first by rewinding the reader and recursing, so inner functions reach col before the
 * outer one. convertAll prints the collected functions or writes them to a file. The trim and
 * encoding system properties control whitespace and the charset.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <!--JS:fun1()-->
 * //content
 * alert("js code");
 * <%
 *   java //any lines
 * %>
 * <!--JS_END-->
 * 生成:
 * function fun1(){
 * var _s=new Array();
 * _s.push("//content alert(\"js code\");");
 * java //any lines;
 * return _s.join('');
 * }
 *
 *$单个变量
 *${} 表达式
 *<%code%> 作为js代码输出
 */
public class JS {

  /**
   * When the trim property is true, runs of whitespace collapse and the generated code loses its
   * line breaks.
   */
  private static boolean TRIM = "true".equals(System.getProperty("trim"));
  private static String POSTFIX = ".html";
  private static String encoding = System.getProperty("encoding", "UTF-8");
  private static String _SB_ = "_s";

  /**
   * Includes '.', so $user.name pushes the expression user.name.
   */
  private static boolean isVarChar(char c) {
    return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_.".indexOf(c) >= 0;
  }

  /**
   * Expects content already escaped for a JS string literal. mark is the start of pending literal
   * text. Example: "Hi $user.name!" gives push("Hi "), push(user.name) and then push("!") from the
   * tail step.
   */
  private static void convert(String funName, String content, Collection col) throws IOException {

    if (TRIM) {
      content = content.replaceAll("\\s+", " ");
    }

    StringBuffer sb = new StringBuffer("function ").append(funName).append("{\n");
    sb.append("var ").append(_SB_).append("=new Array();\n");
    int mark = 0;
    // Stops one short of the end so charAt(i + 1) stays in range; a final character is never
    // examined as the start of a token.
    for (int i = 0, n = content.length() - 1; i < n; i++) {
      // A $ whose second following character is '!' stays literal text.
      if (content.charAt(i) == '$' && !content.startsWith("!", i + 2)) {
        boolean isBig = false;
        // ${...} runs to the next '}' and drops the braces: ${a+b} pushes a+b.
        if (content.charAt(i + 1) == '{') {
          isBig = true;
        }
        int j = i + 1;
        for (; j < content.length(); j++) {
          char tmp = content.charAt(j);
          if ((isBig && tmp == '}') || (!isBig && !isVarChar(tmp))) {
            if (mark != i) {
              sb.append(_SB_).append(".push(\"").append(content.substring(mark, i)).append("\");\n");
            }
            int start = (isBig ? i + 2 : i + 1);
            sb.append(_SB_).append(".push(").append(content.substring(start, j)).append(");\n");
            mark = (isBig ? j + 1 : j);
            // the loop increment moves i to mark
            i = mark - 1;
            break;
          }
        }
        //直到结束 如只有一个$则处理下
        if (j == content.length()) {
          if (mark != i) {
            sb.append(_SB_).append(".push(\"").append(content.substring(mark, i)).append("\");\n");
          }
          // A $name that runs to the end is pushed as its value, like any other $name.
          if (isBig) {
            sb.append(_SB_).append(".push(\"").append(content.substring(i + 1, j)).append("\");\n");
          } else {
            sb.append(_SB_).append(".push(").append(content.substring(i + 1, j)).append(");\n");
          }
          mark = j;
          break;
        }
      } else if (content.charAt(i) == '<' && content.charAt(i + 1) == '%') {
        boolean find = false;
        for (int j = i + 2; j < content.length() - 1; j++) {
          if (content.charAt(j) == '%' && content.charAt(j + 1) == '>') {
            if (mark != i) {
              sb.append(_SB_).append(".push(\"").append(content.substring(mark, i)).append("\");\n");
            }
            sb.append(content.substring(i + 2, j)).append(";\n");
            mark = j + 2;
            // the loop increment moves i to mark
            i = mark - 1;
            find = true;
            break;
          }
        }
        if (find) {
          continue;
        }
      }
    }
    // Flushes whatever literal text follows the last token.
    if (mark < content.length()) {
      sb.append(_SB_).append(".push(\"").append(content.substring(mark, content.length())).append("\");");
    }
    sb.append("\nreturn ").append(_SB_).append(".join('');\n}\n");

    String s = sb.toString();
    if (TRIM) {
      s = s.replace('\n', ' ');
    }
    col.add(s);
  }

  /**
   * Returns the converted block's name, or null when input ends first; convertAll loops on this.
   * The name is the header text between the first ':' and the next '-', so <!--JS:fun1()--> yields
   * the signature function fun1(){.
   */
  private static String convert(BufferedReader r, Collection col) throws IOException {
    String funcName = null;
    String line = null;
    while ((line = r.readLine()) != null) {
      if (line.trim().startsWith("<!--JS:")) {
        int start = line.indexOf(":") + 1;
        funcName = line.substring(start, line.indexOf("-", start)).trim();
        System.out.println(funcName);
        StringBuffer sb = new StringBuffer();
        // The mark is kept just before the next unread line. reset only works if the nested header
        // fits in the 2048-character read-ahead.
        r.mark(2048);
        while ((line = r.readLine()) != null) {
          if (line.trim().startsWith("<!--JS_END")) {
            convert(funcName, sb.toString(), col);
            return funcName;
          } else if (line.trim().startsWith("<!--JS:")) {
            int start2 = line.indexOf(":");
            String name2 = line.substring(start2 + 1, line.indexOf("-", start2)).trim();
            System.out.println("\t" + name2);
            r.reset();
            convert(r, col);
            // These fragments close the push("...") literal that the string-based convert later
            // wraps around this text, push the nested header's text such as fun1(), and then open
            // a new literal.
            sb.append("\");\n");
            sb.append(_SB_).append(".push(").append(name2).append(");\n");
            sb.append(_SB_).append(".push(\"");
          } else if (line.trim().startsWith("<%")) {
            // Joins lines until one ends with %>. The joined text is left unescaped so it becomes
            // code. If input ends first, null drops the block and stops convertAll.
            while (!line.trim().endsWith("%>")) {
              String tmp = r.readLine();
              if (tmp == null) {
                return null;
              }
              line += "\n" + tmp;
            }
            sb.append(line);
            r.mark(2048);
          } else {
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslashes added for the quotes.
            line = line.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
            if (TRIM) {
              line = line.trim();
            }
            sb.append(line);
            // Without trim, each line keeps a \n escape plus a backslash-newline continuation, so
            // the literal spans source lines but keeps its newlines.
            if (!TRIM) {
              sb.append("\\n");
            }
            if (!TRIM) {
              sb.append("\\\n");
            }
            r.mark(2048);
          }
        }
        if (line == null) {
          break;
        }
      }
    }
    return null;
  }

  public static void convertAll(BufferedReader r, Collection col) throws IOException {
    while (convert(r, col) != null) {
    }
  }

  public static void convertAll(File f, File out, String encoding) throws IOException {
    PrintWriter pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out), encoding));
    Collection col = new LinkedList();
    convertAll(f, col, encoding);
    for (Object p : col) {
      pr.println(p);
    }
    pr.close();
  }

  /**
   * Folders are listed through FILE_FILTER, which main sets. While it is null, listFiles returns
   * every entry. A single file argument is read whatever its suffix.
   */
  public static void convertAll(File f, Collection col, String encoding) throws IOException {
    if (f.isDirectory()) {
      File[] files = f.listFiles(FILE_FILTER);
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        convertAll(file, col, encoding);
      }
    } else {
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), encoding));
      convertAll(r, col);
      r.close();
    }
  }

  private static FileFilter FILE_FILTER = null;

  public static void main(String[] args) throws IOException {
    File f = new File(args[0]);
    // A second argument selects file output in the configured encoding; without it the functions
    // go to standard output.
    File out = (args.length > 1 ? new File(args[1]) : null);
    FILE_FILTER = new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory() || pathname.getName().endsWith(POSTFIX);
      }
    };
    if (out == null) {
      Collection col = new LinkedList();
      convertAll(new File(args[0]), col, encoding);
      for (Object c : col) {
        System.out.println(c);
      }

    } else {
      System.out.println(f + " = > " + out + " encoding=" + encoding);

      convertAll(f, out, encoding);
    }
  }

}
