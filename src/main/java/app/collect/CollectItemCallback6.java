/*
 * Receives one async value as an item, prepends it to the shared list and reports the list.
 * Failure reports an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectItemCallback6 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectItemCallback6(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // A null value passes this cast and becomes the new head.
    prependItem((AsyncCallbacks.Item) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependItem(AsyncCallbacks.Item item) {
    // The caller's list is mutated in place before the listener gets it.
    list.add(0, item);
    listener.onResult(list);
  }
}
