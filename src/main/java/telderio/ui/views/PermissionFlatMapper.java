package telderio.ui.views;

import functions.Function;

import reactive.RxSingle;

/**
 * Passes a granted result through as a Single of true and switches to the fallback Single on
 * refusal. Both kinds behave the same.
 */
public final class PermissionFlatMapper implements Function {
    public final int kind;
    public final RxSingle fallback;

    @Override
    public final Object apply(Object object_) {
        switch(this.kind) {
            case 0: {
                // The input must be a non-null Boolean, or the cast or unboxing throws.
                Boolean granted = (Boolean) object_;
                return granted.booleanValue() ? RxSingle.just(granted) : this.fallback;
            }
            default: {
                Boolean granted = (Boolean) object_;
                return granted.booleanValue() ? RxSingle.just(granted) : this.fallback;
            }
        }
    }

    public PermissionFlatMapper(RxSingle source_, int kind_) {
        this.kind = kind_;
        this.fallback = source_;
    }
}
