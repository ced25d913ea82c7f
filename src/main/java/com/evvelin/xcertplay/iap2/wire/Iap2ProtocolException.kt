package com.evvelin.xcertplay.iap2.wire

import java.io.IOException

/** A control-session message or parameter body that does not follow the iAP2 layout. */
class Iap2ProtocolException(message: String) : IOException(message)
