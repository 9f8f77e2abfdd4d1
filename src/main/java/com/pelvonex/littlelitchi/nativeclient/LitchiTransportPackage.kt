/*
 * React Native creates native modules only through a package that the app lists; this one hands
 * the host the transport module.
 */
package com.pelvonex.littlelitchi.nativeclient

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class LitchiTransportPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(LitchiTransportModule(reactContext))
}
