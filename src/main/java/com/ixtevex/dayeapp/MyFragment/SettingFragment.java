/*
 * Shows the settings menu, where each button opens SettingDetailActivity with the extra for one
 * settings page. The fragment registers with the event bus in onCreate and unregisters in
 * onDestroy. While it is registered, an update-complete event hides the update entry. The
 * secondary-area entry's visibility follows the mower type in FragCollectionActivity, read when
 * the view is built and again each time the fragment is shown.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevex.dayeapp.EventBus.EventBusUtils;
import com.ixtevex.dayeapp.EventBus.UpdateCompleteEvent;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.R;
import com.ixtevex.dayeapp.common.MyLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG="testEvent";

    private Button bt_language,bt_work_time,bt_secondary_area,bt_mower_cut,bt_pin_set,bt_mower_time;
    public Button bt_update;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.i(TAG,"onCreate");
        // Registering here, before onCreateView runs, means an event can arrive while bt_update is
        // still null, and onUpdateComplete checks for that case.
        EventBusUtils.register(this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.setting_layout,container,false);
        bt_language=view.findViewById(R.id.bt_language);
        bt_language.setOnClickListener(this);

        bt_work_time=view.findViewById(R.id.bt_work_time);
        bt_work_time.setOnClickListener(this);

        bt_secondary_area=view.findViewById(R.id.bt_secondary_area);
        // The secondary-area entry is only made visible for mower types that have a secondary area.
        if(FragCollectionActivity.mowerType.hasSecondaryArea()){
            bt_secondary_area.setVisibility(View.VISIBLE);
        }
        // When the type has no secondary area, the entry keeps whatever visibility the layout
        // gives it. onHiddenChanged later sets it to GONE explicitly.
        bt_secondary_area.setOnClickListener(this);

        bt_mower_cut=view.findViewById(R.id.bt_mower_cut);
        bt_mower_cut.setOnClickListener(this);

        bt_pin_set=view.findViewById(R.id.bt_pin);
        bt_pin_set.setOnClickListener(this);

        bt_mower_time=view.findViewById(R.id.bt_mower_time);
        bt_mower_time.setOnClickListener(this);

        bt_update=view.findViewById(R.id.bt_update);
        bt_update.setOnClickListener(this);
        // Update entry starts visible; onUpdateComplete hides it once an update finishes.
        bt_update.setVisibility(View.VISIBLE);

        return view;
    }



    /**
     * The menu is built before the mower's first base info arrives, so each time it is shown the
     * area entry follows the mower type that the last base info gave.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            bt_secondary_area.setVisibility(FragCollectionActivity.mowerType.hasSecondaryArea() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every entry opens the same activity; only the extra passed to actionStart differs.
        switch (v.getId()){
            case R.id.bt_language:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_LANGUAGE_EXTRA);
                break;
            case R.id.bt_work_time:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_WORKTIME_EXTRA);

                break;

            case R.id.bt_secondary_area:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_SECONDARY_EXTRA);

                break;

            case R.id.bt_mower_cut:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_MOWER_CUT);
                break;

            case R.id.bt_pin:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_PIN);

                break;
            case R.id.bt_update:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_UPDATE);

                break;
            case R.id.bt_mower_time:
                SettingDetailActivity.actionStart(getActivity(),SettingDetailActivity.SETTING_TIME);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG,"destroy");
        // Pairs with the registration in onCreate, so events stop reaching this fragment once it
        // is destroyed.
        EventBusUtils.unregister(this);
    }

    /**
     * POSTING delivers on the thread that posts the event, so the visibility change runs on that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUpdateComplete(UpdateCompleteEvent ruc){
        MyLog.i(TAG,"onEvent");
        // Only a completed update hides the entry, and an event with complete false leaves it as
        // is. Once hidden it stays hidden until onCreateView runs again.
        if(ruc.complete&&(bt_update!=null)){
            bt_update.setVisibility(View.GONE);
        }
    }

}
