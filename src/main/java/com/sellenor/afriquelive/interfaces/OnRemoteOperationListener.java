/*
 * Callbacks for four remote results: public profile, topics, profile and comments, each delivered
 * as an untyped map.
 */
package com.sellenor.afriquelive.interfaces;

import java.util.Map;

public interface OnRemoteOperationListener {
    void onGetPublicProfile(Map<?, ?> success);

    void onPullTopics(Map<?, ?> result);

    void onGetProfile(Map<?, ?> profile);

    void onPullComments(Map<?, ?> comments);
}
