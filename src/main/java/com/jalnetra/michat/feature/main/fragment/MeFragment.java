package com.jalnetra.michat.feature.main.fragment;

import android.widget.TextView;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.MainActivity;
import com.jalnetra.michat.feature.main.base.MainTabFragment;
import com.nortanex.httpclient.model.response.UserCurrResp;

import tunnel.net.UserCurrContract;
import tunnel.net.UserCurrPresenterImpl;

/**
 * The "me" tab: loads the signed-in user and shows the name on its page and as its tab's title.
 */
public class MeFragment extends MainTabFragment implements UserCurrContract.UserCurrView {

    private TextView nameView;

    @Override
    protected void setupViews() {
        nameView = getView().findViewById(R.id.tv_my_name);
        new UserCurrPresenterImpl(this).loadUserCurrData();
    }

    @Override
    public void onUserCurr(UserCurrResp userCurr) {
        nameView.setText(userCurr.nick);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMyName(userCurr.nick);
        }
    }
}
