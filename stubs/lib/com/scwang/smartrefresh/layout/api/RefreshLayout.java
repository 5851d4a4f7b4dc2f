/*
 * Stands in for SmartRefreshLayout 1.x's RefreshLayout interface
 * (com.scwang.smartrefresh:SmartRefreshLayout), which no registry serves.
 * Only the members the app calls.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    void setOnRefreshListener(OnRefreshListener listener);

    void finishRefresh(int delayed);
}
