package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HtmlTest {

    @Test
    public void filterEscapesMarkupAmpersandsAndQuotes() {
        assertEquals("Tom &amp; &quot;Jerry&quot;", Html.filter("Tom & \"Jerry\""));
        assertEquals("&lt;b&gt;", Html.filter("<b>"));
        assertEquals("plain", Html.filter("plain"));
        assertNull(Html.filter(null));
    }
}
