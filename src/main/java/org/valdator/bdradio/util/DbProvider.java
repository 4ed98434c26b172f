package org.valdator.bdradio.util;

import android.content.Context;

import io.objectbox.BoxStore;

import org.valdator.bdradio.model.MyObjectBox;

/**
 * Holds the app's one BoxStore. RadioApplication builds it in onCreate, before any activity is made.
 */
public final class DbProvider {
  private DbProvider() {
  }

  public static final class Holder {
    private static BoxStore boxStore;

    private Holder() {
    }

    public static void init(Context context) {
      boxStore = MyObjectBox.builder().androidContext(context).build();
    }

    public static BoxStore getBoxStore() {
      return boxStore;
    }
  }
}
