package tunnel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.nortanex.httpclient.model.response.UserCurrResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.ApiServerStandIn;
import testsupport.App;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class UserCurrPresenterImplTest {

    @Test
    public void theUserReachesTheViewAndAFailureIsToasted() throws Exception {
        try (ApiServerStandIn api = new ApiServerStandIn().start()) {
            App.awaitStartup();
        AppApiConfig.setApiHost(api.base());
            UserCurrResp[] shown = new UserCurrResp[1];
            UserCurrPresenterImpl presenter = new UserCurrPresenterImpl(user -> shown[0] = user);

            api.setCurrentUser(Collections.singletonMap("nick", "Ann"));
            presenter.loadUserCurrData();
            Loop.until("the user", () -> shown[0] != null, 5000);
            assertNotNull(shown[0]);

            api.setCurrentUser(null);
            presenter.loadUserCurrData();
            Loop.until("the toast", () -> ShadowToast.getLatestToast() != null, 5000);
            assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        }
    }
}
