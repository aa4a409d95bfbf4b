package options;

/** The capture request options that a camera control holds. */
public final class OptionsHolder {
    public final int kind;

    public OptionsHolder(int kind) {
        this.kind = kind;
    }
}
