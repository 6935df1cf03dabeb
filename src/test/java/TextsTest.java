/*
 * Checks that configuration values and menu texts come back non-empty for known keys, indices and
 * languages, and as an empty string otherwise.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsTest {

    @Test
    public void settingsAndTextsGiveEmptyWhenAbsent() {
        AppConfig config = new AppConfig();
        assertEquals("en", config.getValue("language"));
        assertEquals("http://developer.example/", config.getValue("url"));
        assertEquals("", config.getValue("nothing"));

        Messages menu = new Messages("menu", config.getValue("language"));
        // Indices 0 through 6 must each have text, while index 7 is expected to be empty.
        for (int i = 0; i < 7; i++) {
            assertTrue(menu.getText(i).length() > 0);
        }
        assertEquals("", menu.getText(7));
        // The unknown language "xx" yields empty text even for index 0.
        assertEquals("", new Messages("menu", "xx").getText(0));
    }
}
