/*
 * Dialog-style screen that asks whether to sync to Weibo. Confirm starts ActionService with the
 * choice, saves both check boxes as boolean preferences, and returns RESULT_OK. Back returns
 * RESULT_CANCELED without starting the service or saving anything.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class SyncDialog extends Activity {
    private CheckBox syncCheckBox;
    private CheckBox neverTipsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_dialog);


        Button confirmButton = (Button) findViewById(R.id.confirm);
        syncCheckBox = (CheckBox) findViewById(R.id.to_weibo);
        neverTipsCheckBox = (CheckBox) findViewById(R.id.never_tips);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AzkHelper.showLog("sync dialog ok");
                Intent intent = new Intent(SyncDialog.this, ActionService.class);
                // The choice is sent as the text "true" or "false", not as a boolean extra.
                intent.putExtra("weibo_sync_mark", (syncCheckBox.isChecked() ? "true" : "false"));
                startService(intent);

                // The same sync choice is also stored as a preference, and the never-show box goes
                // under its own key.
                AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_mark), syncCheckBox.isChecked());
                AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_sync_never_show), neverTipsCheckBox.isChecked());

                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
