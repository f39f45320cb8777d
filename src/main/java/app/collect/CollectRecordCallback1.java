/*
 * Takes one async value, casts it to a record, prepends it to the caller's list and reports that
 * list. Failures report an error list instead.
 */
package app.collect;

import java.util.ArrayList;

import q9.Fetcher;

public class CollectRecordCallback1 implements AsyncCallbacks.ValueCallback {
  public final ArrayList list;
  public final Fetcher.FetchListener listener;

  public CollectRecordCallback1(ArrayList list, Fetcher.FetchListener listener) {
    this.list = list;
    this.listener = listener;
  }

  @Override
  public void onValue(Object v) {
    // Throws ClassCastException for non-record values, while null passes.
    prependRecord((AsyncCallbacks.Record) v);
  }

  @Override
  public void onError(Throwable t) {
    listener.onResult(AsyncCallbacks.errorList(t));
  }

  public void prependRecord(AsyncCallbacks.Record rec) {
    // Existing entries shift right, so [a] becomes [rec, a].
    list.add(0, rec);
    listener.onResult(list);
  }
}
