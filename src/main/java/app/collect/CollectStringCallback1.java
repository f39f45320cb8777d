/*
 * Receives an async string, places it at the head of the shared list and reports the list. Errors
 * report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectStringCallback1 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectStringCallback1(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Non-string values throw ClassCastException, while a null string passes.
    prependString((String) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependString(String s) {
    // Existing entries shift right, so ["b"] becomes ["a", "b"] when s is "a".
    list.add(0, s);
    listener.onResult(list);
  }
}
