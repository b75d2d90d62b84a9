/*
 * Parses JSON into InviteUser objects by giving DalrivikParser a fresh InviteUser.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.InviteUser;

public class InviteUserParser extends DalrivikParser<InviteUser> {

    @Override
    InviteUser getObject() {
        return new InviteUser();
    }

}
