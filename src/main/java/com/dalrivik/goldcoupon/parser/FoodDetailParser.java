/*
 * Parses JSON into FoodDetail objects by giving DalrivikParser a fresh FoodDetail.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.FoodDetail;

public class FoodDetailParser extends DalrivikParser<FoodDetail> {

    @Override
    FoodDetail getObject() {
        return new FoodDetail();
    }

}
