/*
 * Tests a family of AsyncCallbacks value callbacks, each built over a caller's list and a
 * Fetcher.FetchListener. Each test builds a callback over a list holding "older" and feeds it one
 * value. It then checks that the value went to index 0 of that same list object and that the list
 * was handed to the listener once. The shared assertError then feeds an error and checks that the
 * listener got a separate one-element list holding just that error.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import q9.Fetcher;

public class CallbacksTest {
  /**
   * The raw type matches FetchListener.onResult's raw ArrayList parameter. JUnit builds a new test
   * object for each method, so every test starts from ["older"].
   */
  private final ArrayList list = new ArrayList(Arrays.asList("older"));
  private final List<ArrayList> results = new ArrayList<>();
  /**
   * The method reference records every list the callback hands on, so results.get(0) is the first
   * delivery and the last entry is the most recent.
   */
  private final Fetcher.FetchListener listener = results::add;

  /** The value goes to the front of the caller's list, and that same list is handed on. */
  private void assertPrepended(Object value) {
    assertEquals(1, results.size());
    assertSame(list, results.get(0));
    assertEquals(Arrays.asList(value, "older"), list);
  }

  /** An error hands on errorList's result, which tells the error, and leaves the list alone. */
  private void assertError(AsyncCallbacks.ValueCallback callback) {
    RuntimeException error = new RuntimeException("failed");
    callback.onError(error);
    // Reads the latest delivery, because the value result was already delivered before the error.
    ArrayList out = results.get(results.size() - 1);
    assertNotSame(list, out);
    assertEquals(Arrays.asList(error), out);
  }

  @Test
  public void emptyCallbackPrependsNullAndHandsOnErrors() {
    BranchEmptyCallback1 callback = new BranchEmptyCallback1(list, listener);
    callback.onDone();
    assertPrepended(null);
    // The empty callback has no value step, so its error is checked inline: the error list is the
    // second delivery, and the caller's list still holds only null and "older".
    RuntimeException error = new RuntimeException("failed");
    callback.onError(error);
    assertEquals(Arrays.asList(error), results.get(1));
    assertEquals(2, list.size());
  }

  @Test
  public void itemCallbackPrependsItem() {
    AsyncCallbacks.Item item = new AsyncCallbacks.Item() {};
    CollectItemCallback5 callback = new CollectItemCallback5(list, listener);
    callback.onValue(item);
    assertPrepended(item);
    assertError(callback);
  }

  @Test
  public void nodeCallbackPrependsNode() {
    AsyncCallbacks.Node node = new AsyncCallbacks.Node() {};
    BranchNodeCallback1 callback = new BranchNodeCallback1(list, listener);
    callback.onValue(node);
    assertPrepended(node);
    assertError(callback);
  }

  @Test
  public void valueCallbackPrependsValue() {
    AsyncCallbacks.Value value = new AsyncCallbacks.Value() {};
    BranchValueCallback1 callback = new BranchValueCallback1(list, listener);
    callback.onValue(value);
    assertPrepended(value);
    assertError(callback);
  }

  @Test
  public void stringCallbackPrependsString() {
    CollectStringCallback3 callback = new CollectStringCallback3(list, listener);
    callback.onValue("newer");
    assertPrepended("newer");
    assertError(callback);
  }

  @Test
  public void listCallbackPrependsNestedListWhole() {
    // The nested list lands as a single element, so the caller's list becomes [[1, 2], "older"]
    // rather than [1, 2, "older"].
    List nested = Arrays.asList(1, 2);
    CollectListCallback1 callback = new CollectListCallback1(list, listener);
    callback.onValue(nested);
    assertPrepended(nested);
    assertError(callback);
  }

  @Test
  public void recordCallbackPrependsRecord() {
    AsyncCallbacks.Record record = new AsyncCallbacks.Record() {};
    CollectRecordCallback1 callback = new CollectRecordCallback1(list, listener);
    callback.onValue(record);
    assertPrepended(record);
    assertError(callback);
  }
}
