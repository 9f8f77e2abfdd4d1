// Stand-in for React Native's Callback into JavaScript.
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
