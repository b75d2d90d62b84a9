package com.dalrivik.goldcoupon.parser;

public class WelcomeImageParser extends DalrivikParser<WelcomeImageParser> {

    /**
     * Returns a new instance each call, which parse() then fills from one JSON object.
     */
    @Override
    WelcomeImageParser getObject() {
        return new WelcomeImageParser();
    }

}
