/*
 * Before Android P, routes a key event to the unhandled-key listeners of the view recorded for its
 * key code. A PreDispatchTag stored as a view tag keeps the last event seen and a map from key
 * code to weak view references. It returns true when a recorded view is found, and false on P and
 * later or for a repeated or unrecorded event.
 */
package app.core;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import viewcompat.PreDispatchTag;
import viewcompat.ReflectionCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import com.syteto.vpn.mira_vpn.R;

public abstract class KeyEventPreDispatcher {
    public static boolean supported;
    public static Method dispatchMethod;

    public static boolean preDispatchKeyEvent(View view, KeyEvent keyEvent) {
        Field field = ReflectionCache.cachedField;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList pendingDispatches = PreDispatchTag.pendingViews;
            // The tag is created the first time a view is seen and then reused, so the last event
            // and the key-code map persist across calls.
            PreDispatchTag preDispatchTag = (PreDispatchTag) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference removedView = null;
            if (preDispatchTag == null) {
                preDispatchTag = new PreDispatchTag();
                preDispatchTag.pending = null;
                preDispatchTag.keyCodeViews = null;
                preDispatchTag.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, preDispatchTag);
            }
            Reference weakReference = preDispatchTag.lastEvent;
            // handle each key event only once
            if (weakReference == null || weakReference.get() != keyEvent) {
                // A weak reference keeps the remembered event from being held in memory just to
                // detect repeats.
                preDispatchTag.lastEvent = new WeakReference<>(keyEvent);
                if (preDispatchTag.keyCodeViews == null) {
                    preDispatchTag.keyCodeViews = new SparseArray<>();
                }
                SparseArray keyCodeViews = preDispatchTag.keyCodeViews;
                // Action 1 is KeyEvent.ACTION_UP: the release ends the press, so its key-code
                // entry is removed as it is used.
                if (keyEvent.getAction() == 1) {
                    int index = keyCodeViews.indexOfKey(keyEvent.getKeyCode());
                    if (index >= 0) {
                        removedView = (WeakReference) keyCodeViews.valueAt(index);
                        keyCodeViews.removeAt(index);
                    }
                }
                // For a key down, or an up with no entry, the mapping is only looked up and stays
                // in place.
                if (removedView == null) {
                    removedView = (WeakReference) keyCodeViews.get(keyEvent.getKeyCode());
                }
                if (removedView != null) {
                    View linkedView = (View) removedView.get();
                    // A collected or detached view still counts as a match: its listeners are
                    // skipped, but true is returned.
                    if (linkedView != null && linkedView.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) linkedView.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            // The newest listener hears the event first; the first that handles it
                            // ends the round.
                            for (int index = listeners.size() - 1; index >= 0; index--) {
                                if (((ViewCompat.OnUnhandledKeyEventListenerCompat) listeners.get(index)).onUnhandledKeyEvent(linkedView, keyEvent)) {
                                    break;
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
