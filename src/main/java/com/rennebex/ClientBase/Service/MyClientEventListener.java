/*
 * Callback through which a received DataPackage is handed to a listener.
 */
package com.rennebex.ClientBase.Service;

import com.rennebex.lib.network.DataPackage;

public interface MyClientEventListener
{
    void Receive_Data(DataPackage data);
}
