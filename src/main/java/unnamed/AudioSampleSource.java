/*
 * Moves decoded audio through a processor chain into an encoder and hands the encoder's output
 * back as SampleBuffers. The constructor configures the chain, creates the encoder, and configures
 * the chain a second time if the encoder's sample rate differs from the chain's output rate. It
 * then passes the resulting AudioRequest to rendererCallback.a. writeSample and fillOutputBuffer
 * share inputBuffer, pendingBuffer and bytesWritten. Processed bytes are copied into one buffer,
 * which is queued with encoder.k when it is full or the chain has ended. A partly filled buffer
 * waits in pendingBuffer until the next call.
 */
package unnamed;

import android.media.metrics.LogSessionId;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class AudioSampleSource extends BaseSampleSource {
    public final AudioProcessorChain audioProcessorChain;
    public final androidx.media3.transformer.c encoder;
    public final Format inputFormat;
    public final ProcessorOutput processorOutput;
    // Reused for every write; bytes are copied into its data and it is queued with encoder.k.
    public final SampleBuffer inputBuffer;
    public final SampleFormat outputAudioFormat;
    // Reused for every read, so its data is replaced on each getOutputBuffer call.
    public final SampleBuffer outputBuffer;

    // Count of bytes queued to the encoder so far, used for buffer timestamps
    public long bytesWritten;
    // Non-null while a buffer has been partly filled but not yet queued; writeSample then resumes
    // filling it without calling encoder.f first.
    public SampleBuffer pendingBuffer;
    // Makes the ProcessorOutput computed in the constructor be returned exactly once, before any
    // later call reconfigures the chain.
    public boolean firstSampleReturned;

    public AudioSampleSource(
            Format firstSampleFormat,
            Format inputFormat,
            AudioRequest audioRequest,
            androidx.media3.transformer.h rendererSet,
            ImmutableList requestedAudioEffects,
            AudioProcessorFactory audioProcessorFactory,
            EncoderFactory encoderFactory,
            SampleSourceContext context,
            androidx.media3.transformer.r rendererCallback,
            LogSessionId logSessionId)
            throws androidx.media3.transformer.p {
        super(firstSampleFormat, context);

        // A resampler is always appended at the end of the chain so that its output sample rate
        // can be changed later.
        AudioResampler resampler = new AudioResampler(false);
        // The chain holds the requested effects in order followed by the resampler, so the
        // resampler always sees the final effect output.
        audioProcessorChain = new AudioProcessorChain(audioProcessorFactory,
                new ImmutableList.Builder<>()
                        .addAll(requestedAudioEffects)
                        .add(resampler)
                        .build());
        this.inputFormat = inputFormat;

        ProcessorOutput processorOutput = audioProcessorChain.configure(rendererSet, inputFormat);
        ProcessorConfiguration configuration = audioProcessorChain.configuration;
        final SampleFormat processorSampleFormat = configuration.outputFormat;
        SampleFormat encoderSampleFormat = processorSampleFormat;

        // An UNSET output format from the chain throws IllegalStateException before any encoder is
        // created.
        Preconditions.checkState(!processorSampleFormat.equals(SampleFormat.UNSET));
        FormatBuilder encoderInputBuilder = new FormatBuilder();
        // The requested MIME type wins; without one, the first sample's MIME type must be non-null
        // or checkNotNull throws.
        encoderInputBuilder.sampleMimeType =
                MimeTypes.normalize(audioRequest.mimeType != null
                        ? audioRequest.mimeType :
                        Preconditions.checkNotNull(firstSampleFormat.sampleMimeType));
        encoderInputBuilder.sampleRate = processorSampleFormat.sampleRate;
        encoderInputBuilder.channelCount = processorSampleFormat.channelCount;
        encoderInputBuilder.pcmEncoding = processorSampleFormat.pcmEncoding;
        Format encoderInputFormat = new Format(encoderInputBuilder);

        FormatBuilder mediaCodecInputBuilder = encoderInputFormat.toBuilder();
        // The MIME type given to the encoder is chosen by getSampleMimeType from the mapper's
        // entry for track type 1.
        mediaCodecInputBuilder.sampleMimeType =
                MimeTypes.normalize(
                        getSampleMimeType(
                                encoderInputFormat,
                                ((TrackTypeMapping) context.config.mapper).forTrackType(1)));

        encoder = encoderFactory.createEncoder(new Format(mediaCodecInputBuilder), logSessionId);

        int encoderSampleRate = new SampleFormat(encoder.h()).sampleRate;
        if (encoderSampleRate != processorSampleFormat.sampleRate) {
            // The encoder sample rate differs from the chain's output sample rate, so the
            // resampler at the end of the chain is set to the encoder's rate and the chain is
            // configured again.
            audioProcessorChain.release();
            // Only -1 or a positive rate passes; zero or another negative value throws after the
            // chain has already been released.
            Preconditions.checkArgument(encoderSampleRate == -1 || encoderSampleRate > 0);
            resampler.outputSampleRate = encoderSampleRate;
            processorOutput = audioProcessorChain.configure(rendererSet, inputFormat);
            // outputFormat is read again from the configuration object captured before the
            // release, after the second configure.
            encoderSampleFormat = configuration.outputFormat;
        }
        this.processorOutput = processorOutput;
        this.outputAudioFormat = encoderSampleFormat;
        inputBuffer = new SampleBuffer(0);
        outputBuffer = new SampleBuffer(0);

        AudioRequest outputRequest = audioRequest;
        Format configuredFormat = encoder.n();
        // When encoder.n() reports a different MIME type, the request passed on carries that type
        // instead, and it must be null or an audio type.
        if (!Objects.equals(
                encoderInputFormat.sampleMimeType, configuredFormat.sampleMimeType)) {
            AudioRequestBuilder requestBuilder = audioRequest.toBuilder();
            String mimeType = MimeTypes.normalize(configuredFormat.sampleMimeType);
            Preconditions.checkArgument(
                    mimeType == null || MimeTypes.isAudio(mimeType), "Not an audio MIME type: %s", mimeType);
            requestBuilder.mimeType = mimeType;
            outputRequest = requestBuilder.build();
        }
        rendererCallback.a(outputRequest);
    }

    @Override
    public final SampleResult readSample(androidx.media3.transformer.h rendererSet, Format firstSampleFormat, int index)
            throws androidx.media3.transformer.p {
        // The first call also checks that the format matches the one the chain was configured
        // with; later calls configure the chain again with the given format.
        if (!firstSampleReturned) {
            firstSampleReturned = true;
            Preconditions.checkState(firstSampleFormat.equals(inputFormat));
            return processorOutput;
        }
        return audioProcessorChain.configure(rendererSet, firstSampleFormat);
    }

    @Override
    public final SampleBuffer getOutputBuffer() throws androidx.media3.transformer.p {
        ByteBuffer byteOutputBuffer = encoder.d();
        outputBuffer.data = byteOutputBuffer;
        // A null ByteBuffer from encoder.d still overwrites outputBuffer.data before null is
        // returned.
        if (byteOutputBuffer == null) {
            return null;
        }
        outputBuffer.timeUs =
                Preconditions.checkNotNull(encoder.g()).presentationTimeUs;
        // Every returned output buffer carries flag 1.
        outputBuffer.flags = 1;
        return outputBuffer;
    }

    @Override
    public final Format getOutputFormat() throws androidx.media3.transformer.p {
        return encoder.i();
    }

    @Override
    public final boolean isEnded() {
        return encoder.c();
    }

    @Override
    public final boolean writeSample() throws androidx.media3.transformer.p {
        SampleBuffer inputBuffer = this.inputBuffer;
        androidx.media3.transformer.c encoder = this.encoder;
        // With no pending buffer, work goes on only when encoder.f(inputBuffer) returns true; a
        // pending buffer is resumed without that call.
        if ((pendingBuffer == null) && !encoder.f(inputBuffer)) {
            return false;
        }

        if (audioProcessorChain.isEnded()) {
            // Processed bytes still waiting in the partial buffer are queued before end of stream
            // is signalled, which then goes out in a freshly dequeued buffer.
            if (pendingBuffer != null) {
                fillOutputBuffer();
                if (!encoder.f(inputBuffer)) {
                    return false;
                }
            }

            TransformerHooks.onInputEnded();
            // End of stream is queued only with no pending bytes and nothing yet written into the
            // input buffer's data.
            Preconditions.checkState(
                    pendingBuffer == null
                            && Preconditions.checkNotNull(inputBuffer.data).position() == 0);
            // bytesWritten is divided by bytesPerFrame to get frames and then
            // converted to microseconds. For example, 192000 bytes at 4 bytes per frame and 48000
            // Hz gives 1000000 µs. Partial frames are truncated.
            inputBuffer.timeUs =
                    bytesWritten / outputAudioFormat.bytesPerFrame * 1000000L / outputAudioFormat.sampleRate;
            // End-of-stream flag
            inputBuffer.addFlag(4);
            inputBuffer.flip();

            encoder.k(inputBuffer);
            // Returns false even though an end-of-stream buffer was queued.
            return false;
        }

        return fillOutputBuffer();
    }

    @Override
    public final void releaseResources() {
        audioProcessorChain.release();
        encoder.a();
    }

    @Override
    public final void signalEndOfStream() throws androidx.media3.transformer.p {
        encoder.l();
    }

    // Copies processed bytes into the pending buffer, or into inputBuffer if there is none, until
    // the encoder buffer is full, the chain ends or its output is drained. It queues the buffer
    // and returns true when full or ended; otherwise it keeps the buffer as pending and returns
    // false.
    public final boolean fillOutputBuffer() throws androidx.media3.transformer.p {
        ByteBuffer processorOutputBuffer;
        ByteBuffer encoderInputBuffer;
        SampleBuffer buffer = pendingBuffer != null ? pendingBuffer : inputBuffer;
        encoderInputBuffer = Preconditions.checkNotNull(buffer.data);
        AudioProcessorChain audioProcessorChain = this.audioProcessorChain;
        while (!audioProcessorChain.isEnded()
                && audioProcessorChain.getOutput().hasRemaining()
                && encoderInputBuffer.remaining() > 0) {
            processorOutputBuffer = audioProcessorChain.getOutput();
            // The limit of the processor output is narrowed so that put copies at most
            // bytesToWrite, then restored so the rest stays readable. For example, with 1000 bytes
            // available and 600 free, 600 are copied and 400 remain for the next pass.
            int bytesToWrite = Math.min(processorOutputBuffer.remaining(), encoderInputBuffer.remaining());
            int originalLimit = processorOutputBuffer.limit();
            ((Buffer) processorOutputBuffer).limit(processorOutputBuffer.position() + bytesToWrite);
            encoderInputBuffer.put(processorOutputBuffer);
            ((Buffer) processorOutputBuffer).limit(originalLimit);
        }

        if (encoderInputBuffer.remaining() == 0 || audioProcessorChain.isEnded()) {
            // The timestamp uses bytesWritten before this buffer is added, so it marks the
            // buffer's first frame. For example, after one 4096-byte buffer at 4 bytes per frame
            // and 48000 Hz, the next buffer starts at 1024 frames, which is 21333 µs.
            buffer.timeUs =
                    bytesWritten / outputAudioFormat.bytesPerFrame * 1000000L / outputAudioFormat.sampleRate;
            // Before the flip, position equals the number of bytes copied into this buffer.
            bytesWritten += encoderInputBuffer.position();

            buffer.flags = 0;
            buffer.flip();
            encoder.k(buffer);
            pendingBuffer = null;
            return true;
        } else {
            // The partly filled buffer is not queued; the next writeSample continues filling it.
            pendingBuffer = buffer;
            return false;
        }
    }
}
