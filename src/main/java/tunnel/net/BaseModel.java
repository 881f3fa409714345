package tunnel.net;

/**
 * Base of the MVP models.
 */
public abstract class BaseModel {

    /**
     * Result of a model call, as ModifyContract names it.
     */
    public interface Callback<T> {
    }
}
