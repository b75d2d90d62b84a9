/*
 * Parses JSON into Story objects by giving DalrivikParser a fresh Story.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Story;

public class StoryParser extends DalrivikParser<Story> {

    @Override
    Story getObject() {
        return new Story();
    }

}
