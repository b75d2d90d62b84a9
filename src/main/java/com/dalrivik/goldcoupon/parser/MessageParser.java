/*
 * Parses JSON into Message objects by giving DalrivikParser a fresh Message.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Message;

public class MessageParser extends DalrivikParser<Message> {

    @Override
    Message getObject() {
        return new Message();
    }

}
