/*
 * Parses JSON into Shop objects by giving DalrivikParser a fresh Shop.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Shop;

public class ShopParser extends DalrivikParser<Shop> {

    @Override
    Shop getObject() {
        return new Shop();
    }

}
