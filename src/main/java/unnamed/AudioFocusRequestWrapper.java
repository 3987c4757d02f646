/*
 * Wraps a platform AudioFocusRequest together with the inputs used to build it. The constructor
 * builds the request once from the focus gain, listener, handler and attributes. Equality and
 * hashing use the stored inputs rather than the built request, so two wrappers made from the same
 * listener, handler and attributes compare equal.
 */
package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

import java.util.Objects;

public final class AudioFocusRequestWrapper {
    public final boolean acceptsFocusGain;
    public final AudioAttributesWrapper audioAttributes;
    public final AudioFocusRequest focusRequest;
    public final Handler handler;
    public final AudioFocusListener listener;

    public AudioFocusRequestWrapper(
            int focusGain, AudioFocusListener listener, Handler handler,
            AudioAttributesWrapper audioAttributes, boolean deviceIsAutomotive) {
        // Only AUDIOFOCUS_NONE gives false; any other gain value counts as accepting focus.
        this.acceptsFocusGain = focusGain != AudioManager.AUDIOFOCUS_NONE;
        this.handler = handler;
        this.audioAttributes = audioAttributes;
        this.listener = listener;
        // Pausing when ducked is always off, and delayed focus gain is accepted only when
        // deviceIsAutomotive is true.
        this.focusRequest =
                new AudioFocusRequest.Builder(focusGain)
                        .setAudioAttributes(audioAttributes.getAudioAttributes())
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(listener, handler)
                        .setAcceptsDelayedFocusGain(deviceIsAutomotive)
                        .build();
    }

    @Override
    public int hashCode() {
        // The trailing Boolean.FALSE is the same for every instance, so it never separates two
        // wrappers; wrappers that are equal share every other hashed value and so hash alike.
        return Objects.hash(
                acceptsFocusGain ? 1 : 0, listener, handler, audioAttributes, Boolean.FALSE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioFocusRequestWrapper)) {
            return false;
        }
        AudioFocusRequestWrapper other = (AudioFocusRequestWrapper) obj;
        // The listener is matched by identity while handler and attributes use equals;
        // deviceIsAutomotive and the built request take no part.
        return acceptsFocusGain == other.acceptsFocusGain
                && listener == other.listener
                && Objects.equals(handler, other.handler)
                && Objects.equals(audioAttributes, other.audioAttributes);
    }

}
