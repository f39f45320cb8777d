/*
 * Casts a delivered async value, prepends it to the caller's list and reports that list. Failures
 * report an error list instead.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchValueCallback1 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchValueCallback1(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Non-matching types throw ClassCastException, while null passes the cast.
    prependValue((AsyncCallbacks.Value) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependValue(AsyncCallbacks.Value val) {
    // Index 0 insertion shifts the rest, so [a] becomes [val, a].
    list.add(0, val);
    listener.onResult(list);
  }
}
