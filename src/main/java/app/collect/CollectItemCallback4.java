/*
 * Prepends each async item to the shared list, then hands the list to the listener. Failures
 * report an error list instead.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectItemCallback4 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectItemCallback4(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Any value of another type fails here with ClassCastException.
    prependItem((AsyncCallbacks.Item) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependItem(AsyncCallbacks.Item item) {
    // On an empty list the result is [item].
    list.add(0, item);
    listener.onResult(list);
  }
}
