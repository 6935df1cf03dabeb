import java.util.Hashtable;

/**
 * Texts of one part of the program in one language, read from /name_language.txt.
 */
public final class Messages {

    private Hashtable texts;

    public Messages(String name, String language) {
        texts = AppConfig.read("/" + name + "_" + language + ".txt");
    }

    public final String getText(int number) {
        String text = (String) texts.get("" + number);
        return text == null ? "" : text;
    }
}
