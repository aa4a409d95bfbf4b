package ui.fragment;

import ui.AppFragment;

/**
 * Carries the fragment whose state caused the failure.
 */
public final class FragmentStateException extends RuntimeException {
    public final AppFragment fragment;

    public FragmentStateException(AppFragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
