/*
 * Creates its own model and forwards a successful current-user load to the view.
 */
package tunnel.net;

import com.nortanex.androidutils.widget.Toaster;
import com.nortanex.httpclient.model.response.UserCurrResp;

public class UserCurrPresenterImpl extends UserCurrContract.UserCurrPresenter {

    public UserCurrPresenterImpl(UserCurrContract.UserCurrView userCurrView) {
        super(new UserCurrModelImpl(), userCurrView);
    }

    public void loadUserCurrData() {
        getModel().loadUserCurr(new AppletEnterCallback<UserCurrResp>() {
            @Override
            public void onSuccess(UserCurrResp userCurr) {
                getView().onUserCurr(userCurr);
            }

            @Override
            public void onFailure(String errMsg) {
                // Failures never reach the view; only a toast with the error text is shown.
                Toaster.show(errMsg);
            }
        });
    }
}
