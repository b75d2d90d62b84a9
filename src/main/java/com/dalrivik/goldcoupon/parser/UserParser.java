/*
 * Parses JSON into User objects by giving DalrivikParser a fresh User.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.User;

public class UserParser extends DalrivikParser<User> {

    @Override
    User getObject() {
        return new User();
    }

}
