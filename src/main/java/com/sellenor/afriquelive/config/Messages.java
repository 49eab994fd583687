/*
 * Holds an integer message id and a Bundle payload inside an outer Bundle under the keys MSG_ID
 * and PAYLOAD; BaseFragment receives these objects through EventBus.
 */
package com.sellenor.afriquelive.config;

import android.os.Bundle;

public class Messages {

    private int mMsgId = -1;
    private Bundle  mPayload;

    public Messages(int m_id){
        mMsgId = m_id;
        mPayload = new Bundle();
        // With no payload given, the payload becomes a new Bundle that holds only the same MSG_ID,
        // so getPayload is not null.
        Bundle in_pl = new Bundle();
        in_pl.putInt("MSG_ID", mMsgId);
        mPayload.putInt("MSG_ID", mMsgId);
        mPayload.putBundle("PAYLOAD", in_pl);
    }
    public Messages(int m_id, Bundle payload){
        mMsgId = m_id;
        mPayload = new Bundle();
        mPayload.putInt("MSG_ID", mMsgId);
        mPayload.putBundle("PAYLOAD", payload);
    }

    public int getId(){
        return mMsgId;
    }

    public Bundle getPayload(){
        return mPayload.getBundle("PAYLOAD");
    }
}
