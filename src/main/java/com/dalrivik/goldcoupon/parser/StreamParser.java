/*
 * Parses JSON into Stream objects by giving DalrivikParser a fresh Stream.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Stream;

public class StreamParser extends DalrivikParser<Stream> {

    @Override
    Stream getObject() {
        return new Stream();
    }

}
