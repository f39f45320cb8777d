/*
 * Success prepends null to the caller's list and reports it. Failure reports an error list instead
 * of touching the list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectEmptyCallback8 implements AsyncCallbacks.VoidCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectEmptyCallback8(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onDone() {
    // For example, [a, b] becomes [null, a, b].
    list.add(0, null);
    listener.onResult(list);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }
}
