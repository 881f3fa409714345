/*
 * Defines a modify feature as three roles. An abstract model offers seven asynchronous operations,
 * each taking string arguments and reporting through a String callback. A view supplies the
 * activity, modify type, hint, title and entered value, and receives a done signal or a
 * ModifyResult. An abstract presenter ties one model to one view.
 */
package tunnel.net;

import android.app.Activity;

import com.jalnetra.michat.feature.curr.modify.model.ModifyResult;
import com.jalnetra.michat.feature.curr.modify.model.ModifyType;

public interface ModifyContract {

    abstract class ModifyModel extends BaseModel {
        public abstract void modifyWithValue(String type, String value, BaseModel.Callback<String> callback);

        public abstract void modifyByType(String modifyType, BaseModel.Callback<String> callback);

        public abstract void submitModify(String modifyType, String value, BaseModel.Callback<String> callback);

        public abstract void submitByType(String modifyType, BaseModel.Callback<String> callback);

        public abstract void verifyModify(String sign, String code, BaseModel.Callback<String> callback);

        public abstract void checkModify(String type, String value, BaseModel.Callback<String> callback);

        public abstract void cancelModify(String type, String code, BaseModel.Callback<String> callback);
    }

    interface ModifyView extends BaseView {
        Activity getActivity();

        ModifyType getModifyType();

        String getHint();

        String getTitle();

        void onModifyDone();

        String getValue();

        void onModifyResult(ModifyResult result);
    }

    abstract class ModifyPresenter extends BasePresenter<ModifyModel, ModifyView> {

        /**
         * Hands both collaborators to the base presenter unchanged; concrete subclasses supply the
         * behavior.
         */
        public ModifyPresenter(ModifyModel model, ModifyView view) {
            super(model, view);
        }
    }
}
