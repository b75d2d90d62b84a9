/*
 * An activity that only runs BaseActivity's onCreate and sets no layout of its own.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;

import com.dalrivik.goldcoupon.activities.base.BaseActivity;

public class CreateHuabanBoard extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
