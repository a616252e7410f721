package com.jalrivio.firmware.progress;

import java.util.Optional;

/**
 * Told by a ProgressTracker of each change in progress, from 0.0 to 1.0, with the name of the
 * stage that made it, if it has one.
 */
public interface ProgressListener {
    void updateProgress(double progress, Optional<String> stage);
}
