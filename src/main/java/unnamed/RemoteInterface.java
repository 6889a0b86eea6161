package unnamed;

/**
 * The remote service's interface, implemented by its proxy.
 */
public interface RemoteInterface {
}
