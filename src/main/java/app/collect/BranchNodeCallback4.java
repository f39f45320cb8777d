/*
 * Prepends an async node to the caller's list and hands that list to the listener. Errors skip the
 * list and report an error list.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchNodeCallback4 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchNodeCallback4(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Any value that is not a node throws ClassCastException here.
    prependNode((AsyncCallbacks.Node) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependNode(AsyncCallbacks.Node n) {
    // Existing entries shift right, so [a, b] becomes [node, a, b].
    list.add(0, n);
    listener.onResult(list);
  }
}
