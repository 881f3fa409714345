/*
 * A Robolectric shadow for BaseTabFragment that replaces its four tab hooks with recorders. Each
 * call appends "ConcreteClass:hook" to a shared static list, so a test can assert the order in
 * which tabs were entered, left, selected and reselected. The resetter empties the list between
 * tests.
 */
package testsupport;

import com.jalnetra.michat.feature.main.base.BaseTabFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the main tabs' hooks, which do nothing in the base class: "Class:hook" in order. Used
 * with {@code @Config(shadows = TabHooks.class, instrumentedPackages =
 * "com.jalnetra.michat.feature.main.base")}.
 */
@Implements(BaseTabFragment.class)
public class TabHooks {

    /**
     * Static, so calls from every tab instance land in one list in order; it is synchronized for
     * appends from other threads.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Robolectric injects the shadowed fragment, so getSimpleName names the concrete tab subclass
     * rather than the base class.
     */
    @RealObject
    private BaseTabFragment fragment;

    private void record(String hook) {
        calls.add(fragment.getClass().getSimpleName() + ":" + hook);
    }

    @Implementation
    public void onTabEnter(int previousPosition, boolean dragged) {
        // The arguments are kept in the entry: a tab entered from position 1 by dragging records
        // "enter(1,true)".
        record("enter(" + previousPosition + "," + dragged + ")");
    }

    @Implementation
    public void onTabLeave() {
        record("leave");
    }

    @Implementation
    public void onTabSelected() {
        record("selected");
    }

    @Implementation
    public void onTabReselected() {
        record("reselected");
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }
}
