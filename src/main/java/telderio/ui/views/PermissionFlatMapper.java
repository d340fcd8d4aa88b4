/*
 * Step for a flatMap over a permission result: true passes on as Single.just(true), while false
 * switches to the fallback Single, which then gives the answer. Both kinds map the same way. The
 * constructor takes the fallback before the kind.
 */
package telderio.ui.views;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public final class PermissionFlatMapper implements Function<Boolean, Single<Boolean>> {
    public final int kind;
    public final Single<Boolean> fallback;

    @Override
    public final Single<Boolean> apply(Boolean granted) {
        switch(this.kind) {
            case 0: {
                return granted.booleanValue() ? Single.just(granted) : this.fallback;
            }
            default: {
                return granted.booleanValue() ? Single.just(granted) : this.fallback;
            }
        }
    }

    public PermissionFlatMapper(Single<Boolean> source_, int kind_) {
        this.kind = kind_;
        this.fallback = source_;
    }
}
