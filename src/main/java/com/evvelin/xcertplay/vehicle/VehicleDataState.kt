/*
 * States a data feed can be in; VehicleLocationProvider.state returns every one except DISABLED.
 */
package com.evvelin.xcertplay.vehicle

enum class VehicleDataState {
    DISABLED,
    UNAVAILABLE,
    STALE,
    NO_PHONE_SUBSCRIPTION,
    ACTIVE,
}
