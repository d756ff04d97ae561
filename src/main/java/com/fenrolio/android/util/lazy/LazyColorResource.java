/*
 * Resolves a color resource id to its color int through the first Context given to get, then
 * caches it so later calls skip the lookup. Context.getColor needs API 23 or later.
 */
package com.fenrolio.android.util.lazy;

import android.content.Context;

public class LazyColorResource extends ContextedLazy<Integer> {
    public LazyColorResource(final int colorId) {
        super(new ContextedProvider<Integer>() {
            @Override
            public Integer obtainProvided(Context context) {
                return context.getColor(colorId);
            }
        });
    }
}
