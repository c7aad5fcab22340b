package com.vellatia.sdk.postback;

import com.vellatia.sdk.core.SdkCore;

/**
 * Base for runnable tasks; the shared core is fixed at construction.
 */
public abstract class BaseTask implements Runnable {
    /** Vellatia core. */
    public final SdkCore core;

    /**
     * @param core Vellatia core.
     */
    public BaseTask(SdkCore core) {
        this.core = core;
    }
}
