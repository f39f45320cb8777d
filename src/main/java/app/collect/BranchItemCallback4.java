/*
 * Casts the delivered value to an item, inserts it at index 0 of the shared list and reports it.
 * Failures report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchItemCallback4 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchItemCallback4(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Throws ClassCastException when the value is not an item.
    prependItem((AsyncCallbacks.Item) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependItem(AsyncCallbacks.Item item) {
    // Existing elements shift right, so [a, b] becomes [item, a, b].
    list.add(0, item);
    listener.onResult(list);
  }
}
