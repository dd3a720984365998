/*
 * Drives four text tools through their main methods on small files in a temporary folder, then
 * checks the bytes or text each one leaves behind. The UTF-8 file "héllo\n" written by Out.write
 * feeds the charset conversion, the UTF-16BE re-encoding and the hex dump.
 */
package mm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodingToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void conversionsTextToHtmlAndHexDump() throws Exception {
        File in = Out.write(new File(tmp.getRoot(), "a.txt"), "h\u00e9llo\n");
        // I18NConv writes its result next to the input, with the target charset name added to the
        // file name.
        I18NConv.main(new String[] {in.getPath(), "UTF-8", "ISO-8859-1"});
        assertArrayEquals("h\u00e9llo\n".getBytes("ISO-8859-1"), Files.readAllBytes(new File(in.getPath() + ".ISO-8859-1").toPath()));

        File out = new File(tmp.getRoot(), "a16.txt");
        // Six characters are counted: h, é, l, l, o and the newline. Only the first printed line
        // is compared.
        assertEquals("Number of characters: 6", Out.of(() -> EncodingConverter.main(new String[] {in.getPath(), "UTF-8", out.getPath(), "UTF-16BE"})).split("\n")[0]);
        assertArrayEquals("h\u00e9llo\n".getBytes("UTF-16BE"), Files.readAllBytes(out.toPath()));

        File tags = Out.write(new File(tmp.getRoot(), "t.txt"), "h\u00e9llo <b>&\n");
        EncodingHtml.main(new String[] {tags.getPath(), "UTF-8"});
        assertEquals("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
            + "</head><body><pre>h\u00e9llo &lt;b&gt;&amp;\n</pre></body></html>\n", Out.read(new File(tags.getPath() + ".html")));

        File hex = new File(tmp.getRoot(), "a.hex");
        HexWriter.main(new String[] {in.getPath(), hex.getPath()});
        // In UTF-8 the é takes two bytes, so the seven bytes give fourteen hex digits, followed by
        // the platform line separator.
        assertEquals("68C3A96C6C6F0A" + System.getProperty("line.separator"), Out.read(hex));
    }
}
