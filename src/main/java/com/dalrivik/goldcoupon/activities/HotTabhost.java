/*
 * Hosts two tabs, a following list and a square web page, each backed by its own activity, and
 * remembers which one the user last picked. The tab tags come from string resources, and the same
 * strings serve as preference values and broadcast tags. Clicking a tab either switches to it and
 * records an analytics event, or, if it is already showing, broadcasts a refresh for it. A
 * receiver registered in onCreate and unregistered in onDestroy passes refresh requests on to the
 * current tab and handles requests to jump to the square tab.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotTabhost extends TabActivity {


    /**
     * Tab tags in the order createTab added them, so index i matches tab widget child i, which
     * tabClickHandler relies on.
     */
    private List<String> specArrayList = new ArrayList<String>();
    private TabHost tabHost;
    /**
     * These literal defaults are overwritten by initSpec before any tab exists, so tags, saved
     * preferences and setCurrentTabByTag all use the resource strings.
     */
    private String spec_square = "广场";
    private String spec_following = "关注";
    /**
     * Preference key holding the tag of the last clicked tab, read back at the end of initTabs.
     */
    private String prefHomeTab = "pref_home_tab";//首页当前显示的tab

    private BroadcastReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hot_tabhost);
        tabHost = getTabHost();

        // initSpec must run first: createTab tags each tab with spec_square and spec_following, so
        // later lookups by tag need the resource values already in place.
        initSpec();
        initTabs();
        initReceiver();

    }


    private void initSpec() {
        spec_square = getString(R.string.spec_square);
        spec_following = getString(R.string.spec_following);
    }

    /**
     * 初始化receiver
     */
    private void initReceiver() {
        AzkHelper.showLog("HotTabHost initReceiver");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastHandler(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        addFilterAction(intentFilter);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Subclasses may add more actions here, but broadcastHandler must then handle them too.
     */
    protected void addFilterAction(IntentFilter intentFilter) {
        intentFilter.addAction(getString(R.string.action_refresh));
        intentFilter.addAction(getString(R.string.action_jump_square));

    }

    /**
     * 处理广播通知
     *
     * @param intent 收到的广播
     */
    protected void broadcastHandler(Intent intent) {
        String action = intent.getAction();
        AzkHelper.showLog("HotTabHost::action " + action);
        // A refresh tagged with the hot string is forwarded as a new refresh broadcast carrying
        // the current tab's tag, so the visible child reloads. Refreshes with other tags are
        // ignored here.
        if (action.equals(getString(R.string.action_refresh))) {
            String tag = intent.getStringExtra("tag");
            if (tag != null && tag.equals(getString(R.string.hot))) {
                final String REFRESH_ACTION = getString(R.string.action_refresh);
                Intent refreshIntent = new Intent(REFRESH_ACTION);
                refreshIntent.putExtra("tag", tabHost.getCurrentTabTag());
                sendBroadcast(refreshIntent);
            }
        } else if (action.equals(getString(R.string.action_jump_square))) {
            // A jump request selects the square tab by its resource tag.
            tabHost.setCurrentTabByTag(spec_square);
        }
    }

    public HotTabhost getActivity() {
        return this;
    }

    private void initTabs() {
        createTab(spec_following, R.layout.tab_activity, Following.class);
        createTab(spec_square, R.layout.tab_newest, ActivityWebView.class);

        // Each indicator gets its own listener, which replaces the widget's default click
        // handling, so the listener itself must switch tabs.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setOnClickListener(tabClickHandler(i));
        }

        // 恢复上次选择的首页tab
        String curTabSpec = AzkHelper.getStringPref(getApplicationContext(), prefHomeTab);
        // On first launch nothing is stored, so the first tab added, the following tab, stays
        // selected.
        if (curTabSpec != null)
            tabHost.setCurrentTabByTag(curTabSpec);
    }

    private View.OnClickListener tabClickHandler(final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentTabSpec = tabHost.getCurrentTabTag();
                String destTabSpec = specArrayList.get(i);
                // Saved on every click, including a click on the tab already showing.
                AzkHelper.setStringPref(getApplicationContext(), prefHomeTab, destTabSpec);
                // A click on a different tab only sends an analytics event named after the target
                // tag, while a repeat click broadcasts a refresh for the shown tab.
                if (!currentTabSpec.equals(destTabSpec)) {
                    AzkHelper.showLog("destTabSpec: " + destTabSpec);
                    // 统计
                    HashMap<String, String> sHashMap = new HashMap<String, String>();
                    sHashMap.put("name", destTabSpec);
                    MobclickAgent.onEvent(getActivity(), "首页", sHashMap);
                } else {
                    final String REFRESH_ACTION = getString(R.string.action_refresh);
                    Intent refreshIntent = new Intent(REFRESH_ACTION);
                    refreshIntent.putExtra("tag", currentTabSpec);
                    sendBroadcast(refreshIntent);
                }
                // This call is what actually changes the tab, because the listener took over the
                // indicator's click.
                tabHost.setCurrentTab(i);
            }
        };
    }

    /**
     * 创建一个Tab并加入tabhost
     *
     * @param specName  name
     * @param resId     layout id
     * @param tabClass  tabClass
     */
    private void createTab(String specName, int resId, Class<?> tabClass) {
        // Only indicator layouts whose root is a TextView get the tab name, and any other layout
        // is shown as inflated.
        View view = LayoutInflater.from(this).inflate(resId, null);
        if (view instanceof TextView) {
            ((TextView) view).setText(specName);
        }
        Intent intent = new Intent(this, tabClass);
        TabHost.TabSpec spec = tabHost.newTabSpec(specName)
                .setIndicator(view)
                .setContent(intent);
        tabHost.addTab(spec);
        specArrayList.add(specName);
    }

    /**
     * 有父Activity时交给父Activity处理返回
     */
    @Override
    public void onBackPressed() {
        // When this activity is nested inside a parent, back is handed to the parent instead of
        // closing this one.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call made in initReceiver during onCreate.
        unregisterReceiver(receiver);
    }

}
