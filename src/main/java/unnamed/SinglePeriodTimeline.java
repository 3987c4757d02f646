package unnamed;

import android.net.Uri;

import com.google.common.base.Preconditions;

/** {@link PlaybackTimeline} consisting of a single period and window. */
public final class SinglePeriodTimeline extends PlaybackTimeline {

  public static final Object UID = new Object();

  public final long durationUs;
  public final long windowDurationUs;
  public final boolean isSeekable;
  public final androidx.media3.common.a mediaItem;
  public final LiveConfiguration liveConfiguration;

  static {
    // Builds a placeholder media item; the result is not kept.
    androidx.media3.common.a.a_2 builder = new androidx.media3.common.a.a_2();
    builder.a = Preconditions.checkNotNull("SinglePeriodTimeline");
    builder.c(Uri.EMPTY).a();
  }

  /**
   * Creates a timeline with one period and window.
   *
   * @param durationUs The duration of the period and the window, in microseconds.
   * @param isSeekable Whether the period and window are seekable.
   * @param useLiveConfiguration Whether to take the live configuration from the media item.
   * @param mediaItem The media item associated to the timeline's single period.
   */
  public SinglePeriodTimeline(
      long durationUs, boolean isSeekable, boolean useLiveConfiguration, androidx.media3.common.a mediaItem) {
    super();
    // The live configuration comes from mediaItem only when useLiveConfiguration is set, and
    // otherwise stays null.
    LiveConfiguration liveConfiguration = useLiveConfiguration ? mediaItem.c : null;
    this.durationUs = durationUs;
    // fillWindow reports this field as the window duration, so it always equals durationUs.
    this.windowDurationUs = durationUs;
    this.isSeekable = isSeekable;
    this.mediaItem = Preconditions.checkNotNull(mediaItem);
    this.liveConfiguration = liveConfiguration;
  }

  @Override
  public final int indexOfPeriod(Object uid) {
    // UID is a plain Object, so only that exact instance matches, at index 0.
    return UID.equals(uid) ? 0 : -1;
  }

  @Override
  public final PeriodInfo fillPeriod(int periodIndex, PeriodInfo period, boolean setIds) {
    // Any index other than 0 throws IndexOutOfBoundsException.
    Preconditions.checkElementIndex(periodIndex, 1);
    // With setIds false the period is filled without a uid.
    Object uid = setIds ? UID : null;
    period.set(null, uid, 0, durationUs, 0L, false);
    return period;
  }

  @Override
  public final int periodCount() {
    return 1;
  }

  @Override
  public final Object periodUid(int periodIndex) {
    Preconditions.checkElementIndex(periodIndex, 1);
    return UID;
  }

  @Override
  public final androidx.media3.common.f fillWindow(
      int windowIndex, androidx.media3.common.f window, long defaultPositionProjectionUs) {
    Preconditions.checkElementIndex(windowIndex, 1);
    window.b(
        mediaItem,
        isSeekable,
        false,
        liveConfiguration,
        0L,
        windowDurationUs);
    return window;
  }

  @Override
  public final int windowCount() {
    return 1;
  }
}
