package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;

/**
 * Cues are kept sorted by start time and all lookups scan linearly. An end time of
 * -9223372036854775807 means the cue has no end.
 */
public final class CueTimeline implements CueStore {

    /**
     * Sorted ascending by startTimeUs. A cue whose start equals an existing start is placed after
     * it.
     */
    public final ArrayList<TimedCue> cues = new ArrayList<>();

    public CueTimeline() {
    }

    @Override
    public long getNextCueTime(long positionUs) {
        if (cues.isEmpty()) {
            return Long.MIN_VALUE; // No cues at all
        }
        if (positionUs < cues.get(0).startTimeUs) {
            return cues.get(0).startTimeUs; // Position is before the first cue
        }
        for (int i = 1; i < cues.size(); i++) {
            long cueStartTimeUs = cues.get(i).startTimeUs;

            if (positionUs < cueStartTimeUs) {
                long cueEndTimeUs = cues.get(i - 1).endTimeUs;
                // The previous cue's end counts only when it lies strictly between the position
                // and the next start.
                if (cueEndTimeUs != -9223372036854775807L && cueEndTimeUs > positionUs && cueEndTimeUs < cueStartTimeUs) {
                    return cueEndTimeUs; // Position is between this cue and the previous cue
                }
                return cueStartTimeUs; // Position is before this cue
            }
        }
        long cueEndTimeUs = Iterables.getLast(cues).endTimeUs;
        if (cueEndTimeUs != -9223372036854775807L && positionUs < cueEndTimeUs) {
            return cueEndTimeUs; // Position is before the last cue's end time
        }
        return Long.MIN_VALUE; // There are no cues at any time after this position
    }

    @Override
    public boolean addCue(TimedCue cue, long streamingStartTimeUs) {
        long startTimeUs = cue.startTimeUs;
        // A cue must have a start time; only its end may be unset.
        Preconditions.checkArgument(startTimeUs != -9223372036854775807L);
        boolean shouldSeek = startTimeUs <= streamingStartTimeUs
                && (cue.endTimeUs == -9223372036854775807L || streamingStartTimeUs < cue.endTimeUs);

        int i;
        for (i = cues.size() - 1; i >= 0; i--) {
            // The new cue goes after the last cue with a start at or before its own, which keeps
            // the order. For example, starts [0, 5, 9] plus a new cue at 5 gives index 2.
            if (startTimeUs >= cues.get(i).startTimeUs) {
                cues.add(i + 1, cue);
                return shouldSeek;
            }
            // A cue that starts later than the new one but at or before streamingStartTimeUs
            // replaces it at that time, so no seek is needed.
            if (cues.get(i).startTimeUs <= streamingStartTimeUs) {
                shouldSeek = false;
            }
        }
        cues.add(0, cue);
        return shouldSeek;
    }

    @Override
    public ImmutableList getCuesAt(long positionUs) {
        // Only the latest cue starting at or before the position can apply; earlier cues are
        // superseded even if they are still open.
        int firstAfterIndex = findCueIndexAfter(positionUs);
        if (firstAfterIndex == 0) {
            return ImmutableList.of();
        }
        TimedCue lastBeforeOrAtCue = cues.get(firstAfterIndex - 1);
        long lastBeforeOrAtCueEndTimeUs = lastBeforeOrAtCue.endTimeUs;
        // If the position is outside the cue then there are no cues at the supplied position
        if (lastBeforeOrAtCueEndTimeUs != -9223372036854775807L && positionUs >= lastBeforeOrAtCueEndTimeUs) {
            return ImmutableList.of();
        }
        // The cue here is the last one with a startTime before or at the position and an endTime (if there is one) after. Return it.
        return lastBeforeOrAtCue.contents;
    }

    @Override
    public void clear() {
        cues.clear();
    }

    @Override
    public long getPreviousCueTime(long positionUs) {
        // Return unset if there are no cues at any time before or at positionUs.
        if (cues.isEmpty() || (positionUs < cues.get(0).startTimeUs)) {
            return -9223372036854775807L;
        }
        for (int i = 1; i < cues.size(); i++) {
            long cueStartTimeUs = cues.get(i).startTimeUs;
            if (positionUs == cueStartTimeUs) {
                return positionUs;
            }
            if (positionUs < cueStartTimeUs) {
                TimedCue previousCue = cues.get(i - 1);
                long previousCueEndTimeUs = previousCue.endTimeUs;
                if (previousCueEndTimeUs == -9223372036854775807L || previousCueEndTimeUs > positionUs) {
                    return previousCue.startTimeUs; // Before this start, after the previous start
                }
                return previousCueEndTimeUs; // At or after the previous cue's end time
            }
        }
        // The position is at or after the last cue's start time.
        TimedCue lastCue = Iterables.getLast(cues);
        long lastCueEndTimeUs = lastCue.endTimeUs;
        if (lastCueEndTimeUs == -9223372036854775807L || positionUs < lastCueEndTimeUs) {
            return lastCue.startTimeUs; // Before the last cue's end time.
        }
        return lastCueEndTimeUs;
    }

    @Override
    public void removeCuesBefore(long positionUs) {
        // Keeps the cue still active at positionUs and everything after it; a cue ending exactly
        // at positionUs is kept. For example, starts [0, 5, 9] at position 6, where the cue at 5
        // ends at 8, removes only the first cue.
        int firstAfterIndex = findCueIndexAfter(positionUs);
        if (firstAfterIndex == 0) {
            return;
        }
        TimedCue lastBeforeOrAtCue = cues.get(firstAfterIndex - 1);
        long lastBeforeOrAtCueEndTimeUs = lastBeforeOrAtCue.endTimeUs;
        int endOfCuesToRemove = firstAfterIndex;
        if (lastBeforeOrAtCueEndTimeUs == -9223372036854775807L || lastBeforeOrAtCueEndTimeUs >= positionUs) {
            // This cue has not ended before positionUs, so keep it.
            endOfCuesToRemove = firstAfterIndex - 1;
        }
        cues.subList(0, endOfCuesToRemove).clear();
    }

    /**
     * Returns the index of the first cue that starts after the given positionUs, or the number of
     * cues otherwise.
     */
    public int findCueIndexAfter(long positionUs) {
        for (int i = 0; i < cues.size(); i++) {
            if (positionUs < cues.get(i).startTimeUs) {
                return i;
            }
        }
        return cues.size();
    }
}
