// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.functions.Delegate (library not served by
// any registry); holds only what this project calls.
package com.raizlabs.coreutils.functions;

/**
 * A callback that receives one value.
 *
 * @param <Params> the type of the value passed to {@link #execute(Object)}
 */
public interface Delegate<Params> {
    void execute(Params params);
}
