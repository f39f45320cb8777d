/*
 * Casts an async value to a string, inserts it first in the shared list and reports it. Errors
 * report an error list instead.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectStringCallback3 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectStringCallback3(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // A null value passes the cast and is stored as null.
    prependString((String) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependString(String s) {
    // The shared list is mutated in place, so every holder sees the new head.
    list.add(0, s);
    listener.onResult(list);
  }
}
