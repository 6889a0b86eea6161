/*
 * Declares six no-argument void callbacks for session lifecycle events.
 */
package unnamed;

public interface SessionCallbacks {
  void onBegin();
  void onEnd();
  void close();
  void onNotEligible();
  void onFlowCancelled();
  void onFlush();
}
