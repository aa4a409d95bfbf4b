package ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * Unchecked exception that carries the Fragment whose state caused the failure, alongside the
 * message.
 */
public final class FragmentStateException extends RuntimeException {
    public final Fragment fragment;

    public FragmentStateException(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
