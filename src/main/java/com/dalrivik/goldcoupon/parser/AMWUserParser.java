/*
 * Parses JSON into AMWUser objects by giving DalrivikParser a fresh AMWUser.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.AMWUser;

public class AMWUserParser extends DalrivikParser<AMWUser> {

    @Override
    AMWUser getObject() {
        return new AMWUser();
    }

}
