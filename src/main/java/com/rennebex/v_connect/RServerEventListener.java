package com.rennebex.v_connect;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * FileTransfer tells its listeners how a job or result upload goes, with the status code it also
 * keeps.
 */
public interface RServerEventListener {
    /**
     * Job items come as JSON, result items as string maps.
     */
    void JobUploadStatus(JSONObject item, int code);

    void ResultUploadStatus(HashMap<String, String> item, int code);
}
