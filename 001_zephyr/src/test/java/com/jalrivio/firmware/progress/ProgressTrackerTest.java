/*
 * Checks how ProgressTracker is expected to weigh a stage nested in another, through both the
 * values complete returns and what a registered listener hears, and which calls it must refuse.
 */
package com.jalrivio.firmware.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;

public class ProgressTrackerTest {

    @Test
    public void nestedStagesWeighOneStepOfTheirParent() {
        ProgressTracker tracker = new ProgressTracker();
        List<Double> reported = new ArrayList<>();
        tracker.addProgressListener((progress, stage) -> reported.add(progress));

        tracker.addStage(4, Optional.of("outer"));
        assertEquals(0.25, tracker.complete(1), 1e-9);
        tracker.addStage(5, Optional.of("inner"));
        // The inner stage fills the outer's second quarter, so each of its five steps adds 0.25 /
        // 5 = 0.05, giving 0.25 + 0.05 = 0.30.
        assertEquals(0.30, tracker.complete(1), 1e-9);
        // Four more inner steps finish the inner stage, which counts as the outer's second step: 2
        // / 4 = 0.50.
        assertEquals(0.50, tracker.complete(4), 1e-9);
        assertEquals(1.00, tracker.complete(2), 1e-9);

        // Rounded to hundredths because sums such as 0.25 + 0.05 are not exact in binary; the
        // listener must also hear 0.0 before the first step.
        assertEquals(List.of(0.0, 0.25, 0.30, 0.50, 1.00), reported.stream().map(p -> Math.round(p * 100) / 100.0).toList());
    }

    @Test
    public void stepsOutsideAStageAreRefused() {
        ProgressTracker tracker = new ProgressTracker();

        assertThrows(IllegalStateException.class, () -> tracker.complete(1));
        assertThrows(IllegalArgumentException.class, () -> tracker.addStage(0, Optional.empty()));
        tracker.addStage(2, Optional.empty());
        // The stage has only two steps, so completing three must fail.
        assertThrows(IllegalArgumentException.class, () -> tracker.complete(3));
    }
}
