/*
 * Captures mono 16-bit PCM audio from the voice-recognition microphone source on its own thread,
 * hands each filled buffer to MainActivity.onAudioSamples, and reports any setup or recording
 * failure through showMicError. start() spawns the thread and stop() clears the volatile running
 * flag, then blocks until run() finishes, so calls should come as start, stop, start. run() tries
 * up to three AudioRecord configurations, falling back from 8000 Hz to 44100 Hz. It then loops
 * read, deliver, sleep until the flag drops.
 */
package com.caltaro.soundmeterhd;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder implements Runnable {
	MainActivity listener;
	int sampleRate = 8000;
	int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Volatile so that the recording loop on the worker thread sees the false written by stop() on
	 * the caller's thread.
	 */
	private volatile boolean running;
	private Thread thread;
	AudioRecord recorder;
	int totalRead = 0;

	public AudioRecorder(MainActivity audioSamplesListener) {
		super();
		this.listener = audioSamplesListener;
	}

	public void start() {
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Blocks the caller until run() returns; join is retried after each interrupt so the thread is
	 * never left running. Does nothing if start() was never called.
	 */
	public void stop() {
		if (thread != null) {
			running = false;
			boolean retry = true;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try it again and again...
				}
			}
			thread = null;
		}
	}

	@Override
	public void run() {
		// One fiftieth of the sample rate is 20 ms of mono audio, e.g. 8000 / 50 = 160 samples.
		// The same array is overwritten by each read and passed to the listener every time.
		short[] buffer = new short[sampleRate / 50];
		int minBuffer = getBufferSize(sampleRate, channelConfig, audioFormat);
		try {
			// allocate and init
			try {
				recorder = new AudioRecord(audioSource, sampleRate,
						channelConfig, audioFormat, minBuffer);
			} catch (IllegalArgumentException e) {
				channelConfig = AudioFormat.CHANNEL_IN_MONO;
				minBuffer = getBufferSize(sampleRate, channelConfig,
						audioFormat);
				try {
					recorder = new AudioRecord(audioSource, sampleRate,
							channelConfig, audioFormat, minBuffer);
				} catch (IllegalArgumentException e1) {
					// let's try other sampling rates
					sampleRate = 44100;
					// This fallback changes the sampleRate field itself, so any later run() starts
					// at 44100 Hz; the buffer grows to 44100 / 50 = 882 samples, still 20 ms.
					buffer = new short[sampleRate / 50];
					minBuffer = getBufferSize(sampleRate, channelConfig,
							audioFormat);
					try {
						recorder = new AudioRecord(audioSource, sampleRate,
								channelConfig, audioFormat, minBuffer);
					} catch (IllegalArgumentException e2) {
						// ... cancel any other configuration
					}
				}
			}
			// All three constructors threw, so control jumps to the catch block, which shows the
			// microphone error.
			if (recorder == null) {
				throw new Exception();
			}

			// start recording
			recorder.startRecording();

			// read from the recorder
			while (running) {
				totalRead += recorder.read(buffer, 0, buffer.length);
				listener.onAudioSamples(buffer);
				try {
					// A short pause between reads; an interrupt only ends the pause early, and the
					// loop condition then decides whether to stop.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// ignore but end loop if not running anymore
				}
			}

			// stop recording
			recorder.stop();
			recorder.release();
			recorder = null;
		} catch (Throwable e) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			listener.showMicError();
		}
	}

	/**
	 * Returns at least sampleRate bytes. A negative error code from getMinBufferSize is also
	 * replaced by sampleRate; e.g. at 8000 Hz a minimum of 640 becomes 8000.
	 */
	private int getBufferSize(int sampleRate, int channelConfig, int audioFormat) {
		int result = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);
		// never smaller than the sample rate
		if (result < sampleRate) {
			result = sampleRate;
		}
		return result;
	}

}
