/*
 * Parses JSON into PushMessage objects by giving DalrivikParser a fresh PushMessage.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.PushMessage;

public class PushMessageParser extends DalrivikParser<PushMessage> {

    @Override
    PushMessage getObject() {
        return new PushMessage();
    }

}
