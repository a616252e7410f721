/*
 * Tracks overall progress from 0 to 1 through a stack of nested stages and reports each change to
 * registered listeners. A stage added while another is still open counts as one step of the stage
 * beneath it, so its step weight is 1 divided by the product of its own step count and that of
 * every enclosing stage. Callers pair each addStage with complete calls that total its steps. When
 * a stage finishes it is popped and its parent gains one step without changing the reported value,
 * which already includes that step's share.
 */
package com.jalrivio.firmware.progress;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

public class ProgressTracker {
    private final static double MIN_PROGRESS = 0.0d;
    private final static double MAX_PROGRESS = 1.0d;

    private final Set<ProgressListener> progressListeners = Collections.synchronizedSet(new HashSet<>());
    private final LinkedList<Stage> stages = new LinkedList<Stage>();

    private double progress = MIN_PROGRESS;

    public ProgressTracker() {
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public double getProgress() {
        return progress;
    }

    public void addStage(int steps, Optional<String> name) {
        if (steps <= 0) {
            throw new IllegalArgumentException(String.format("Stages must have 1 or more steps, not %d", steps));
        }

        // Adding to an empty stack starts a new run: progress resets to 0 and listeners are told
        // so with no stage name.
        if (stages.size() == 0) {
            progress = MIN_PROGRESS;

            for (ProgressListener listener : progressListeners) {
                listener.updateProgress(progress, Optional.empty());
            }
        }

        // For example, a 2-step stage added under an open 4-step stage gets weight 1/4 × 1/2 =
        // 0.125, so finishing both of its steps adds 0.25 to progress.
        double stepWeight = 1.0d;

        for (Stage stage : stages) {
            stepWeight *= (1.0d / stage.steps);
        }

        stepWeight *= (1.0d / steps);

        stages.addLast(new Stage(steps, stepWeight, name));
    }

    public double complete(int steps) {
        Stage currentStage = stages.peekLast();

        if (currentStage == null) {
            throw new IllegalStateException(String.format("Tried to complete %d step(s), but no stages have been added", steps));
        }

        int remaining = currentStage.steps - currentStage.progress;

        if (steps > remaining) {
            throw new IllegalArgumentException(String.format("Tried to complete %d step(s) of a stage having only %d step(s) remaining", steps, remaining));
        }

        currentStage.progress += steps;

        if (stages.size() == 0) {
            progress = MAX_PROGRESS;
        } else {
            // Clamped so the reported value never exceeds 1.
            progress = Math.min(progress + currentStage.stepWeight * steps, MAX_PROGRESS);
        }

        for (ProgressListener listener : progressListeners) {
            listener.updateProgress(progress, currentStage.getName());
        }

        // Pops each finished stage and credits one step to the stage beneath it; that credit can
        // finish the lower stage too, so the loop cascades down the stack.
        while (stages.size() > 0 && currentStage.steps - currentStage.progress == 0) {
            stages.removeLast();
            currentStage = stages.peekLast();

            if (currentStage != null) {
                ++currentStage.progress;
            }
        }

        return progress;
    }

    private static class Stage {
        private final int steps;
        private final double stepWeight;
        Optional<String> name;

        private int progress = 0;

        public Stage(int steps, double stepWeight, Optional<String> name) {
            this.steps = steps;
            this.stepWeight = stepWeight;
            this.name = name;
        }

        public Optional<String> getName() {
            return name;
        }
    }
}
