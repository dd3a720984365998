/*
 * Copies the images a stylesheet refers to and rewrites the sheet to point at the copies, or, when
 * the DO_IMG property is 1, lists download commands for absolute URLs found in a directory tree.
 * In the default mode, main reads a sheet from a URL or a local file. The second doFile replaces
 * each url(...) image reference with url(img/name) and saves the result under tmp/<name>/. With no
 * local file, cp downloads each image; with a local file, cp only collects wget lines into a shell
 * script. main2 walks the tree and prints one wget line per distinct URL.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Copy img file
 */
public class Img {
  /**
   * Reads with the platform default charset and rebuilds the text line by line, so every line, the
   * last one included, ends in "\n".
   */
  private static String readFile(File f) throws IOException {
    StringBuffer sb = new StringBuffer();
    BufferedReader r = new BufferedReader(new FileReader(f));
    for (String line; (line = r.readLine()) != null;) {
      sb.append(line).append("\n");
    }
    r.close();
    return sb.toString();
  }

  private static String readURL(URL u) throws IOException {
    StringBuffer sb = new StringBuffer();
    InputStream in = u.openConnection().getInputStream();
    BufferedReader r = new BufferedReader(new InputStreamReader(in));
    for (String line; (line = r.readLine()) != null;) {
      sb.append(line).append("\n");
    }
    r.close();
    return sb.toString();
  }

  /**
   * Walks the tree depth-first. col is shared across the whole walk, so a URL found in several
   * files is printed only on its first match.
   */
  private static void doFile(File file, FileFilter f, Pattern pattern, Collection col) throws IOException {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      // an unreadable folder is passed over
      if (files == null)
        return;
      for (File ff : files) {
        doFile(ff, f, pattern, col);
      }
    } else {
      if (f.accept(file)) {
        String content = readFile(file);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
          String url = matcher.group(0);
          if ("1".equals(System.getProperty("VERBOSE"))) {
            System.out.println("#" + file + "=>" + url);
          }
          // The empty branch skips URLs already printed; only new ones are announced and recorded.
          if (col.contains(url)) {
          } else {
            System.out.println("wget " + url);
            col.add(url);
          }
        }
      }
    }
  }

  /**
   * With a non-null sb nothing is fetched: it appends a wget command plus an rm of the numbered
   * copies wget leaves when a name repeats. Otherwise the image is streamed into imgFile in
   * 1024-byte chunks.
   */
  private static void cp(URL imgURL, File imgFile, StringBuffer sb) throws IOException {
    if (sb != null) {
      sb.append("\nwget " + imgURL + "\nrm -f *.1 *.2 *.3 *.4 *.5 *.6");
    } else {
      InputStream in = imgURL.openConnection().getInputStream();
      OutputStream out = null;
      try {
        out = new FileOutputStream(imgFile);
        byte[] buf = new byte[1024];
        int n = -1;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
      } finally {
        if (out != null)
          out.close();
        in.close();
      }
    }

  }

  /**
   * url is needed even when a local file is given, because every image path is resolved against
   * it.
   */
  private static void doFile(URL url, File file, File outputDir, Pattern pattern) throws IOException {
    String content = (file != null ? readFile(file) : readURL(url));
    Matcher matcher = pattern.matcher(content);
    StringBuffer sb = new StringBuffer();
    // Only local-file mode gets a script buffer, and that switches cp from downloading to writing
    // commands.
    StringBuffer cp = (file != null ? new StringBuffer() : null);
    File imgDir = new File(outputDir, "img");
    imgDir.mkdirs();
    while (matcher.find()) {
      String imgPath = matcher.group(1);
      System.out.println(imgPath);

      URL imgURL = new URL(url, imgPath);
      String imgFileName = new File(imgURL.getFile()).getName();
      File imgFile = new File(imgDir, imgFileName);

      // A failed copy is printed and skipped, so later images still copy; its reference is still
      // rewritten.
      try {
        cp(imgURL, imgFile, cp);
      } catch (Exception ignore) {
        ignore.printStackTrace();
      }
      // Replaces the whole match, quotes included. The name can only hold the pattern's
      // characters, so no $ or backslash reaches the replacement.
      matcher.appendReplacement(sb, "url(img/" + imgFile.getName() + ")");
    }
    matcher.appendTail(sb);
    FileOutputStream fos = new FileOutputStream(new File(outputDir, file != null ? file.getName() : new File(url.getFile()).getName()));
    fos.write(sb.toString().getBytes());
    fos.close();
    if (cp != null) {
      // The script gets the output file's name plus .sh.
      fos = new FileOutputStream(new File(outputDir, (file != null ? file.getName() : new File(url.getFile()).getName()) + ".sh"));
      fos.write(cp.toString().getBytes());
      fos.close();
    }
  }

  public static void main(String[] args) throws IOException {
    if ("1".equals(System.getProperty("DO_IMG"))) {
      main2(args);
    } else {
      // Case-insensitive, with an optional single or double quote; group 1 is the path, for
      // example a/b.PNG from url("a/b.PNG").
      Pattern PSTR = Pattern.compile("(?i)url\\([\\'\\\"]?([\\p{Alnum}\\.\\:\\-/_]+?(\\.gif|\\.jpg|\\.png|\\.jpeg))[\\'\\\"]?\\)");
      URL url = new URL(args[0]);
      // args[0] is always the base URL; a second argument names the local sheet to read instead.
      File file = (args.length == 2 ? new File(args[1]) : null);
      File OUT = new File("tmp/" + (file != null ? file.getName() : new File(url.getFile()).getName()));
      OUT.mkdirs();
      doFile(url, file, OUT, PSTR);
    }
  }

  /**
   * Matches absolute http or https URLs ending in an image, .css or .js extension; group 0 and
   * group 1 are the same text.
   */
  public static String PSTR_IMG_URL = "(?i)(http[s]?://[\\p{Alnum}\\.\\-/_]+?(\\.gif|\\.jpg|\\.png|\\.jpeg|\\.css|\\.js))";

  public static void main2(String[] args) throws IOException {
    Pattern PSTR = Pattern.compile(PSTR_IMG_URL);
    final Collection imgs = new HashSet();
    File file = new File(args[0]);
    // args[0] is the root file or folder; args[1] is a colon-separated suffix list such as
    // .css:.html.
    final String[] exts = args[1].split(":");
    doFile(file, new FileFilter() {

      // This is a plain suffix test, so "css" also accepts a.scss.
      public boolean accept(File pathname) {
        String b = pathname.getName();
        for (String e : exts) {
          if (b.endsWith(e)) {
            return true;
          }
        }
        return false;
      }

    }, PSTR, imgs);
  }
}
