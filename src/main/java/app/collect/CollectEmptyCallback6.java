/*
 * Completes a void async step: null goes to the head of the caller's list, which is then reported.
 * Errors report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectEmptyCallback6 implements AsyncCallbacks.VoidCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectEmptyCallback6(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onDone() {
    // Other entries shift up one index, so [a] becomes [null, a].
    list.add(0, null);
    listener.onResult(list);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }
}
