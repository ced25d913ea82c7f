package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothDevice

// Orders devices whose address is already connected before the others.
class ConnectedFirstComparator(
    private val connectedAddresses: Set<String>,
) : Comparator<BluetoothDevice> {
    override fun compare(first: BluetoothDevice, second: BluetoothDevice): Int {
        // The operands are swapped so that true sorts before false. Two devices that are both
        // connected, or both not, compare equal.
        return connectedAddresses.contains(second.address).compareTo(
            connectedAddresses.contains(first.address)
        )
    }
}
