// Stand-in for React Native's ReactContextBaseJavaModule. The host sets the event emitter callback,
// which carries events to JavaScript listeners.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  protected Callback mEventEmitterCallback;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  public void setEventEmitterCallback(Callback callback) {
    mEventEmitterCallback = callback;
  }

  @Override
  public void invalidate() {}
}
