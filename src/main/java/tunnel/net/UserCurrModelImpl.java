/*
 * Sends one current-user request, tagged with this model, and hands the outcome to the caller's
 * callback.
 */
package tunnel.net;

import com.nortanex.httpclient.model.request.UserCurrReq;
import com.nortanex.httpclient.model.response.UserCurrResp;

public class UserCurrModelImpl extends UserCurrContract.UserCurrModel {

    public void loadUserCurr(AppletEnterCallback<UserCurrResp> callback) {
        UserCurrReq request = new UserCurrReq();
        request.tag(this);
        request.enqueue(callback);
    }
}
