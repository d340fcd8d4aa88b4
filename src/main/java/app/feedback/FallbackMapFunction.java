/*
 * Flat-map step that either keeps a Boolean result as a Single or switches to a fallback Single,
 * depending on kind.
 */
package app.feedback;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public final class FallbackMapFunction implements Function {

    public final Single fallback;

    public final int kind;

    public FallbackMapFunction(Single fallback, int kind) {
        this.fallback = fallback;
        this.kind = kind;
    }

    @Override
    public Object apply(Object granted) {
        switch (kind) {
            case 0:
                // Kind 0: true is passed on as is, and false subscribes the fallback. For example,
                // a failed permission check continues with a permission request.
                return ((Boolean) granted) ? Single.just((Boolean) granted) : fallback;

            default:
                // Other kinds: false short-circuits to Single FALSE, and only true continues with
                // the fallback.
                return !((Boolean) granted) ? Single.just(Boolean.FALSE) : fallback;
        }
    }
}
