/*
 * Implements every OnRemoteOperationListener callback with an empty body, so a subclass can
 * override only the results it needs and ignore the rest.
 */
package com.sellenor.afriquelive.interfaces;

import java.util.Map;

public class OnRemoteOperationListenerImpl implements OnRemoteOperationListener {
    @Override
    public void onGetPublicProfile(Map<?, ?> success) {

    }

    @Override
    public void onPullTopics(Map<?, ?> result) {

    }

    @Override
    public void onGetProfile(Map<?, ?> profile) {

    }

    @Override
    public void onPullComments(Map<?, ?> result) {

    }
}
