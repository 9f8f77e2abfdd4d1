/*
 * Declares the native side of a React Native module: subclasses implement each bridge method, and
 * most of them report back to JavaScript by resolving or rejecting the Promise passed last. Calls
 * that change or read stored state carry a generation number. Frames pushed from native code reach
 * JavaScript through emitOnFrame.
 */
package com.pelvonex.littlelitchi.nativeclient;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeLitchiTransportSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this constant, so JavaScript must look the module up by exactly this string.
   */
  public static final String NAME = "NativeLitchiTransport";
  public NativeLitchiTransportSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setTheme(String theme);

  @ReactMethod
  public abstract void getState(Promise promise);

  @ReactMethod
  public abstract void beginIdentity(Promise promise);

  /**
   * JavaScript numbers cross the bridge as double, so generations arrive as double even when
   * whole.
   */
  @ReactMethod
  public abstract void savePointer(String pointerJson, double generation, Promise promise);

  @ReactMethod
  public abstract void clearPointer(double generation, Promise promise);

  @ReactMethod
  public abstract void execute(String operation, String argumentsJson, double generation, Promise promise);

  @ReactMethod
  public abstract void stream(String streamId, String sessionId, String bodyJson, double generation, Promise promise);

  @ReactMethod
  public abstract void uuid(Promise promise);

  /**
   * No Promise is taken, so JavaScript gets no result or error from a cancel.
   */
  @ReactMethod
  public abstract void cancelStream(String streamId, double generation);

  @ReactMethod
  public abstract void copy(String text, Promise promise);

  protected final void emitOnFrame(ReadableMap value) {
    // Sends under the fixed event name onFrame, so a JavaScript listener must subscribe to that
    // name.
    mEventEmitterCallback.invoke("onFrame", value);
  }
}
