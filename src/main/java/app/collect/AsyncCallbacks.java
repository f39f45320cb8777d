/*
 * Groups two callback interfaces, four empty marker interfaces and a helper that wraps an error in
 * a list; none of it keeps any state.
 */
package app.collect;

import java.util.ArrayList;

/**
 * The callbacks that a caller hands values and errors to, and the types of those values.
 */
public final class AsyncCallbacks {

  /**
   * Private, so the holder class is never instantiated.
   */
  private AsyncCallbacks() {
  }

  /** Told when work without a value is done, or has failed. */
  public interface VoidCallback {
    void onDone();

    void onError(Throwable t);
  }

  /** Told the value that work has produced, or that it has failed. */
  public interface ValueCallback {
    void onValue(Object v);

    void onError(Throwable t);
  }

  /** A collected item. */
  public interface Item {
  }

  /** A collected node. */
  public interface Node {
  }

  /** A collected value. */
  public interface Value {
  }

  /** A collected record. */
  public interface Record {
  }

  /**
   * The list that a listener gets instead of the collected one when work has failed: a new list
   * holding only the error, so the listener can tell it.
   */
  public static ArrayList errorList(Throwable t) {
    // Raw list: errorList(e) yields [e], of size 1, with the Throwable as its only element.
    ArrayList out = new ArrayList();
    out.add(t);
    return out;
  }
}
