package org.valdator.bdradio.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A recorded .3gp file under the app's Recordings folder.
 */
@Entity
public class Recording {
  @Id
  public long id;
  public String name;
  /** The file's content uri from the FileProvider. */
  public String uri;
  public String path;
  /** When the row was made, in milliseconds since the epoch. */
  public long createdAt;

  public Recording() {
  }

  public Recording(String name, String uri, String path) {
    this.name = name;
    this.uri = uri;
    this.path = path;
    this.createdAt = System.currentTimeMillis();
  }
}
