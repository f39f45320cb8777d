/*
 * Takes one async value as a node, prepends it to the shared list and reports the list. Failures
 * report an error list instead.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class BranchNodeCallback1 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public BranchNodeCallback1(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Non-node values throw ClassCastException, while null passes and is stored.
    prependNode((AsyncCallbacks.Node) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependNode(AsyncCallbacks.Node n) {
    // Inserting at index 0 shifts the others, so [a] becomes [node, a].
    list.add(0, n);
    listener.onResult(list);
  }
}
