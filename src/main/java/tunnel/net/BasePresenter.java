package tunnel.net;

/**
 * Base of the MVP presenters: holds the model and the view.
 */
public abstract class BasePresenter<M, V> {

    private final M model;
    private final V view;

    public BasePresenter(M model, V view) {
        this.model = model;
        this.view = view;
    }

    public M getModel() {
        return model;
    }

    public V getView() {
        return view;
    }
}
