/*
 * Loads key=value settings from a UTF-8 class-path resource into a Hashtable and answers lookups,
 * giving "" for any key it lacks. read copies the whole stream into memory, decodes it, splits it
 * at '\n' and keeps each line with a non-empty key before its first '='; Messages reuses read for
 * its text files.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Application settings, read from the key=value lines of /config.txt.
 */
public final class AppConfig {

    private Hashtable values;

    public AppConfig() {
        values = read("/config.txt");
    }

    /**
     * Reads the key=value lines of a UTF-8 resource; a missing resource gives an empty table.
     */
    static Hashtable read(String resource) {
        Hashtable table = new Hashtable();
        InputStream in = AppConfig.class.getResourceAsStream(resource);
        // A missing resource returns the empty table. An IOException below also leaves it empty,
        // because parsing starts only after the whole text has been read.
        if (in == null) {
            return table;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");

            // one line at a time
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops a '\r' left before the '\n', so CRLF files parse the same way.
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines that start with it. A later duplicate
                // key replaces the earlier value, and "a = b=c" gives key "a" with value "b=c".
                if (eq > 0) {
                    table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                start = end + 1;
            }
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
        return table;
    }

    public final String getValue(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }
}
