/*
 * Prepends a delivered string to the caller's list and hands that list to the listener. Failures
 * report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectStringCallback2 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectStringCallback2(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Throws ClassCastException if the value is not a String.
    prependString((String) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependString(String s) {
    // Successive strings reverse order: "x" then "y" gives ["y", "x"].
    list.add(0, s);
    listener.onResult(list);
  }
}
