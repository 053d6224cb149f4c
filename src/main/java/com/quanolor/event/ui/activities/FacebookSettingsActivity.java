/*
 * Lets the user choose which kinds of activity are shared on Facebook, kept as a bit mask in
 * state. onCreate asks the server for the settings, loads state from Storage and shows a list
 * whose check icons mirror the bits of state. Tapping a row toggles one bit, and the on/off
 * control either clears every bit or sets all of them. A content observer, active between onStart
 * and onStop, reloads state from Storage when GetUserMobileSettingsCommand signals, which replaces
 * any local edits not yet sent. The mask is sent with UpdateUserMobileSettingsCommand when Done is
 * pressed and on every pause.
 */
package com.quanolor.event.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.users.GetUserMobileSettingsCommand;
import com.quanolor.event.network.commands.users.UpdateUserMobileSettingsCommand;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

public class FacebookSettingsActivity extends TaskManagerActivity {
    private static final String KEY_FIRST_START="KEY_FIRST_START";
    private View onOff;
    private FbSettingsAdapter adapter;
    /**
     * Each bit is the code of one FbSettingInfo (1, 2, 4, 8, 16, 32), so valid values run from 0
     * to 63.
     */
    private int state = 0;
    private ContentObserver observer;

    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GetUserMobileSettingsCommand().start(this);

        setContentView(R.layout.fb_settings_activity);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish leads to onPause, which sends the same mask a second time.
                new UpdateUserMobileSettingsCommand(state).start(getApplicationContext());
                FacebookSettingsActivity.this.finish();
            }
        });

        // state must be set before the adapter draws rows, because getView reads it for every
        // check icon.
        state = Storage.getOgFlags(this);
        ListView list = (ListView) findViewById(R.id.fb_settings);
        adapter = new FbSettingsAdapter(this, getInfos());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FbSettingInfo info = adapter.getItem(position);
                if ((state & info.code) != 0) {
                    state = state ^ info.code;
                } else {
                    state = state | info.code;
                }
                updateFbState();
                adapter.notifyDataSetChanged();
            }
        });
        this.onOff = findViewById(R.id.fb_settings_state);
        onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any set bit turns everything off, and an all-off mask becomes the or of every
                // code, which is 63.
                if (state != 0)
                    state = 0;
                else {
                    for (FbSettingInfo settingInfo : getInfos())
                        state = state | settingInfo.code;
                }
                updateFbState();
                adapter.notifyDataSetChanged();
            }
        });
        updateFbState();
        if (getIntent() != null && getIntent().getBooleanExtra(KEY_FIRST_START, false))
            showMsg();
    }

    private void updateSettigns() {
        // The stored value overwrites any toggles made since the last load.
        state = Storage.getOgFlags(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The false argument means that only this exact URI triggers the observer, not URIs
        // beneath it.
        getContentResolver().registerContentObserver(GetUserMobileSettingsCommand.URI_NOTIFY, false,
                observer = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        updateSettigns();
                    }
                });
    }

    @Override
    protected void onStop() {
        // onStop can run without a matching registration, so a null observer is skipped.
        if (observer != null)
            getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    private void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.fb_settigns_first_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void updateFbState() {
        // The background's level is 1 when any bit is set and 0 when none are, and the drawable's
        // look changes with the level.
        onOff.getBackground().setLevel(state != 0 ? 1 : 0);
    }

    @Override
    protected void onPause() {
        new UpdateUserMobileSettingsCommand(state).start(getApplicationContext());
        // Each pause records the shown time through Storage together with sending the mask.
        Storage.saveFbSettingsShownTime(getApplicationContext());
        super.onPause();
    }

    /**
     * A new list is built on each call, and every code is a distinct power of two, so each row
     * owns exactly one bit of state.
     */
    private List<FbSettingInfo> getInfos() {
        List<FbSettingInfo> infos = new ArrayList<FacebookSettingsActivity.FbSettingInfo>();
        infos.add(new FbSettingInfo(1, getString(R.string.fb_settings_follow)));
        infos.add(new FbSettingInfo(2, getString(R.string.fb_settings_like)));
        infos.add(new FbSettingInfo(4, getString(R.string.fb_settings_comment)));
        infos.add(new FbSettingInfo(8, getString(R.string.fb_settings_create)));
        infos.add(new FbSettingInfo(16, getString(R.string.fb_settings_view)));
        infos.add(new FbSettingInfo(32, getString(R.string.fb_settings_join)));
        return infos;
    }

    /**
     * The extra makes onCreate show the first-start dialog once the screen is built.
     */
    public static void startWithMsg(Context context) {
        Intent intent=new Intent(context,FacebookSettingsActivity.class);
        intent.putExtra(KEY_FIRST_START, true);
        context.startActivity(intent);
    }

    private static class FbSettingInfo {
        int code;
        String text;

        private FbSettingInfo(int code, String text) {
            super();
            this.code = code;
            this.text = text;
        }

    }

    private static class UiHolder {
        TextView text;
        View status;

        private UiHolder(TextView text, View status) {
            super();
            this.text = text;
            this.status = status;
        }
    }

    private class FbSettingsAdapter extends ArrayAdapter<FbSettingInfo> {

        public FbSettingsAdapter(Context context, List<FacebookSettingsActivity.FbSettingInfo> infos) {
            super(context, 0, infos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UiHolder holder;
            // New rows are inflated and keep their views in a UiHolder tag, and recycled rows
            // reuse that holder instead of searching for the views again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.fb_settings_item, null);
                holder = new UiHolder((TextView) convertView.findViewById(R.id.text), convertView.findViewById(R.id.check_icon));
                convertView.setTag(holder);
            } else {
                holder = (UiHolder) convertView.getTag();
            }
            FbSettingInfo settings = getItem(position);
            holder.text.setText(settings.text);
            // The check icon shows only when the row's bit is set in the mask that is current when
            // the row is drawn.
            holder.status.setVisibility((settings.code & state) != 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
