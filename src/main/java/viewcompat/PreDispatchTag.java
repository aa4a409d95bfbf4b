package viewcompat;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The per-view state of KeyEventPreDispatcher, kept in a view tag: the views waiting for a key,
 * the view linked to each key code, and the last event seen.
 */
public final class PreDispatchTag {
    public static final ArrayList<WeakReference<View>> pendingViews = new ArrayList<>();

    public WeakHashMap<View, Boolean> pending;
    public SparseArray<WeakReference<View>> keyCodeViews;
    public WeakReference<KeyEvent> lastEvent;
}
