/*
 * Accepts TCP connections on a background thread and keeps the newest accepted socket, wrapped in
 * a Client, as the current one; when a newer Client replaces it, this class does not close the
 * older one. Messages and closes from every Client pass through one shared inner listener to
 * m_listener. When beRserver is false, each new connection also starts the FileTransfer calls that
 * announce the socket and ask the peer for its details. stopService closes the listening socket,
 * which ends the accept loop, and then disconnects and drops the current Client.
 */
package com.rennebex.ClientBase.Service;

import android.util.Log;

import com.rennebex.lib.network.Client;
import com.rennebex.lib.network.ClientEventListener;
import com.rennebex.lib.network.DataPackage;
import com.rennebex.lib.network.DefinedMessages;
import com.rennebex.v_connect.FileTransfer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP server for the test set: each accepted socket becomes the current Client and is told
 * MSG_CONNECT; the bridge server (not beRserver) then asks the test set for its info.
 */
public class MyServer {
    /**
     * Called for every message and close from all accepted Clients; it must be set before the
     * first connection, since the inner listener calls it directly.
     */
    public ClientEventListener m_listener;
    /**
     * When true, an accepted connection skips the FileTransfer calls; set it before startService
     * so the first connection already sees it.
     */
    public boolean beRserver = false;

    private ServerSocket serverSocket;
    private Client currentClient;

    /**
     * Shared by all Clients this server creates; on a close it forgets the Client only if it is
     * still the current one, so an older connection closing does not clear a newer one.
     */
    private ClientEventListener clientListener = new ClientEventListener() {
        @Override
        public void onReceive(Client client, DataPackage data) {
            m_listener.onReceive(client, data);
        }

        @Override
        public void onServerClosed(Client client) {
            if (currentClient == client) {
                currentClient = null;
            }
            client.close();
            m_listener.onServerClosed(client);
        }
    };

    public Client getCurrentClient() {
        return currentClient;
    }

    /**
     * Returns at once; binding and accepting run on a new thread, so a bind failure such as a port
     * in use only shows as a printed stack trace.
     */
    public void startService(final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket(port);
                    Log.d("MyServer", "listening on " + port);
                    // Closing the server socket from stopService makes accept throw, which leaves
                    // the loop through the catch below.
                    while (!serverSocket.isClosed()) {
                        Socket socket = serverSocket.accept();
                        Client client = new Client(clientListener, socket);
                        client.send(DefinedMessages.MSG_CONNECT);
                        currentClient = client;
                        if (!beRserver) {
                            FileTransfer.getInstance().notifySocketConnected();
                            FileTransfer.getInstance().getDeviceInfo();
                            FileTransfer.getInstance().sendPhoneName();
                            FileTransfer.getInstance().getVNCInfo();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The listener is closed first, so the accept loop ends and no new connection replaces
     * currentClient while it is being torn down.
     */
    public void stopService() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (currentClient != null) {
            currentClient.disconnect();
            currentClient.close();
            currentClient = null;
        }
    }
}
