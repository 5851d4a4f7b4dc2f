/*
 * Receives BLETools' progress events: the first six in the order its scan, connect, discovery and
 * write steps run, and the seventh when a device bonds.
 */
package com.rennebex.v_connect;

public interface ConnectionEventListener {
    void BLEScanningDevice();
    void ConnectingDevice();
    void ScanningService();
    void ScanningCharacteristic();
    void WritingCharacteristic();
    void DidWritingCharacteristic();
    void BluetoothPairingPINResultSuccess();
    void VNCInfo();
    void Connected();
    void SocketDidConnected();
    void SocketDisconnected();
}
