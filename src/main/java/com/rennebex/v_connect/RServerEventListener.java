package com.rennebex.v_connect;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stands in for the app's missing R-Server event listener (not in the first commit): FileTransfer
 * tells its listeners how a job or result upload goes, with the status code it also keeps.
 */
public interface RServerEventListener {
    void JobUploadStatus(JSONObject item, int code);

    void ResultUploadStatus(HashMap<String, String> item, int code);
}
