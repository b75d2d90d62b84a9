/*
 * Parses JSON into Food objects by giving DalrivikParser a fresh Food.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Food;

public class FoodParser extends DalrivikParser<Food> {

    @Override
    Food getObject() {
        return new Food();
    }

}
