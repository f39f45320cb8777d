/*
 * Holds only FetchListener, the callback type that receives each fetched list; the class cannot be
 * instantiated.
 */
package q9;

import java.util.ArrayList;

/**
 * Fetches lists; its listener gets each list as it is collected.
 */
public final class Fetcher {

  private Fetcher() {
  }

  /** Gets a collected list, or the list that tells an error. */
  public interface FetchListener {
    void onResult(ArrayList list);
  }
}
