/*
 * Finishes a void async step. Success prepends null to the shared list and hands the same list to
 * the listener, while failure hands over an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchEmptyCallback2 implements AsyncCallbacks.VoidCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchEmptyCallback2(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onDone() {
    // Existing entries move up one index, so [x] becomes [null, x].
    list.add(0, null);
    listener.onResult(list);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }
}
