// Stand-in for React Native's NativeModule: what the host looks up by name and invalidates on teardown.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
