// Stand-in for React Native's Arguments; its maps are kept in Java, not in native memory.
package com.facebook.react.bridge;

import java.util.HashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    HashMap<String, Object> values = new HashMap<>();
    return new WritableMap() {
      public void putDouble(String key, double value) { values.put(key, value); }

      public void putString(String key, String value) { values.put(key, value); }

      public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
    };
  }
}
