/*
 * Prepends each delivered item to the shared list and reports the whole list. Errors bypass the
 * list and report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchItemCallback2 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchItemCallback2(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Throws ClassCastException for non-item values.
    prependItem((AsyncCallbacks.Item) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependItem(AsyncCallbacks.Item item) {
    // The list is changed in place, so [a] becomes [item, a] for every holder of this list.
    list.add(0, item);
    listener.onResult(list);
  }
}
