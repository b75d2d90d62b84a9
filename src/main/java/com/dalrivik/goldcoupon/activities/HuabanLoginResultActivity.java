/*
 * Declares an activity whose creation only runs the BaseActivity setup and sets no layout of its
 * own.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;

import com.dalrivik.goldcoupon.activities.base.BaseActivity;

public class HuabanLoginResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
