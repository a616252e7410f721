package com.jalrivio.msp43xflash.progress;

import java.lang.annotation.Documented;

/**
 * Marks a method that opens a progress stage of its own when a tracker is set.
 */
@Documented
public @interface ProgressStage {
}
