/*
 * Contract for an object that can be started and can report a count.
 */
package unnamed;

public interface Lifecycle {

    void start();

    int getCount();
}
