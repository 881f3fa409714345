/*
 * Defines the current-user screen: a view that receives one UserCurrResp, an empty model base, and
 * a presenter bound to the concrete model so it can call loadUserCurr.
 */
package tunnel.net;

import com.nortanex.httpclient.model.response.UserCurrResp;

public interface UserCurrContract {

    interface UserCurrView extends BaseView {
        void onUserCurr(UserCurrResp userCurr);
    }

    abstract class UserCurrPresenter extends BasePresenter<UserCurrModelImpl, UserCurrView> {
        public UserCurrPresenter(UserCurrModelImpl m, UserCurrView v) {
            super(m, v);
        }
    }

    abstract class UserCurrModel extends BaseModel {
    }

}
