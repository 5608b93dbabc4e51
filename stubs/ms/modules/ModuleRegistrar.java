// Stand-in for the maker's module registry: it keeps the names of the registered modules.
package ms.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleRegistrar {
    private static final Set<String> modules = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void register(String[] names) {
        modules.addAll(Arrays.asList(names));
    }

    public static Set<String> registered() {
        return Collections.unmodifiableSet(modules);
    }
}
