// Stand-in for the maker's JS bridge: what the bridge knows of a registered plugin.
package ms.plugin;

public class PluginInfo {
    public final String name;
    public final String className;

    public PluginInfo(String name, String className) {
        this.name = name;
        this.className = className;
    }
}
