package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.WelcomeImage;

public class WelcomeImageParser extends DalrivikParser<WelcomeImage> {

    /**
     * Returns a new WelcomeImage each call, so parsed items never share one instance.
     */
    @Override
    WelcomeImage getObject() {
        return new WelcomeImage();
    }

}
