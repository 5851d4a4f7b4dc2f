/*
 * Callbacks: onReceive runs on the event thread, onServerClosed on the reader thread.
 */
package com.rennebex.lib.network;

public interface ClientEventListener {
    void onReceive(Client client, DataPackage data);
    void onServerClosed(Client client);
}
