/*
 * Shows a read-only list of review comments passed in the "comments" extra, under the shop name
 * from the "shop_name" extra. If the comments extra is missing, it shows a toast and closes.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.DianpingCommentAdapter;
import com.dalrivik.goldcoupon.model.DpComment;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 点评详情，评论列表
 *
 */
public class DianpingCommentList extends BaseListActivity {

    private DianpingCommentAdapter dianpingCommentAdapter;
    private ArrayList<DpComment> dpComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable serializable = getIntent().getSerializableExtra("comments");
        if (serializable == null) {
            AzkHelper.showToast(this, "没有点评数据");
            finish();
            // The return matters: without it the layout and adapter would still be set up on an
            // activity that is already finishing.
            return;
        }

        setContentView(R.layout.dianping_comment_list);

        TextView shopName = (TextView) findViewById(R.id.shop_name);
        // Concatenating with "" shows a missing shop name as the text "null" instead of throwing.
        shopName.setText("" + getIntent().getStringExtra("shop_name"));

        dpComments = (ArrayList<DpComment>) serializable;
        dianpingCommentAdapter = new DianpingCommentAdapter(dpComments, this);
        setListAdapter(dianpingCommentAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
