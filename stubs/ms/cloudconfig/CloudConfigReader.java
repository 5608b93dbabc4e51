// Stand-in for the maker's remote-config service under its second name; it hands on to
// ms.config.CloudConfigReader, which holds the values.
package ms.cloudconfig;

public class CloudConfigReader {

    public static String get(String key, String defaultValue) {
        return ms.config.CloudConfigReader.getValue(key, defaultValue);
    }

    // The values are local already: reading the keys once loads the store ahead of their use.
    public static void prefetch(String[] keys) {
        for (String key : keys) {
            get(key, null);
        }
    }
}
