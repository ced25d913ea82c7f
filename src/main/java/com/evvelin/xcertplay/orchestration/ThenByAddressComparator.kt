/*
 * Breaks ties of a base device comparator by address, so devices the base comparator sees as equal
 * are ordered by their address strings. compareValues places a null address first.
 */
package com.evvelin.xcertplay.orchestration

import android.bluetooth.BluetoothDevice

class ThenByAddressComparator(
    private val baseComparator: Comparator<BluetoothDevice>,
) : Comparator<BluetoothDevice> {
    override fun compare(first: BluetoothDevice, second: BluetoothDevice): Int {
        val baseCompare = baseComparator.compare(first, second)
        if (baseCompare != 0) {
            return baseCompare
        }
        return compareValues(first.address, second.address)
    }
}
