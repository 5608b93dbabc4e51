// Stand-in for the maker's bridge factory: makes a new bridge builder of the asked type.
package ms.bridgefactory;

public class BridgeFactory {
    private static final BridgeFactory INSTANCE = new BridgeFactory();

    public static BridgeFactory instance() {
        return INSTANCE;
    }

    public <T> T create(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
