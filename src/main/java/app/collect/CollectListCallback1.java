/*
 * Receives a list as one async value and nests it at the front of the shared list, then reports
 * it. Failures report an error list.
 */
package app.collect;

import java.util.ArrayList;
import java.util.List;

import q9.Fetcher;

public class CollectListCallback1 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectListCallback1(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Non-list values throw ClassCastException, while null passes the cast.
    prependList((List) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependList(List nested) {
    // The list is added as one element, not flattened, so [a] plus [x, y] gives [[x, y], a].
    list.add(0, nested);
    listener.onResult(list);
  }
}
