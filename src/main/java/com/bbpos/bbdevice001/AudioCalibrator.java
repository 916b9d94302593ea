/*
 * Picks the audio signalling settings used to talk to an attached device: sample rate, gain,
 * repeat count, frame and gap size, tone frequency, dual tone, encoding mode and flag, and
 * variant. The static initializer seeds them from per-model tables keyed on Build.MODEL and
 * Build.MANUFACTURER, and runCalibration searches for a combination the device answers. For each
 * candidate, runCalibration drives signalGenerator and audioRecorder, then calls confirmResponse,
 * which blocks in waitForResponse until signalResponse or cancel releases it from another thread;
 * progress and outcomes go to callback. A successful search stores the result in the saved* fields
 * and hands callback an encrypted comma-separated token, which restoreSettings later decrypts and
 * parses back into the same fields, while loadSettings switches the live fields between model
 * defaults and saved values. All state is static, so every caller shares the live fields, the
 * response flags and waitLock.
 */
package com.bbpos.bbdevice001;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Each setting is held twice: a live field that the search rewrites and that applySettings,
 * restoreSettings and loadSettings assign, and a saved* copy of the last calibrated or restored
 * result, which loadSettings(false) can bring back without a new search.
 */
class AudioCalibrator
{
	/**
	 * isLegacyDevice starts from isKnownLegacy, which returns false for every model, so it only
	 * becomes true when restoreSettings reads a 1 from a token; savedIsLegacy is its stored copy.
	 */
	protected static boolean savedIsLegacy, isLegacyDevice;
	/**
	 * Model lookup yields 11025 or 3000, and the search tries 3000 and then 11025. Being a double,
	 * the value is written into the token with a decimal part, e.g. 3000 becomes "3000.0", which
	 * restoreSettings reads back with Double.parseDouble.
	 */
	protected static double savedSampleRate, sampleRate;
	/**
	 * gainLevel is 0 or 1 from gainFor, and the search tries both at 11025 Hz. thresholdLevel is
	 * assigned only in the static initializer, from thresholdFor, which returns 0; the remaining
	 * live ints are reset from the model tables, the search, applySettings or a token.
	 */
	protected static int savedGainLevel, savedRepeatCount, savedFrameSize, savedGapSize, savedToneFrequency, savedEncodingFlag, savedVariant, gainLevel, thresholdLevel;
	/**
	 * invertSignal comes from isSpecialDevice at load or on reset; the search sets it false, the
	 * token does not carry it, and restoreSettings therefore sets it false. dualTone changes
	 * profileCode, so updateProfileCode must follow any change to it.
	 */
	protected static boolean savedInvertSignal, savedDualTone, dualTone, invertSignal;
	/**
	 * In this class encodingMode takes NORMAL, DiffNew2K or DiffNew4K; the token stores it by its
	 * string form and restoreSettings maps those three names back.
	 */
	protected static ToneGenerator.EncodingMode savedEncodingMode, encodingMode;
	/**
	 * The search moves repeatCount through 0, 2 and 4 while the model tables give values from 0 to
	 * 8. variant is 1 or 6, toneFrequency 2000, 4000 or 7350, and encodingFlag 0, 32, 34 or 46
	 * from the tables, with the search adding only 0 and 34.
	 */
	protected static int repeatCount, frameSize, gapSize, toneFrequency, encodingFlag, variant;

	/**
	 * When true, every ...For lookup skips its model lists and returns its starting value: 11025
	 * Hz, gain 0, repeat count 2, frame 16, gap 1, tone 7350, single tone, NORMAL, flag 0, variant
	 * 1. These four flags are declared above the static block on purpose: Java runs static
	 * initializers in textual order, the block's lookups read them, and declared later they would
	 * still hold false when read, changing allowFallback's effect.
	 */
	private static boolean disableDeviceChecks = false;
	/**
	 * Read only by repeatCountFor: while true, a model no list matches gets repeat count 2; when
	 * false it gets 0.
	 */
	private static boolean allowFallback = true;
	/**
	 * When true, sampleRateFor returns 3000 and toneFrequencyFor returns 2000 for models that none
	 * of their lists match.
	 */
	private static boolean overrideEnabled = false;
	/**
	 * Read only by gapSizeFor. While false, every model outside the 100, 75 and 50 lists gets gap
	 * 25, so gapSizeFor's starting value of 1 is returned only when this flag is true.
	 */
	private static boolean skipMidRate = false;

	/**
	 * Evaluated once at class load from the whole manufacturer string, ignoring case. These
	 * handsets get three extra packet checks per variant in the tone search, which is why
	 * runCalibration multiplies its tone step count by 4 for them.
	 */
	private static boolean isSonyDevice = Build.MANUFACTURER.equalsIgnoreCase("SONY");
	/**
	 * Only these handsets try dualTone true in the tone search, doubling both the attempts and the
	 * tone step count. Each manufacturer literal must equal Build.MANUFACTURER as a whole,
	 * ignoring case.
	 */
	private static boolean isMotorolaFamily = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");

	/**
	 * runCalibration reports progress through callback before anything else, and restoreSettings
	 * and loadSettings query its connection type, so it must be assigned before any of those run.
	 */
	protected static ResultCallback callback;
	/**
	 * waitForResponse returns false at once unless deviceDetector reports a device, so with
	 * nothing detected every confirmResponse fails after a single check and no thread blocks.
	 */
	protected static DeviceDetector deviceDetector;
	/**
	 * Used only by the pre-checks at the start of runCalibration, which call prepare and play on
	 * it.
	 */
	protected static SignalGenerator signalGenerator;
	/**
	 * initEncoder, stop and start are called by prepareStream and playTone; startRecording and
	 * takeSamples give the tone search its samples; its enabled field is cleared before each wait
	 * and read afterwards.
	 */
	protected static AudioRecorder audioRecorder;

	/**
	 * Monitor for the responsePending hand-off: signalResponse sets the flag and notifies under
	 * it, and waitForResponse waits on it in a loop.
	 */
	private static final Object waitLock = new Object();
	/**
	 * Tone-search order: single tone first, then dual tone, which the search tries only on
	 * isMotorolaFamily handsets. Its length (2) also doubles the tone step count for those
	 * handsets.
	 */
	private static final boolean[] stereoOptions = new boolean[] { false, true };
	/**
	 * Variants tried for each tone option, 6 before 1. Its length of 2 is one factor of every tone
	 * step count.
	 */
	private static final int[] variantOptions = new int[] { 6, 1 };
	/**
	 * Frame sizes for stage 1: frameSizes[0] (16) is paired with each gap, then each size is
	 * paired with gap 1, then sizes and gaps are paired by index.
	 */
	private static final int[] frameSizes = new int[] { 16, 25, 50 };
	/**
	 * Gap sizes for stage 1, tried in this order. The first pass pairs each of them with frame 16.
	 */
	private static final int[] gapSizes = new int[] { 1, 25, 50 };
	/**
	 * Gain levels tried at 11025 Hz for each repeat count 0, 2 and 4, giving at most 3 × 2 = 6
	 * attempts.
	 */
	private static final int[] gainOptions = new int[] { 0, 1 };

	protected static final byte[] tagBytes = new byte[] { (byte) 0xE3, (byte) 0x96, (byte) 0x3F, (byte) 0x91, (byte) 0xFF, (byte) 0xC2, (byte) 0xBB, (byte) 0x81 };
	/**
	 * Filled in the static block so that entry i holds i + 1. Values above 127 wrap to negative
	 * when cast to byte, e.g. index 127 holds (byte) 128, which is -128.
	 */
	protected static final byte[] sequenceBytes = new byte[254];
	/**
	 * One byte derived from toneFrequency and dualTone; it must be recomputed with
	 * updateProfileCode whenever either field changes.
	 */
	protected static byte profileCode;
	/**
	 * running is true from the start of runCalibration's search until each of its returns clears
	 * it. cancelled is set by cancel and polled between steps. hasSavedSettings marks that the
	 * saved* fields hold a calibrated or restored result.
	 */
	protected static boolean running = false, cancelled, hasSavedSettings = false;
	/**
	 * Encrypted token of the stored settings, or empty when none are stored; loadSettings on a
	 * reset and a successful pre-check in runCalibration both empty it.
	 */
	protected static String resultToken = "";
	/**
	 * Carries the verdict from signalResponse to waitForResponse. It is written before the lock is
	 * taken and read after the waiter wakes, and each waitForResponse resets it to false first.
	 */
	protected static boolean responseReceived;
	/**
	 * Set by signalResponse under waitLock and cleared at the start of every waitForResponse, so a
	 * signal sent before a wait begins is discarded.
	 */
	private static boolean responsePending;
	/**
	 * Raised by waitForResponse when audioRecorder.enabled is found true after a wait. The tone
	 * search tests it only at the top of each repeat-count round, so the current round finishes
	 * first.
	 */
	private static boolean abortRequested = false;

	/**
	 * Runs once when the class loads: fills sequenceBytes, seeds each live setting from the model
	 * tables for this handset, then derives profileCode.
	 */
	static
	{
		for (int i = 0; i < sequenceBytes.length; i++)
		{
			sequenceBytes[i] = (byte) (i + 1);
		}

		// Each lookup gets Build.MODEL and Build.MANUFACTURER and otherwise reads only constants
		// and the flags above, so the order of these assignments does not affect their results.
		isLegacyDevice = isKnownLegacy(Build.MODEL, Build.MANUFACTURER);
		sampleRate = sampleRateFor(Build.MODEL, Build.MANUFACTURER);
		gainLevel = gainFor(Build.MODEL, Build.MANUFACTURER);
		thresholdLevel = thresholdFor(Build.MODEL, Build.MANUFACTURER);
		repeatCount = repeatCountFor(Build.MODEL, Build.MANUFACTURER);
		invertSignal = isSpecialDevice(Build.MODEL, Build.MANUFACTURER);
		frameSize = frameSizeFor(Build.MODEL, Build.MANUFACTURER);
		gapSize = gapSizeFor(Build.MODEL, Build.MANUFACTURER);
		toneFrequency = toneFrequencyFor(Build.MODEL, Build.MANUFACTURER);
		dualTone = isDualToneDevice(Build.MODEL, Build.MANUFACTURER);
		encodingMode = encodingModeFor(Build.MODEL, Build.MANUFACTURER);
		encodingFlag = encodingFlagFor(Build.MODEL, Build.MANUFACTURER);
		variant = variantFor(Build.MODEL, Build.MANUFACTURER);

		// Same mapping as updateProfileCode, written out inline, and it must stay in step with
		// that method and with the copy in loadSettings. Example: a single-tone model at 2000 Hz
		// gets 0x02, and a dual-tone model at 7350 Hz gets 0x11.
		if (dualTone)
		{
			if (toneFrequency == 2000)
			{
				profileCode = (byte) 0x03;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = (byte) 0x01;
			}
			else
			{
				profileCode = (byte) 0x11;
			}
		}
		else
		{
			if (toneFrequency == 2000)
			{
				profileCode = (byte) 0x02;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = (byte) 0x00;
			}
			else
			{
				profileCode = (byte) 0x10;
			}
		}
	}

	/**
	 * Returns false for every model and manufacturer, so the legacy flag starts false on each load
	 * or reset.
	 */
	private static boolean isKnownLegacy(String model, String manufacturer)
	{
		return false;
	}

	/**
	 * Requires the manufacturer literal, then a model that contains any listed code. Three exact
	 * names that contain a listed code are then rejected, while longer names built on the same
	 * codes still pass.
	 */
	private static boolean isGalaxyS3(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9300") || model.contains("GT-I9305") || model.contains("SHV-E210") || model.contains("SGH-T999") || model.contains("SGH-I747")
				|| model.contains("SCH-R530") || model.contains("SCH-I535") || model.contains("SPH-L710") || model.contains("GT-I9308") || model.contains("SCH-I939") || model.contains("SGH-N064")
				|| model.contains("SC-06D") || model.contains("SGH-N035") || model.contains("SC-03E") || model.contains("SCH-J021") || model.contains("SCL21"))
				&& !model.equalsIgnoreCase("GT-I9308") && !model.equalsIgnoreCase("GT-I9300") && !model.equalsIgnoreCase("GT-I9300I");
	}

	/**
	 * The manufacturer must equal the literal, ignoring case; the model only needs to contain one
	 * listed code, so names carrying an extra suffix also match.
	 */
	private static boolean isGalaxyS4(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505") || model.contains("GT-I9506") || model.contains("SHV-E300")
				|| model.contains("SHV-E330") || model.contains("SGH-I337") || model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720")
				|| model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959") || model.contains("SGH-N045") || model.contains("SC-04E"));
	}

	/**
	 * Substring test: any model containing the listed code matches, whatever follows it.
	 */
	private static boolean isGalaxyS5(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-G900");
	}

	/**
	 * Substring test on three codes under one manufacturer literal; the result feeds gainFor,
	 * repeatCountFor and toneFrequencyFor.
	 */
	private static boolean isGalaxyTabP7500(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P7500") || model.contains("GT-P7510") || model.contains("SCH-I905"));
	}

	/**
	 * Substring test on four codes; used only by toneFrequencyFor.
	 */
	private static boolean isGalaxyTabP3100(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705"));
	}

	/**
	 * Substring test on four codes; used by gainFor and variantFor.
	 */
	private static boolean isGalaxyTabP5100(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P5100") || model.contains("GT-P5110") || model.contains("GT-P5113") || model.contains("SCH-I915"));
	}

	/**
	 * Substring test over thirteen codes under the same manufacturer literal; used only by
	 * gainFor.
	 */
	private static boolean isGalaxyNote2(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-N7100") || model.contains("GT-N7102") || model.contains("GT-N7105") || model.contains("GT-N7108") || model.contains("SCH-I605")
				|| model.contains("SCH-R950") || model.contains("SGH-I317") || model.contains("SGH-T889") || model.contains("SPH-L900") || model.contains("SCH-N719") || model.contains("SGH-N025")
				|| model.contains("SC-02E") || model.contains("SHV-E250"));
	}

	/**
	 * Matches any model under the manufacturer that contains the short listed code, so every
	 * longer name containing it, with any prefix or suffix, matches too.
	 */
	private static boolean isGalaxyNote3(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("N900");
	}

	/**
	 * Substring test on a single code; feeds repeatCountFor (0), gapSizeFor (25), toneFrequencyFor
	 * (4000), sampleRateFor (3000) and variantFor (6).
	 */
	private static boolean isGalaxyNote4(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-N910");
	}

	/**
	 * Substring test on a single code; it places the model in the 3000 Hz, repeat 6, frame 50,
	 * 4000 Hz and variant 6 branches of the other lookups.
	 */
	private static boolean isGalaxyS6Edge(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-G928");
	}

	/**
	 * Substring tests, so names that merely contain one of the codes also match; the manufacturer
	 * literal must match ignoring case.
	 */
	private static boolean isXperiaZ1(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Sony") && (model.contains("C6902") || model.contains("L39") || model.contains("C6906") || model.contains("C6903") || model.contains("C6943") || model
				.contains("SO-01F"));
	}

	/**
	 * Substring tests on five codes; used only by toneFrequencyFor (2000) and variantFor (6).
	 */
	private static boolean isXperiaZ2(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Sony")
				&& (model.contains("L50T") || model.contains("D6502") || model.contains("D6503") || model.contains("D6543") || model.contains("SO-03F"));
	}

	/**
	 * Unlike the two checks above, this needs the whole model string to equal a listed code,
	 * ignoring case, so a suffixed name does not match.
	 */
	private static boolean isXperiaZUltra(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("Sony")
				&& (model.equalsIgnoreCase("C6802") || model.equalsIgnoreCase("XL39h") || model.equalsIgnoreCase("C6806") || model.equalsIgnoreCase("C6833") || model.equalsIgnoreCase("C6843"));
	}

	/**
	 * Exact, case-insensitive match on four model codes under one manufacturer literal; it feeds
	 * repeatCountFor (0), frameSizeFor (25) and variantFor (6).
	 */
	private static boolean isMotoX(String model, String manufacturer)
	{
		return manufacturer.equalsIgnoreCase("motorola")
				&& (model.equalsIgnoreCase("XT1063") || model.equalsIgnoreCase("XT1064") || model.equalsIgnoreCase("XT1068") || model.equalsIgnoreCase("XT1069"));
	}

	/**
	 * Runs the whole calibration on the caller's thread, blocking in confirmResponse for every
	 * candidate. Stages: four pre-checks, a tone search over repeat count, dual tone, variant and
	 * encoding, a frame and gap search, a sample-rate and gain search, then a tone-frequency step.
	 * Each failure or cancel reapplies the snapshot taken at entry and reports a status; a device
	 * that answers the pre-checks gives onResult(true, null), and a finished search stores saved*
	 * and sends onResult(false, token).
	 */
	protected static void runCalibration()
	{
		// Math.ceil(2.5) is 3, one per repeat-count round, so the default tone step count is 3 × 2
		// variants = 6.
		double progress;
		// each repeat-count search runs three rounds (repeat counts 0, 2 and 4)
		int toneSteps = (int) Math.ceil(2.5) * variantOptions.length;
		// Three stage-1 passes of three attempts each: 3 × 3 = 9.
		int frameSteps = frameSizes.length * 3;
		// isSonyDevice handsets multiply by 4 (one recording plus three packet checks per
		// variant), giving 3 × 2 × 4 = 24; isMotorolaFamily handsets multiply by 2 for both tone
		// options, giving 3 × 2 × 2 = 12.
		if (isSonyDevice && isMotorolaFamily)
		{
			toneSteps = (int) Math.ceil(2.5) * variantOptions.length * 4 * stereoOptions.length;
		}
		else if (isSonyDevice)
		{
			toneSteps = (int) Math.ceil(2.5) * variantOptions.length * 4;
		}
		else if (isMotorolaFamily)
		{
			toneSteps = (int) Math.ceil(2.5) * variantOptions.length * stereoOptions.length;
		}
		// Three repeat counts times two gain levels: 3 × 2 = 6.
		int gainSteps = (int) Math.ceil(2.5) * gainOptions.length;
		// Four pre-check steps plus two final frequency steps. For a handset in neither
		// manufacturer group this gives 4 + 6 + 9 + 6 + 2 = 27, so each step adds about 3.7
		// percent; isSonyDevice handsets get 45 and isMotorolaFamily handsets 33.
		int totalSteps = 4 + toneSteps + frameSteps + gainSteps + 2;

		progress = 100.0 * 0 / totalSteps;
		callback.onProgress(progress);

		// Reset before any waiting, so a cancel or abort left over from an earlier run does not
		// end this one immediately.
		cancelled = false;
		running = true;
		abortRequested = false;

		// Snapshot of the live settings at entry, passed to applySettings on every failure and
		// cancel path. Several of these locals share names with static saved* fields and shadow
		// them for the rest of the method, which is why the final store writes through the class
		// name.
		boolean savedLegacy = isLegacyDevice;
		double savedSampleRate = sampleRate;
		int savedGain = gainLevel;
		int savedRepeat = repeatCount;
		boolean savedInvert = invertSignal;
		int savedFrameSize = frameSize;
		int savedGapSize = gapSize;
		int savedToneFrequency = toneFrequency;
		boolean savedDualTone = dualTone;
		ToneGenerator.EncodingMode savedEncodingMode = encodingMode;
		int savedEncodingFlag = encodingFlag;
		int savedVariant = variant;

		// With a stored result present, the pre-checks run on fresh model defaults instead, and
		// the stream is restarted with them; the snapshot above still holds the stored values for
		// a rollback.
		if (hasSavedSettings)
		{
			isLegacyDevice = isKnownLegacy(Build.MODEL, Build.MANUFACTURER);
			sampleRate = sampleRateFor(Build.MODEL, Build.MANUFACTURER);
			gainLevel = gainFor(Build.MODEL, Build.MANUFACTURER);
			repeatCount = repeatCountFor(Build.MODEL, Build.MANUFACTURER);
			invertSignal = isSpecialDevice(Build.MODEL, Build.MANUFACTURER);
			frameSize = frameSizeFor(Build.MODEL, Build.MANUFACTURER);
			gapSize = gapSizeFor(Build.MODEL, Build.MANUFACTURER);
			toneFrequency = toneFrequencyFor(Build.MODEL, Build.MANUFACTURER);
			dualTone = isDualToneDevice(Build.MODEL, Build.MANUFACTURER);
			encodingMode = encodingModeFor(Build.MODEL, Build.MANUFACTURER);
			encodingFlag = encodingFlagFor(Build.MODEL, Build.MANUFACTURER);
			variant = variantFor(Build.MODEL, Build.MANUFACTURER);

			updateProfileCode();
			prepareStream();
			playTone();
		}

		// Cancel checks follow every blocking step. Each one clears running, reapplies the
		// snapshot, which restarts the stream, and reports INTERRUPTED.
		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// Pre-check 1: five answers in a row with the current settings mean no calibration is
		// needed. The stored token and flag are dropped and onResult(true, null) is sent, with the
		// live settings left as they are.
		signalGenerator.prepare();
		if (confirmResponse())
		{
			running = false;
			resultToken = "";
			hasSavedSettings = false;
			callback.onResult(true, (String) null);
			return;
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// One of the four pre-check steps done: 1/27 of the way for the default handset.
		progress = 100.0 * 1 / totalSteps;
		callback.onProgress(progress);

		// Pre-check 2 follows a play on the signal generator; pre-check 3 below waits again
		// without replaying, and pre-check 4 plays once more.
		signalGenerator.play();
		if (confirmResponse())
		{
			running = false;
			resultToken = "";
			hasSavedSettings = false;
			callback.onResult(true, (String) null);
			return;
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		progress = 100.0 * 2 / totalSteps;
		callback.onProgress(progress);

		// Pre-check 3 repeats the wait with nothing new sent, giving the device another chance to
		// answer.
		if (confirmResponse())
		{
			running = false;
			resultToken = "";
			hasSavedSettings = false;
			callback.onResult(true, (String) null);
			return;
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		progress = 100.0 * 3 / totalSteps;
		callback.onProgress(progress);

		// Pre-check 4 plays again before the last check of the current settings.
		signalGenerator.play();
		if (confirmResponse())
		{
			running = false;
			resultToken = "";
			hasSavedSettings = false;
			callback.onResult(true, (String) null);
			return;
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// Prepared again before the search. currentStep starts at 4, the number of pre-check
		// steps.
		signalGenerator.prepare();
		int currentStep = 4;

		progress = 100.0 * currentStep / totalSteps;
		callback.onProgress(progress);

		// Search starting point: 3000 Hz, gain 0, repeat count 0, no inversion, frame 50, gap 50,
		// 2000 Hz single tone, NORMAL encoding, flag 0, variant 1.
		isLegacyDevice = false;
		sampleRate = 3000;

		gainLevel = 0;
		repeatCount = 0;

		invertSignal = false;
		frameSize = 50;
		gapSize = 50;
		toneFrequency = 2000;
		dualTone = false;
		encodingMode = ToneGenerator.EncodingMode.NORMAL;
		encodingFlag = 0;
		variant = 1;

		// applySettings pushes the starting point to the recorder and restarts the stream, so the
		// first attempt already runs with it.
		applySettings(isLegacyDevice, sampleRate, gainLevel, repeatCount, invertSignal, frameSize, gapSize, toneFrequency, dualTone, encodingMode, encodingFlag, variant);

		/*
		 * 0: search for a working combination of repeat count, dual tone, variant and encoding
		 */
		boolean verified = false;
		// Rounds over repeatCount 0, 2 and 4. The label lets a success leave all three loops at
		// once, so repeatCount, dualTone, variant, encodingMode and encodingFlag keep the values
		// that worked; abortRequested is tested only at the top of each round.
		toneSearch: while (repeatCount < 5 && !abortRequested)
		{
			for (boolean dual : stereoOptions)
			{
				// Dual tone is skipped except on isMotorolaFamily handsets. profileCode is
				// recomputed because it depends on dualTone.
				if (!dual || isMotorolaFamily)
				{
					dualTone = dual;
					updateProfileCode();

					for (int var : variantOptions)
					{
						// Each variant gets a recorder restart via playTone before its attempt,
						// and a cancel during that restart is caught right after.
						variant = var;
						playTone();

						if (cancelled)
						{
							running = false;
							applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode,
									savedEncodingFlag, savedVariant);
							callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
							return;
						}

						// The first attempt per variant uses NORMAL encoding with flag 0. The
						// encoder is reinitialised and recording started, so the samples cover the
						// whole wait.
						encodingMode = ToneGenerator.EncodingMode.NORMAL;
						encodingFlag = 0;
						prepareStream();
						audioRecorder.startRecording();

						// On success, the recorded samples are still drained with takeSamples
						// before leaving, so no stale recording is kept.
						if (confirmResponse())
						{
							verified = true;
							audioRecorder.takeSamples();
							break toneSearch;
						}
						// samples recorded while waiting for the response
						short[] samples = audioRecorder.takeSamples();

						// One step per plain attempt. The isSonyDevice branch below adds three
						// more, matching the ×4 factor in toneSteps.
						currentStep++;
						progress = 100.0 * currentStep / totalSteps;
						callback.onProgress(progress);

						// For isSonyDevice handsets only, the samples from the failed attempt are
						// decoded offline under three other settings: NORMAL with flag 34,
						// DiffNew2K with flag 0, and DiffNew2K with flag 34. Only a setting whose
						// packets all pass verifyPackets is then tried live with confirmResponse.
						if (isSonyDevice)
						{
							// The decoder is built with SILENCE type, the current toneFrequency, a
							// fixed 44100 and the mode and flag under test; the remaining argument
							// is passed as null.
							ToneGenerator toneGenerator = new ToneGenerator(ToneGenerator.ToneType.SILENCE, toneFrequency, 44100, ToneGenerator.EncodingMode.NORMAL, null, 34);
							if (verifyPackets(toneGenerator, samples))
							{
								encodingMode = ToneGenerator.EncodingMode.NORMAL;
								encodingFlag = 34;
								// A setting that decoded cleanly is applied by setting the fields
								// and reinitialising the encoder, then confirmed live with five
								// answers.
								prepareStream();

								if (confirmResponse())
								{
									verified = true;
									break toneSearch;
								}
							}

							currentStep++;
							progress = 100.0 * currentStep / totalSteps;
							callback.onProgress(progress);

							toneGenerator = new ToneGenerator(ToneGenerator.ToneType.SILENCE, toneFrequency, 44100, ToneGenerator.EncodingMode.DiffNew2K, null, 0);
							// Second offline check: DiffNew2K with flag 0, run against the same
							// samples.
							if (verifyPackets(toneGenerator, samples))
							{
								encodingMode = ToneGenerator.EncodingMode.DiffNew2K;
								encodingFlag = 0;
								prepareStream();

								if (confirmResponse())
								{
									verified = true;
									break toneSearch;
								}
							}

							currentStep++;
							progress = 100.0 * currentStep / totalSteps;
							callback.onProgress(progress);

							// Third offline check: DiffNew2K with flag 34, run against the same
							// samples.
							toneGenerator = new ToneGenerator(ToneGenerator.ToneType.SILENCE, toneFrequency, 44100, ToneGenerator.EncodingMode.DiffNew2K, null, 34);
							if (verifyPackets(toneGenerator, samples))
							{
								encodingMode = ToneGenerator.EncodingMode.DiffNew2K;
								encodingFlag = 34;
								prepareStream();

								if (confirmResponse())
								{
									verified = true;
									break toneSearch;
								}
							}

							currentStep++;
							progress = 100.0 * currentStep / totalSteps;
							callback.onProgress(progress);

							// Cancel is rechecked only after all three offline checks. Once
							// cancelled is set, each further waitForResponse returns false without
							// blocking, because its wait loop also tests cancelled.
							if (cancelled)
							{
								running = false;
								applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode,
										savedEncodingFlag, savedVariant);
								callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
								return;
							}
						}
					}
				}
			}

			// Reached only when no combination in the round worked. After the round with repeat
			// count 4 it becomes 6 and the loop ends.
			repeatCount += 2;
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// A fixed one-second pause follows the tone search; an interrupt only prints a trace and
		// the method carries on.
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Covers both running out of rounds and an abortRequested stop: the snapshot is reapplied
		// and PHONE_NOT_SUPPORTED reported.
		if (!verified)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.PHONE_NOT_SUPPORTED);
			return;
		}

		/*
		 * 1: try several variations of frame/gap sizes
		 */
		currentStep = 4 + toneSteps;
		// Stage 1 begins at step 4 + toneSteps (10 of 27 by default), however many steps the
		// search actually used.
		progress = 100.0 * currentStep / totalSteps;
		callback.onProgress(progress);

		// First pass: frame 16 with gaps 1, 25 and 50; only the static fields change between
		// attempts, then five answers are awaited.
		boolean verifiedFrameSize = false;
		frameSize = frameSizes[0];

		for (int j = 0; j < gapSizes.length; j++)
		{
			int gap = gapSizes[j];
			gapSize = gap;

			if (cancelled)
			{
				running = false;
				applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
						savedVariant);
				callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
				return;
			}
			if (confirmResponse())
			{
				verifiedFrameSize = true;
				break;
			}

			if (cancelled)
			{
				running = false;
				applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
						savedVariant);
				callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
				return;
			}
			currentStep++;
			progress = 100.0 * currentStep / totalSteps;
			callback.onProgress(progress);
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		if (!verifiedFrameSize)
		{
			// Second pass, at step 4 + toneSteps + 3: gap back to 1 with frames 16, 25 and 50.
			currentStep = 4 + toneSteps + gapSizes.length;
			progress = 100.0 * currentStep / totalSteps;
			callback.onProgress(progress);

			gapSize = gapSizes[0];

			boolean testTempFrameSize = false;

			for (int j = 0; j < frameSizes.length; j++)
			{
				int tempFrameSize = frameSizes[j];
				frameSize = tempFrameSize;

				if (cancelled)
				{
					running = false;
					applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
							savedVariant);
					callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
					return;
				}
				if (confirmResponse())
				{
					testTempFrameSize = true;
					break;
				}

				currentStep++;
				progress = 100.0 * currentStep / totalSteps;
				callback.onProgress(progress);

				if (cancelled)
				{
					running = false;
					applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
							savedVariant);
					callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
					return;
				}
			}

			// A success in the second pass carries over to the shared flag that the third pass and
			// the final check read.
			if (testTempFrameSize)
			{
				verifiedFrameSize = true;
			}
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		if (!verifiedFrameSize)
		{
			// Third pass, at step 4 + toneSteps + 6, pairs frame and gap by index: (16, 1), (25,
			// 25), (50, 50). The loop bound is gapSizes.length, which equals frameSizes.length
			// (3).
			currentStep = 4 + toneSteps + frameSizes.length * 2;
			progress = 100.0 * currentStep / totalSteps;
			callback.onProgress(progress);

			for (int j = 0; j < gapSizes.length; j++)
			{
				int tempFrameSize = frameSizes[j];
				frameSize = tempFrameSize;

				int tempGapSize = gapSizes[j];
				gapSize = tempGapSize;

				if (cancelled)
				{
					running = false;
					applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
							savedVariant);
					callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
					return;
				}
				if (confirmResponse())
				{
					verifiedFrameSize = true;
					break;
				}

				currentStep++;
				progress = 100.0 * currentStep / totalSteps;
				callback.onProgress(progress);

				if (cancelled)
				{
					running = false;
					applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
							savedVariant);
					callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
					return;
				}
			}
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// No pass got five answers in a row: the snapshot is reapplied and PHONE_NOT_SUPPORTED
		// reported.
		if (!verifiedFrameSize)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.PHONE_NOT_SUPPORTED);
			return;
		}

		/*
		 * 2: try a sample rate of 11025 with each gain level
		 */
		currentStep = 4 + toneSteps + frameSteps;
		// Progress jumps to 4 + toneSteps + frameSteps (19 of 27 by default), however early stage
		// 1 finished.
		progress = 100.0 * currentStep / totalSteps;
		callback.onProgress(progress);

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Stage 2 tries 11025 Hz. Repeat count restarts at 0, while savedRepeats keeps the stage-0
		// value for the fallback.
		boolean verifiedSampleRate = false;
		sampleRate = 11025;

		int savedRepeats = repeatCount;
		repeatCount = 0;
		// Up to three rounds of two gains. The inner break only leaves the for loop, so the check
		// after it ends the while too, keeping the gain and repeat count that worked.
		while (repeatCount < 5)
		{
			for (int g : gainOptions)
			{
				gainLevel = g;

				if (confirmResponse())
				{
					verifiedSampleRate = true;
					break;
				}

				// The cancel check runs only after a failed attempt; a success breaks out first.
				if (cancelled)
				{
					running = false;
					applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
							savedVariant);
					callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
					return;
				}
				currentStep++;
				progress = 100.0 * currentStep / totalSteps;
				callback.onProgress(progress);
			}

			if (verifiedSampleRate)
			{
				break;
			}

			repeatCount += 2;
		}

		// Nothing answered at 11025 Hz: back to 3000 Hz, gain 0 and the repeat count from stage 0.
		if (!verifiedSampleRate)
		{
			gainLevel = 0;
			sampleRate = 3000;
			repeatCount = savedRepeats;
		}

		// Stage 3 tries 4000 Hz. A DiffNew2K result maps to DiffNew4K while NORMAL stays NORMAL,
		// and profileCode is refreshed before the encoder is reinitialised.
		toneFrequency = 4000;

		if (encodingMode == ToneGenerator.EncodingMode.DiffNew2K)
		{
			encodingMode = ToneGenerator.EncodingMode.DiffNew4K;
		}
		updateProfileCode();
		prepareStream();

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// Progress at 4 + toneSteps + frameSteps + gainSteps, 25 of 27 by default.
		currentStep = 4 + toneSteps + frameSteps + gainSteps;
		progress = 100.0 * currentStep / totalSteps;
		callback.onProgress(progress);

		// 4000 Hz failed: fall back to 2000 Hz, the frequency the earlier stages verified, without
		// another confirmResponse. DiffNew4K goes back to DiffNew2K.
		if (!confirmResponse())
		{
			// fall back to 2000
			if (encodingMode == ToneGenerator.EncodingMode.DiffNew4K)
			{
				encodingMode = ToneGenerator.EncodingMode.DiffNew2K;
			}

			toneFrequency = 2000;
			updateProfileCode();
			prepareStream();

			if (cancelled)
			{
				running = false;
				applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
						savedVariant);
				callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
				return;
			}

			currentStep++;
			progress = 100.0 * currentStep / totalSteps;
			callback.onProgress(progress);
		}
		else
		{
			// 4000 Hz works, so 7350 Hz with NORMAL encoding is tried next, with the mode that
			// worked at 4000 Hz stashed for the way back.
			currentStep++;
			progress = 100.0 * currentStep / totalSteps;
			callback.onProgress(progress);

			// try 7350 with normal encoding
			ToneGenerator.EncodingMode stashedEncodingMode = encodingMode;

			encodingMode = ToneGenerator.EncodingMode.NORMAL;
			toneFrequency = 7350;
			prepareStream();
			updateProfileCode();

			if (cancelled)
			{
				running = false;
				applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
						savedVariant);
				callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
				return;
			}

			// If 7350 Hz fails, the stashed mode and 4000 Hz are restored and the encoder
			// reinitialised. If it succeeds, 7350 Hz with NORMAL encoding stays.
			if (!confirmResponse())
			{
				// back to the verified 4000 settings
				encodingMode = stashedEncodingMode;

				toneFrequency = 4000;
				updateProfileCode();
				prepareStream();
			}
		}

		if (cancelled)
		{
			running = false;
			applySettings(savedLegacy, savedSampleRate, savedGain, savedRepeat, savedInvert, savedFrameSize, savedGapSize, savedToneFrequency, savedDualTone, savedEncodingMode, savedEncodingFlag,
					savedVariant);
			callback.onStatus(ResultCallback.StatusCode.INTERRUPTED);
			return;
		}

		// The numerator equals totalSteps, so this reports 100 percent.
		progress = 100.0 * (4 + toneSteps + frameSteps + gainSteps + 2) / totalSteps;
		callback.onProgress(progress);

		// Eight random bytes go in front of the settings text, so the bytes passed for encryption
		// begin differently on every run.
		byte[] randomData = new byte[8];
		new Random().nextBytes(randomData);

		/*
		 * comma-separated settings and device information, prefixed with 8 random bytes
		 */
		String resultString = "";
		// Fields in the order restoreSettings parses them: legacy 0/1, repeatCount, dualTone 0/1,
		// variant, frameSize, gapSize, sampleRate, gainLevel, toneFrequency, encodingMode,
		// encodingFlag, then manufacturer, model, release and SDK name as extra information.
		// invertSignal is not written. Example prefix: "0,2,0,6,16,1,11025.0,1,4000,NORMAL,0,".
		resultString += isLegacyDevice ? 1 + "," : 0 + ",";
		resultString += repeatCount + ",";
		resultString += dualTone ? 1 + "," : 0 + ",";
		resultString += variant + ",";
		resultString += frameSize + ",";
		resultString += gapSize + ",";
		// Concatenating a double gives text such as "3000.0"; restoreSettings reads it back with
		// Double.parseDouble.
		resultString += sampleRate + ",";
		resultString += gainLevel + ",";
		resultString += toneFrequency + ",";
		// Appended in its string form. restoreSettings maps "NORMAL", "DiffNew2K" and "DiffNew4K"
		// back and treats any other text as NORMAL.
		resultString += encodingMode + ",";
		resultString += encodingFlag + ",";
		// Only indexes 0 to 10 are parsed back, so commas inside the manufacturer, model or
		// release strings do not disturb restoring.
		resultString += Build.MANUFACTURER + ",";
		resultString += Build.MODEL + ",";
		resultString += Build.VERSION.RELEASE + ",";
		resultString += "bbdeviceapi-android-" + ResultCallback.getSdkVersion() + ",";

		byte[] resultBytesWithRandomData = new byte[randomData.length + resultString.length()];
		// Layout: the 8 random bytes first, then the settings text copied directly after them.
		System.arraycopy(randomData, 0, resultBytesWithRandomData, 0, randomData.length);
		System.arraycopy(resultString.getBytes(), 0, resultBytesWithRandomData, randomData.length, resultString.length());

		String encodedString = ByteEncoder.encode(resultBytesWithRandomData);
		// Pads the encoded text toward a multiple of 16 characters with 1 to 8 two-character
		// pairs, each the pad count as two digits. Example: 100 characters, 100 % 16 = 4, 4 / 2 =
		// 2, padLength 6, so "06" six times adds 12 for 112. A length already at a multiple of 16
		// gets "08" eight times, so there is always padding for restoreSettings to strip.
		int padLength = 8 - ((encodedString.length() % 16) / 2);
		for (int i = 0; i < padLength; i++)
		{
			encodedString += "0" + padLength;
		}

		// The padded text is encrypted with a fixed key string; restoreSettings decrypts with the
		// same string, so the two must change together.
		String encryptedString = StringCipher.encrypt(encodedString, "REPLACE_WITH_CALIBRATION_KEY");

		// The static saved* fields are written only now, through the class name because same-named
		// locals shadow them. loadSettings(false) brings these values back later.
		AudioCalibrator.savedIsLegacy = isLegacyDevice;
		AudioCalibrator.savedSampleRate = sampleRate;
		AudioCalibrator.savedGainLevel = gainLevel;
		AudioCalibrator.savedRepeatCount = repeatCount;
		AudioCalibrator.savedInvertSignal = invertSignal;
		AudioCalibrator.savedFrameSize = frameSize;
		AudioCalibrator.savedGapSize = gapSize;
		AudioCalibrator.savedToneFrequency = toneFrequency;
		AudioCalibrator.savedDualTone = dualTone;
		AudioCalibrator.savedEncodingMode = encodingMode;
		AudioCalibrator.savedEncodingFlag = encodingFlag;
		AudioCalibrator.savedVariant = variant;

		// running is cleared and hasSavedSettings set before the token is published and
		// onResult(false, token) fires.
		running = false;
		hasSavedSettings = true;

		resultToken = encryptedString;
		callback.onResult(false, encryptedString);
	}

	/**
	 * Feeds each sample to the generator and collects a packet whenever matches returns true.
	 * Returns true only if at least one packet was kept and every kept packet's last byte equals
	 * Checksum.compute over the bytes before it. Example: {0x10, 0x20, 0x30} passes when
	 * Checksum.compute({0x10, 0x20}) equals 0x30. An empty sample array, or samples that produce
	 * no packet, give false.
	 */
	protected static boolean verifyPackets(ToneGenerator toneGenerator, short[] samples)
	{
		boolean result = false;
		List<byte[]> packets = new ArrayList<byte[]>();

		for (int i = 0; i < samples.length; i++)
		{
			short value = samples[i];
			// Each time matches returns true, the generator's current bytes are read as one
			// packet.
			if (toneGenerator.matches(value))
			{
				byte[] packet = toneGenerator.getBytes();

				if (packet.length != 0 && packet[0] != 0x4E) // skip packets starting with 'N'
				{
					packets.add(packet);
				}
			}
		}

		if (packets.size() != 0)
		{
			for (int i = 0; i < packets.size(); i++)
			{
				byte[] packet = packets.get(i);
				// The last byte is treated as the checksum; a one-byte packet is checked against
				// Checksum.compute of an empty array.
				byte[] packetWithoutChecksum = new byte[packet.length - 1];
				System.arraycopy(packet, 0, packetWithoutChecksum, 0, packetWithoutChecksum.length);
				if (Checksum.compute(packetWithoutChecksum) != packet[packetWithoutChecksum.length])
				{
					// A single bad packet rejects the whole sample set.
					return false;
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Sets cancelled and wakes a blocked waitForResponse with a false result, so its
	 * confirmResponse fails and runCalibration's next cancelled check reapplies the snapshot and
	 * reports INTERRUPTED. Later waits return at once because the wait loop also tests cancelled.
	 */
	protected static void cancel()
	{
		cancelled = true;
		signalResponse(false);
	}

	/**
	 * Reverses runCalibration's token: decrypt with the same key, drop the first 16 characters,
	 * which the padding math treats as the 8 random bytes at two characters each, strip the
	 * padding, decode, split on commas and parse the first 11 fields. Any exception while doing
	 * so, a pad count above 8, fewer than 11 fields, or a flag field other than 0 or 1 sends
	 * onError(INPUT_INVALID, "") and leaves every setting unchanged.
	 */
	protected static void restoreSettings(String newResultToken)
	{
		String decryptedString;
		try
		{
			decryptedString = StringCipher.decrypt(newResultToken, "REPLACE_WITH_CALIBRATION_KEY").substring(16);
			// The last two characters hold the pad count, e.g. "06" means six pairs, so 12
			// characters are removed below.
			int size = Integer.parseInt(decryptedString.substring(decryptedString.length() - 2, decryptedString.length()));
			// Counts above 8 cannot come from runCalibration's padding and are rejected.
			if (size > 8)
			{
				callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
				return;
			}

			decryptedString = decryptedString.substring(0, decryptedString.length() - size * 2);
			decryptedString = new String(ByteEncoder.decode(decryptedString));
		}
		catch (Exception e)
		{
			callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
			return;
		}

		// split drops trailing empty strings, which removes the token's final comma; fields from
		// index 11 on are device information and are ignored.
		String[] components = decryptedString.split(",");
		if (components.length < 11)
		{
			callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
			return;
		}

		boolean newSavedIsLegacy;
		double newSavedSampleRate;
		int newSavedGainLevel, newSavedRepeatCount, newSavedFrameSize, newSavedGapSize, newSavedToneFrequency, newSavedEncodingFlag, newSavedVariant;
		boolean newSavedDualTone;
		ToneGenerator.EncodingMode newSavedEncodingMode;

		try
		{
			// The legacy field must be exactly 0 or 1; any other number is rejected rather than
			// coerced.
			int value = Integer.parseInt(components[0]);
			if (value == 0)
			{
				newSavedIsLegacy = false;
			}
			else if (value == 1)
			{
				newSavedIsLegacy = true;
			}
			else
			{
				callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
				return;
			}
			newSavedRepeatCount = Integer.parseInt(components[1]);
			value = Integer.parseInt(components[2]);
			if (value == 0)
			{
				newSavedDualTone = false;
			}
			else if (value == 1)
			{
				newSavedDualTone = true;
			}
			else
			{
				callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
				return;
			}
			// Variant, frame, gap, sample rate, gain, tone and flag are parsed without range
			// checks, so values outside the search's sets are accepted as given.
			newSavedVariant = Integer.parseInt(components[3]);
			newSavedFrameSize = Integer.parseInt(components[4]);
			newSavedGapSize = Integer.parseInt(components[5]);
			newSavedSampleRate = Double.parseDouble(components[6]);
			newSavedGainLevel = Integer.parseInt(components[7]);
			newSavedToneFrequency = Integer.parseInt(components[8]);

			// Unknown encoding names fall back to NORMAL instead of failing the restore.
			if (components[9].equals("NORMAL"))
			{
				newSavedEncodingMode = ToneGenerator.EncodingMode.NORMAL;
			}
			else if (components[9].equals("DiffNew2K"))
			{
				newSavedEncodingMode = ToneGenerator.EncodingMode.DiffNew2K;
			}
			else if (components[9].equals("DiffNew4K"))
			{
				newSavedEncodingMode = ToneGenerator.EncodingMode.DiffNew4K;
			}
			else
			{
				newSavedEncodingMode = ToneGenerator.EncodingMode.NORMAL;
			}

			newSavedEncodingFlag = Integer.parseInt(components[10]);
		}
		catch (Exception e)
		{
			callback.onError(ResultCallback.ErrorType.INPUT_INVALID, "");
			return;
		}

		// Both saved and live copies are written, so the restored result takes effect now and
		// later loadSettings(false) calls return it; invertSignal is set false because the token
		// does not carry it.
		savedIsLegacy = newSavedIsLegacy;
		isLegacyDevice = savedIsLegacy;
		savedSampleRate = newSavedSampleRate;
		sampleRate = savedSampleRate;
		savedGainLevel = newSavedGainLevel;
		gainLevel = savedGainLevel;
		savedRepeatCount = newSavedRepeatCount;
		repeatCount = savedRepeatCount;
		savedInvertSignal = false;
		invertSignal = savedInvertSignal;
		savedFrameSize = newSavedFrameSize;
		frameSize = savedFrameSize;
		savedGapSize = newSavedGapSize;
		gapSize = savedGapSize;
		savedToneFrequency = newSavedToneFrequency;
		toneFrequency = savedToneFrequency;
		savedDualTone = newSavedDualTone;
		dualTone = savedDualTone;
		savedEncodingMode = newSavedEncodingMode;
		encodingMode = savedEncodingMode;
		savedEncodingFlag = newSavedEncodingFlag;
		encodingFlag = savedEncodingFlag;
		savedVariant = newSavedVariant;
		variant = savedVariant;

		// profileCode is updated first; the encoder is then reinitialised and the recorder
		// restarted only when ResultCallback.signalGenerator is null and the connection type is
		// AUDIO.
		updateProfileCode();
		if (ResultCallback.signalGenerator == null && callback.getConnectionType() == ResultCallback.ConnectionType.AUDIO)
		{
			prepareStream();

			playTone();
		}

		// The caller's token is kept as given, not rebuilt, and the stored flag is set last.
		AudioCalibrator.resultToken = newResultToken;
		AudioCalibrator.hasSavedSettings = true;
	}

	/**
	 * Writes all twelve live settings, refreshes profileCode, then reinitialises the encoder and
	 * restarts the recorder, costing at least 600 ms in sleeps (200 + 200 + 200). runCalibration
	 * uses it for the search starting point and to roll back to the entry snapshot; it leaves
	 * saved*, resultToken and hasSavedSettings untouched.
	 */
	private static void applySettings(boolean newIsLegacyDevice, double newSampleRate, int newGainLevel, int newRepeatCount, boolean newInvertSignal, int newFrameSize, int newGapSize,
			int newToneFrequency, boolean newDualTone, ToneGenerator.EncodingMode newEncodingMode, int newEncodingFlag, int newVariant)
	{
		isLegacyDevice = newIsLegacyDevice;
		sampleRate = newSampleRate;
		gainLevel = newGainLevel;
		repeatCount = newRepeatCount;
		invertSignal = newInvertSignal;
		frameSize = newFrameSize;
		gapSize = newGapSize;
		toneFrequency = newToneFrequency;
		dualTone = newDualTone;
		encodingMode = newEncodingMode;
		encodingFlag = newEncodingFlag;
		variant = newVariant;

		updateProfileCode();
		prepareStream();

		playTone();
	}

	/**
	 * Blocks until signalResponse or cancel arrives and returns the signalled verdict; returns
	 * false at once when no device is detected. It clears audioRecorder.enabled before waiting
	 * and, if that field is true afterwards, raises abortRequested so the tone search stops at its
	 * next round.
	 */
	protected static boolean waitForResponse()
	{
		boolean result = false;

		// Resetting both flags here discards any signal that arrived before this call, so the
		// reply must come after the wait begins.
		responseReceived = false;
		responsePending = false;
		audioRecorder.enabled = false;

		if (deviceDetector.isDetected())
		{
			synchronized (waitLock)
			{
				try
				{
					// The loop rechecks its condition after each wakeup. cancelled also ends the
					// wait, and responseReceived then holds false, set either here or by cancel.
					while (!responsePending && !cancelled)
					{
						waitLock.wait();
					}
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early; the method then returns whatever
					// responseReceived holds.
					e.printStackTrace();
				}
			}

			if (audioRecorder.enabled)
			{
				abortRequested = true;
			}

			result = responseReceived;
		}
		return result;
	}

	/**
	 * Needs five consecutive true results and stops at the first false, so a silent device costs
	 * one wait while an intermittent one must answer five times in a row. While a device is
	 * detected, each wait can block until signalResponse or cancel arrives.
	 */
	protected static boolean confirmResponse()
	{
		for (int i = 0; i < 5; i++)
		{
			if (!waitForResponse())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Called with the device's verdict from outside the calibration thread. responseReceived is
	 * written before the lock; responsePending and notify happen under waitLock. notify wakes one
	 * waiter, matching the single thread expected in waitForResponse.
	 */
	protected static void signalResponse(boolean value)
	{
		responseReceived = value;
		synchronized (waitLock)
		{
			responsePending = true;
			waitLock.notify();
		}
	}

	/**
	 * Returns 3000 for the listed exact model names, for the five series checks and for any model
	 * whose upper-cased name contains the listed code, and 11025 for every other model.
	 * overrideEnabled would force 3000 for unlisted models, and disableDeviceChecks gives 11025
	 * for all.
	 */
	private static double sampleRateFor(String model, String manufacturer)
	{
		double result = 11025;

		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("5860E") || model.equalsIgnoreCase("7260A") || model.equalsIgnoreCase("along82_tb_jb5") || model.equalsIgnoreCase("C6603") || model.equalsIgnoreCase("C771")
					|| model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20") || model.equalsIgnoreCase("Coolpad 7290") || model.equalsIgnoreCase("Coolpad 8017")
					|| model.equalsIgnoreCase("Coolpad 8970L") || model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("E5670") || model.equalsIgnoreCase("F-05E") || model.equalsIgnoreCase("GN151")
					|| model.equalsIgnoreCase("GN800") || model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-I9208") || model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("HTC6435LVW")
					|| model.equalsIgnoreCase("HTC 5088") || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 7088") || model.equalsIgnoreCase("HTC M8St") || model.equalsIgnoreCase("HTC One S")
					|| model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC Z560e") || model.equalsIgnoreCase("HUAWEI G6-C00") || model.equalsIgnoreCase("HUAWEI G630-T00")
					|| model.equalsIgnoreCase("HUAWEI MT1-U06") || model.equalsIgnoreCase("HUAWEI T8300") || model.equalsIgnoreCase("HUAWEI U8815") || model.equalsIgnoreCase("HUAWEI U8825D")
					|| model.equalsIgnoreCase("HUAWEI Y320-U151") || model.equalsIgnoreCase("HUAWEI-M835") || model.equalsIgnoreCase("Huawei-U8665") || model.equalsIgnoreCase("K-Touch Tou ch3")
					|| model.equalsIgnoreCase("K-Touch U81t") || model.equalsIgnoreCase("Lenovo A298t") || model.equalsIgnoreCase("Lenovo A320t") || model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A65")
					|| model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo A710e") || model.equalsIgnoreCase("Lenovo A765e") || model.equalsIgnoreCase("Lenovo A788t")
					|| model.equalsIgnoreCase("Lenovo A828t") || model.equalsIgnoreCase("Lenovo K30-T") || model.equalsIgnoreCase("Lenovo K800") || model.equalsIgnoreCase("Lenovo K860")
					|| model.equalsIgnoreCase("Lenovo S850t") || model.equalsIgnoreCase("Lenovo S880i") || model.equalsIgnoreCase("Lenovo S899T") || model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("LG-F240L")
					|| model.equalsIgnoreCase("LT18i") || model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("MI 2S") || model.equalsIgnoreCase("MI 2SC") || model.equalsIgnoreCase("MOTWX435KT")
					|| model.equalsIgnoreCase("Mswipe") || model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT865") || model.equalsIgnoreCase("MX4 Pro") || model.equalsIgnoreCase("MyPhone Rio Craze 3G")
					|| model.equalsIgnoreCase("PAP3400DUO") || model.equalsIgnoreCase("Prism") || model.equalsIgnoreCase("R819T") || model.equalsIgnoreCase("SGH-T679") || model.equalsIgnoreCase("SM-T111M")
					|| model.equalsIgnoreCase("SM-T331") || model.equalsIgnoreCase("T9200") || model.equalsIgnoreCase("TC55") || model.equalsIgnoreCase("TCLW989") || model.equalsIgnoreCase("T-Mobile myTouch 3G Slide")
					|| model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("U8510") || model.equalsIgnoreCase("U9500") || model.equalsIgnoreCase("vivo S7t") || model.equalsIgnoreCase("vivo X710L")
					|| model.equalsIgnoreCase("vivo Y1") || model.equalsIgnoreCase("vivo Y15T") || model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("ZTE Grand S") || model.equalsIgnoreCase("ZTE N9120")
					|| model.equalsIgnoreCase("ZTE Q505T") || model.equalsIgnoreCase("ZTE Q705U") || model.equalsIgnoreCase("ZTE U788+") || model.equalsIgnoreCase("ZTE U807") || model.equalsIgnoreCase("ZTE U817")
					|| model.equalsIgnoreCase("ZTE U880F1") || model.equalsIgnoreCase("ZTE U880s") || model.equalsIgnoreCase("ZTE U970") || model.equalsIgnoreCase("ZTE V988") || model.equalsIgnoreCase("ZTE-T U812")
					|| model.equalsIgnoreCase("V.35") || model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("HTC 8088") || model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw")
					|| model.equalsIgnoreCase("HTC D826d") || model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8681-M02") || model.equalsIgnoreCase("PRO 5")
					|| model.equalsIgnoreCase("ASUS_Z007") || model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("Lenovo A2010-a") || model.equalsIgnoreCase("HUAWEI TAG-AL00") || model.equalsIgnoreCase("LG-H860") || model.equalsIgnoreCase("ZUK Z2131") || model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("GN8003") || model.equalsIgnoreCase("MX6") || model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("Redmi Pro") || model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Redmi Note 4") || model.equalsIgnoreCase("SM-T713") || model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("DX686") || model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("SM-G955N") || model.equalsIgnoreCase("SM-G950N") || model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("IM-100S") || model.equalsIgnoreCase("LG-F240S") || model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S") || model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-F510S") || model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SM-A710S") || model.equalsIgnoreCase("IM-A760S") || model.equalsIgnoreCase("SM-J500N0") || isGalaxyNote3(model, manufacturer) || isGalaxyNote4(model, manufacturer) || isXperiaZ1(model, manufacturer) || isGalaxyS6Edge(model, manufacturer) || model.toUpperCase(Locale.ENGLISH).contains("SC-01D"))
			{
				result = 3000;
			}
			else
			{
				// Reached only for unlisted models; with overrideEnabled false as declared, they
				// keep 11025.
				if (overrideEnabled)
				{
					result = 3000;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 1 for the listed exact model names and for three series checks, otherwise 0. One
	 * model counts only under either of two manufacturer spellings.
	 */
	private static int gainFor(String model, String manufacturer)
	{
		int result = 0;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("A500") || model.equalsIgnoreCase("ADR6410LVW") || model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("DROID2") || model.equalsIgnoreCase("F-05D")
					|| model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-S5360B") || model.equalsIgnoreCase("H30-C00") || model.equalsIgnoreCase("HM 1SW")
					|| model.equalsIgnoreCase("HTC 8060") || model.equalsIgnoreCase("HTC M8t") || model.equalsIgnoreCase("HTC_M8x") || model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC X920e")
					|| model.equalsIgnoreCase("Hyundai H6") || model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch U9") || model.equalsIgnoreCase("Lenovo A278t")
					|| model.equalsIgnoreCase("Lenovo A288t") || model.equalsIgnoreCase("Lenovo A360t") || model.equalsIgnoreCase("Lenovo A520") || model.equalsIgnoreCase("Lenovo B6000-H")
					|| model.equalsIgnoreCase("Lenovo A590") || model.equalsIgnoreCase("Lenovo A820t") || model.equalsIgnoreCase("Lenovo K900") || model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("Lenovo S720")
					|| model.equalsIgnoreCase("LG-P970") || model.equalsIgnoreCase("LT26i") || model.equalsIgnoreCase("LT28at") || model.equalsIgnoreCase("LT30at") || model.equalsIgnoreCase("M030")
					|| model.equalsIgnoreCase("M031") || model.equalsIgnoreCase("MediaPad 7 Youth") || model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 4LTE")
					|| model.equalsIgnoreCase("Milestone 2") || model.equalsIgnoreCase("MT680") || model.equalsIgnoreCase("R801") || model.equalsIgnoreCase("S36h") || model.equalsIgnoreCase("TOOKY T1982")
					|| model.equalsIgnoreCase("VS840 4G") || model.equalsIgnoreCase("VS930 4G") || model.equalsIgnoreCase("VTAB1008") || model.equalsIgnoreCase("XM50t") || model.equalsIgnoreCase("ZTE U985")
					|| model.equalsIgnoreCase("PMID705GTV") || model.equalsIgnoreCase("X800+") || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn")) || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || isGalaxyTabP7500(model, manufacturer) || isGalaxyTabP5100(model, manufacturer)
					|| isGalaxyNote2(model, manufacturer))
			{
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Returns 0 for any model; the device-check block is empty.
	 */
	private static int thresholdFor(String model, String manufacturer)
	{
		if (!disableDeviceChecks)
		{

		}
		return 0;
	}

	/**
	 * First match wins down the lists 0, 8, 6, 5, 4, 3, 2, 1, so a model named in several lists
	 * gets the earliest one's value. Unmatched models get 2, or 0 if allowFallback is false, and
	 * with checks disabled every model gets 2.
	 */
	private static int repeatCountFor(String model, String manufacturer)
	{
		int result = 2;
		if (!disableDeviceChecks)
		{
			// 0
			if (model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812") || model.equalsIgnoreCase("2014813") || model.equalsIgnoreCase("2014817") || model.equalsIgnoreCase("3005")
					|| model.equalsIgnoreCase("8720") || model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20") || model.equalsIgnoreCase("Coolpad 5951")
					|| model.equalsIgnoreCase("Coolpad 7290") || model.equalsIgnoreCase("Coolpad 7620L") || model.equalsIgnoreCase("Coolpad 8690") || model.equalsIgnoreCase("Coolpad 8970L") || model.equalsIgnoreCase("G620-L75")
					|| model.equalsIgnoreCase("GT-P5210") || model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("HM 1SW") || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 8060")
					|| model.equalsIgnoreCase("HTC D816v") || model.equalsIgnoreCase("HTC D826t") || model.equalsIgnoreCase("HTC One X+") || model.equalsIgnoreCase("HTC T329t") || model.equalsIgnoreCase("HUAWEI C8817E")
					|| model.equalsIgnoreCase("HUAWEI G718") || model.equalsIgnoreCase("HUAWEI Y530") || model.equalsIgnoreCase("IQ445") || model.equalsIgnoreCase("K-Touch Tou ch 2") || model.equalsIgnoreCase("K-Touch U81t")
					|| model.equalsIgnoreCase("Lenovo A278t") || model.equalsIgnoreCase("Lenovo A320t") || model.equalsIgnoreCase("Lenovo A5800-D") || model.equalsIgnoreCase("Lenovo A590") || model.equalsIgnoreCase("Lenovo A766")
					|| model.equalsIgnoreCase("Lenovo A800") || model.equalsIgnoreCase("Lenovo S880i") || model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("Lenovo S939") || model.equalsIgnoreCase("Lenovo Z2")
					|| model.equalsIgnoreCase("LG-E975") || model.equalsIgnoreCase("LG-H959") || model.equalsIgnoreCase("LG-LS840") || model.equalsIgnoreCase("m1 note") || model.equalsIgnoreCase("MediaPad 7 Youth")
					|| model.equalsIgnoreCase("MI 1SC") || model.equalsIgnoreCase("MI 2A") || model.equalsIgnoreCase("MI 4W") || model.equalsIgnoreCase("MI-ONE Plus") || model.equalsIgnoreCase("Nexus 5")
					|| model.equalsIgnoreCase("TC55") || model.equalsIgnoreCase("TCL M2M") || model.equalsIgnoreCase("TCL P308L") || model.equalsIgnoreCase("U8510") || model.equalsIgnoreCase("vivo X510t")
					|| model.equalsIgnoreCase("vivo X5Max L") || model.equalsIgnoreCase("vivo Y13L") || model.equalsIgnoreCase("vivo Y23L") || model.equalsIgnoreCase("vivo Y29L") || model.equalsIgnoreCase("X907")
					|| model.equalsIgnoreCase("XM50h") || model.equalsIgnoreCase("XT1032") || model.equalsIgnoreCase("XT1092") || model.equalsIgnoreCase("ZTE N5S") || model.equalsIgnoreCase("ZTE Q503U")
					|| model.equalsIgnoreCase("ZTE Q505T") || model.equalsIgnoreCase("ZTE Q802T") || model.equalsIgnoreCase("ZTE U807") || model.equalsIgnoreCase("ZTE U880F1") || model.equalsIgnoreCase("SM-A500M")
					|| model.equalsIgnoreCase("SM-E500M") || model.equalsIgnoreCase("NX508J") || model.equalsIgnoreCase("MotoE2") || model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35")
					|| model.equalsIgnoreCase("HTC Desire EYE") || model.equalsIgnoreCase("ASUS_Z00ADB") || model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("vivo Y923") || model.equalsIgnoreCase("vivo Y927")
					|| model.equalsIgnoreCase("LG-D331") || model.equalsIgnoreCase("D5106") || model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("LG-D680") || model.equalsIgnoreCase("HUAWEI G630-U00")
					|| model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("vivo X5Max V") || model.equalsIgnoreCase("SM-N9150") || model.equalsIgnoreCase("HTC D820t") || model.equalsIgnoreCase("HTC 8088")
					|| model.equalsIgnoreCase("DOOV D800") || model.equalsIgnoreCase("HTC D826d") || model.equalsIgnoreCase("XT1079") || model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("MotoE2")
					|| model.equalsIgnoreCase("XT1095") || model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("E2306") || model.equalsIgnoreCase("HTC E9t") || model.equalsIgnoreCase("vivo Y613F")
					|| model.equalsIgnoreCase("HTC E9pw") || model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("A31c")
					|| model.equalsIgnoreCase("ZTE V815W") || model.equalsIgnoreCase("MediaPad 10 Link+") || model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T") || model.equalsIgnoreCase("Nexus 6P")
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon")) || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn")) || model.equalsIgnoreCase("HM NOTE 1S")
					|| model.equalsIgnoreCase("vivo X6D") || model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("Lenovo A2010-a")
					|| model.equalsIgnoreCase("PRO 6") || model.equalsIgnoreCase("LG-F700K") || model.equalsIgnoreCase("LG-H868") || model.equalsIgnoreCase("IM-A840S") || model.equalsIgnoreCase("SM-G530F")
					|| model.equalsIgnoreCase("SM-A500F") || model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("SM-T713")
					|| model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || model.equalsIgnoreCase("LG-F510S") || model.equalsIgnoreCase("LG-F160S")
					|| model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("LG-F180S") || model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("IM-A890S") || model.equalsIgnoreCase("IM-A910S")
					|| model.equalsIgnoreCase("IM-A850S") || model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SM-A500S") || model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SHV-E170S")
					|| model.equalsIgnoreCase("SM-A800S") || model.equalsIgnoreCase("SM-G850S") || model.equalsIgnoreCase("SHV-E110S") || model.equalsIgnoreCase("SM-A700S") || model.equalsIgnoreCase("SM-G600S")
					|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("SM-A500L") || model.equalsIgnoreCase("IM-A900K") || isMotoX(model, manufacturer) || isGalaxyS5(model, manufacturer) || isGalaxyNote3(model, manufacturer)
					|| isXperiaZ1(model, manufacturer))
			{
				result = 0;
			}
			// 8
			else if (model.equalsIgnoreCase("M355") || model.equalsIgnoreCase("M356") || model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("vivo X710L") || model.equalsIgnoreCase("ZTE Q705U")
					|| model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("GN8003") || model.equalsIgnoreCase("MX6") || model.equalsIgnoreCase("M1 E"))
			{
				result = 8;
			}
			// 6
			else if (model.equalsIgnoreCase("EVO") || model.equalsIgnoreCase("HTC One S") || model.equalsIgnoreCase("Lenovo A680") || model.equalsIgnoreCase("MX4") || model.equalsIgnoreCase("vivo X5V")
					|| model.equalsIgnoreCase("SM-N9100") || model.equalsIgnoreCase("SM-N9108V") || model.equalsIgnoreCase("SM-N9106W") || model.equalsIgnoreCase("YUSUN LA2-W") || model.equalsIgnoreCase("SM-G9287")
					|| model.equalsIgnoreCase("SM-N920V") || model.equalsIgnoreCase("SM-N920F") || model.equalsIgnoreCase("SM-N920R4") || model.equalsIgnoreCase("SM-N920W8") || model.equalsIgnoreCase("SM-N920A")
					|| model.equalsIgnoreCase("SM-N920T") || model.equalsIgnoreCase("SM-N920P") || model.equalsIgnoreCase("SM-N920I") || model.equalsIgnoreCase("SM-N9208") || model.equalsIgnoreCase("SM-N920S")
					|| model.equalsIgnoreCase("SM-N920L") || model.equalsIgnoreCase("SM-N920G") || model.equalsIgnoreCase("SM-N915S") || model.equalsIgnoreCase("ZUK Z2131") || model.equalsIgnoreCase("PRO 6s")
					|| isGalaxyS6Edge(model, manufacturer))
			{
				result = 6;
			}
			// 5
			else if (model.equalsIgnoreCase("HTC Z710t") || model.equalsIgnoreCase("LG-F800K") || model.equalsIgnoreCase("LG-F800") || model.equalsIgnoreCase("LG-F800S") || model.equalsIgnoreCase("LG-F800L")
					|| model.equalsIgnoreCase("LG-H910") || model.equalsIgnoreCase("LG-H915") || model.equalsIgnoreCase("LG-H990DS") || model.equalsIgnoreCase("LG-H990N") || model.equalsIgnoreCase("LG-H990T")
					|| model.equalsIgnoreCase("LG-LS997") || model.equalsIgnoreCase("LG-VS995") || model.equalsIgnoreCase("LG-US996") || model.equalsIgnoreCase("LG-H918") || model.equalsIgnoreCase("LG-H900")
					|| model.equalsIgnoreCase("LG-H901") || model.equalsIgnoreCase("LG-H960") || model.equalsIgnoreCase("LG-F600") || model.equalsIgnoreCase("LG-F600S") || model.equalsIgnoreCase("LG-F600K")
					|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("LG-VS990") || model.equalsIgnoreCase("LG-H961N") || model.equalsIgnoreCase("LG-H961S") || model.equalsIgnoreCase("LG-H962")
					|| model.equalsIgnoreCase("LG-H968"))
			{
				result = 5;
			}
			// 4
			else if (model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("A690") || model.equalsIgnoreCase("A720") || model.equalsIgnoreCase("AMOI A920W") || model.equalsIgnoreCase("AMOI N890")
					|| model.equalsIgnoreCase("AUX V950") || model.equalsIgnoreCase("BIRD A11C") || model.equalsIgnoreCase("C605") || model.equalsIgnoreCase("C8817D") || model.equalsIgnoreCase("Coolpad 5892")
					|| model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("Coolpad 7235") || model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296")
					|| model.equalsIgnoreCase("Coolpad 7298A") || model.equalsIgnoreCase("Coolpad 8297W") || model.equalsIgnoreCase("Coolpad 8675") || model.equalsIgnoreCase("Coolpad 9976A")
					|| model.equalsIgnoreCase("Coolpad8295M") || model.equalsIgnoreCase("DOOV C1") || model.equalsIgnoreCase("DOOV D360") || model.equalsIgnoreCase("DOOV D500") || model.equalsIgnoreCase("DOOV S1")
					|| model.equalsIgnoreCase("DOOV_D50") || model.equalsIgnoreCase("DROIDX") || model.equalsIgnoreCase("G621-TL00M") || model.equalsIgnoreCase("GN137") || model.equalsIgnoreCase("GN180")
					|| model.equalsIgnoreCase("GN305") || model.equalsIgnoreCase("GN700W") || model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN9000") || model.equalsIgnoreCase("GT-I9050")
					|| model.equalsIgnoreCase("GT-I9220") || model.equalsIgnoreCase("GT-S7278") || model.equalsIgnoreCase("H30-C00") || model.equalsIgnoreCase("H30-U10") || model.equalsIgnoreCase("Hasee_H45_T2")
					|| model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HS-T950") || model.equalsIgnoreCase("HS-T959") || model.equalsIgnoreCase("HTC D516t") || model.equalsIgnoreCase("HTC D610t")
					|| model.equalsIgnoreCase("HTC D816t") || model.equalsIgnoreCase("HTC D816w") || model.equalsIgnoreCase("HTC D820u") || model.equalsIgnoreCase("HTC M8St") || model.equalsIgnoreCase("HTC M8t")
					|| model.equalsIgnoreCase("HTC_M8x") || model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC6435LVW") || model.equalsIgnoreCase("HUAWEI C8816")
					|| model.equalsIgnoreCase("HUAWEI C8816D") || model.equalsIgnoreCase("HUAWEI G510-0010") || model.equalsIgnoreCase("HUAWEI G610-T00") || model.equalsIgnoreCase("HUAWEI G610-U00")
					|| model.equalsIgnoreCase("HUAWEI G716-L070") || model.equalsIgnoreCase("HUAWEI G750-T20") || model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI U8661")
					|| model.equalsIgnoreCase("HUAWEI U9200") || model.equalsIgnoreCase("HUAWEI Y320-U01") || model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y516-T00")
					|| model.equalsIgnoreCase("HS-U970") || model.equalsIgnoreCase("HS-X8T") || model.equalsIgnoreCase("Jiayu G2") || model.equalsIgnoreCase("JY_G2F") || model.equalsIgnoreCase("K-Touch T619")
					|| model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch U9") || model.equalsIgnoreCase("K-Touch W619") || model.equalsIgnoreCase("K-Touch W95")
					|| model.equalsIgnoreCase("KR-CONOR E188") || model.equalsIgnoreCase("LA2-T") || model.equalsIgnoreCase("Lenovo A308t") || model.equalsIgnoreCase("Lenovo A360t") || model.equalsIgnoreCase("Lenovo A560")
					|| model.equalsIgnoreCase("Lenovo A628t") || model.equalsIgnoreCase("Lenovo A630t") || model.equalsIgnoreCase("Lenovo A660") || model.equalsIgnoreCase("Lenovo A668t")
					|| model.equalsIgnoreCase("Lenovo A670t") || model.equalsIgnoreCase("Lenovo A708t") || model.equalsIgnoreCase("Lenovo A788t") || model.equalsIgnoreCase("Lenovo A830")
					|| model.equalsIgnoreCase("Lenovo A850+") || model.equalsIgnoreCase("Lenovo A880") || model.equalsIgnoreCase("Lenovo A889") || model.equalsIgnoreCase("Lenovo B6000")
					|| model.equalsIgnoreCase("Lenovo B6000-H") || model.equalsIgnoreCase("Lenovo K920") || model.equalsIgnoreCase("Lenovo P700") || model.equalsIgnoreCase("Lenovo P770")
					|| model.equalsIgnoreCase("Lenovo S660") || model.equalsIgnoreCase("Lenovo S820") || model.equalsIgnoreCase("Lenovo S850t") || model.equalsIgnoreCase("Lenovo S860e")
					|| model.equalsIgnoreCase("Lenovo S898t+") || model.equalsIgnoreCase("Lenovo S890") || model.equalsIgnoreCase("Lenovo S938t") || model.equalsIgnoreCase("Lenovo S968t")
					|| model.equalsIgnoreCase("LG-F160K") || model.equalsIgnoreCase("LG-P990") || model.equalsIgnoreCase("LNV-Lenovo A380e") || model.equalsIgnoreCase("LNV-Lenovo A780e") || model.equalsIgnoreCase("M1")
					|| model.equalsIgnoreCase("MAX X7") || model.equalsIgnoreCase("MB855") || model.equalsIgnoreCase("ME722") || model.equalsIgnoreCase("MediaPad 10 LINK")
					|| model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2S") || model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("MX4 Pro") || model.equalsIgnoreCase("N5117")
					|| model.equalsIgnoreCase("N5207") || model.equalsIgnoreCase("NX505J") || model.equalsIgnoreCase("Philips W8355") || model.equalsIgnoreCase("R813T") || model.equalsIgnoreCase("R821T")
					|| model.equalsIgnoreCase("R827T") || model.equalsIgnoreCase("R829T") || model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("R850") || model.equalsIgnoreCase("SCH-P729")
					|| model.equalsIgnoreCase("SM-G5108Q") || model.equalsIgnoreCase("T8620") || model.equalsIgnoreCase("T8951") || model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M")
					|| model.equalsIgnoreCase("TCL P728M") || model.equalsIgnoreCase("TCL S700") || model.equalsIgnoreCase("TCL S720T") || model.equalsIgnoreCase("TCL S950") || model.equalsIgnoreCase("TCL S960")
					|| model.equalsIgnoreCase("TD009") || model.equalsIgnoreCase("U8836D") || model.equalsIgnoreCase("UMI_X1") || model.equalsIgnoreCase("vivo E3") || model.equalsIgnoreCase("vivo S7")
					|| model.equalsIgnoreCase("vivo S9") || model.equalsIgnoreCase("vivo V2") || model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo Y13")
					|| model.equalsIgnoreCase("vivo Y22") || model.equalsIgnoreCase("vivo Y27") || model.equalsIgnoreCase("vivo Y3t") || model.equalsIgnoreCase("W960") || model.equalsIgnoreCase("X909T")
					|| model.equalsIgnoreCase("XM50t") || model.equalsIgnoreCase("XT800") || model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00") || model.equalsIgnoreCase("ZTE G717C")
					|| model.equalsIgnoreCase("ZTE N880G") || model.equalsIgnoreCase("ZTE N881F") || model.equalsIgnoreCase("ZTE N980") || model.equalsIgnoreCase("ZTE Q201T") || model.equalsIgnoreCase("ZTE Q501T")
					|| model.equalsIgnoreCase("ZTE Q501U") || model.equalsIgnoreCase("ZTE Q503U") || model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U818") || model.equalsIgnoreCase("ZTE U879")
					|| model.equalsIgnoreCase("ZTE U960E") || model.equalsIgnoreCase("ZTE U960s2") || model.equalsIgnoreCase("ZTE U960s3") || model.equalsIgnoreCase("ZTE U968") || model.equalsIgnoreCase("ZTE U988S")
					|| model.equalsIgnoreCase("ZTE V967S") || model.equalsIgnoreCase("ZTE-U969") || model.equalsIgnoreCase("M571C") || model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("M578C")
					|| model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("PRO 5") || model.equalsIgnoreCase("PRO 6 Plus") || model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("IM-100S")
					|| model.equalsIgnoreCase("ONEPLUS A5000") || isXperiaZUltra(model, manufacturer))
			{
				result = 4;
			}
			// 3
			else if (model.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("DROID3") || model.equalsIgnoreCase("HYUNDAI H6")
					|| model.equalsIgnoreCase("Motorola Electrify") || model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("U701") || model.equalsIgnoreCase("V62A") || model.equalsIgnoreCase("vivo S7t")
					|| model.equalsIgnoreCase("vivo Y20T") || model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("LG-F240S") || model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
					|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S"))
			{
				result = 3;
			}
			// 2
			else if (model.equalsIgnoreCase("DROID RAZR") || model.equalsIgnoreCase("droid2") || model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-I9128") || model.equalsIgnoreCase("GT-S5570I")
					|| model.equalsIgnoreCase("GT-S7568") || model.equalsIgnoreCase("HTC 802d") || model.equalsIgnoreCase("HTC 802t") || model.equalsIgnoreCase("HTC 802w") || model.equalsIgnoreCase("HTC One")
					|| model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("Lenovo A820t") || model.equalsIgnoreCase("Lenovo A828t") || model.equalsIgnoreCase("mb860") || model.equalsIgnoreCase("ME525+")
					|| model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("SM-T111M") || model.equalsIgnoreCase("U701T") || model.equalsIgnoreCase("ZTE U880s"))
			{
				result = 2;
			}
			// 1
			else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || model.equalsIgnoreCase("Galaxy Nexus") || model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("MI 4LTE")
					|| model.equalsIgnoreCase("Nexus S") || model.equalsIgnoreCase("S36h") || model.equalsIgnoreCase("T9200") || model.equalsIgnoreCase("U9500") || model.equalsIgnoreCase("vivo S7i(t)")
					|| model.equalsIgnoreCase("XT1058") || isGalaxyS4(model, manufacturer) || isGalaxyTabP7500(model, manufacturer))
			{
				result = 1;
			}
			// 0
			else if (isGalaxyNote4(model, manufacturer))
			{
				result = 0;
			}
			else if (!allowFallback)
			{
				result = 0;
			}
			else
			{
				result = 2;
			}
		}
		return result;
	}

	/**
	 * True for six exact model names, otherwise false. The result seeds invertSignal at load and
	 * on reset; the search sets it false.
	 */
	private static boolean isSpecialDevice(String model, String manufacturer)
	{
		boolean result = false;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-S5820") || model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("SPH-D600") || model.equalsIgnoreCase("SPH-M830")
					|| model.equalsIgnoreCase("SPH-M950"))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * First match wins: 100, then 75, then 50, then 25, otherwise 16. The values 75 and 100 lie
	 * outside the frame sizes the search tries, so they only ever come from this table.
	 */
	private static int frameSizeFor(String model, String manufacturer)
	{
		int result = 16;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("2014817"))
			{
				result = 100;
			}
			else if (model.equalsIgnoreCase("M578C"))
			{
				result = 75;
			}
			else if (model.equalsIgnoreCase("C771") || model.equalsIgnoreCase("DROID3") || model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("HTC 9060") || model.equalsIgnoreCase("HTC D610t")
					|| model.equalsIgnoreCase("HTC D816t") || model.equalsIgnoreCase("HTC D820u") || model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("Lenovo K900")
					|| model.equalsIgnoreCase("M9") || model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("vivo X5V") || model.equalsIgnoreCase("ZTE-T U880") || model.equalsIgnoreCase("L823")
					|| model.equalsIgnoreCase("SM-A8000") || model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("HTC M8d") || model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("SM-A5100")
					|| model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("SM-N920K") || isGalaxyS6Edge(model, manufacturer))
			{
				result = 50;
			}
			else if (model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("M1") || model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("SCH-i889") || model.equalsIgnoreCase("SM-G5108Q")
					|| model.equalsIgnoreCase("XT1032") || model.equalsIgnoreCase("XT1092") || model.equalsIgnoreCase("MotoE2") || model.equalsIgnoreCase("HTC M9pw") || model.equalsIgnoreCase("XT1079")
					|| model.equalsIgnoreCase("MotoE2") || model.equalsIgnoreCase("MediaPad 10 Link+") || model.equalsIgnoreCase("SM-G9300") || model.equalsIgnoreCase("IM-100S") || model.equalsIgnoreCase("LG-F240S")
					|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S") || model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S")
					|| isMotoX(model, manufacturer))
			{
				result = 25;
			}
		}
		return result;
	}

	/**
	 * First match wins: 100 for one model, 75 for another, then the 50 list, then 25 for its list
	 * or for four manufacturer names tested against Build.MANUFACTURER. A model named in both the
	 * 50 and the 25 list gets 50.
	 */
	private static int gapSizeFor(String model, String manufacturer)
	{
		int result = 1;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("R819T"))
			{
				result = 100;
			}
			else if (model.equalsIgnoreCase("HTC 603e"))
			{
				result = 75;
			}
			else if (model.equalsIgnoreCase("GT-I9128") || model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("HTC One X+") || model.equalsIgnoreCase("HTC One S")
					|| model.equalsIgnoreCase("HTC Desire EYE") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F"))
			{
				result = 50;
			}
			else if (model.equalsIgnoreCase("2013023") || model.equalsIgnoreCase("C8800") || model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("G630-U20") || model.equalsIgnoreCase("GT-P5210")
					|| model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC One_M8") || model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HTC T329t")
					|| model.equalsIgnoreCase("HTC T528t") || model.equalsIgnoreCase("HTC6435LVW") || model.equalsIgnoreCase("HUAWEI Y320-U151") || model.equalsIgnoreCase("Lenovo A320t")
					|| model.equalsIgnoreCase("Lenovo A788t") || model.equalsIgnoreCase("LG-D855") || model.equalsIgnoreCase("LG-E975") || model.equalsIgnoreCase("MI 3")
					|| model.equalsIgnoreCase("SGH-T679") || model.equalsIgnoreCase("SM-A700FD") || model.equalsIgnoreCase("SM-G3502I") || model.equalsIgnoreCase("vivo Y15T") || model.equalsIgnoreCase("SM-E7000")
					|| model.equalsIgnoreCase("V.35") || model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("HTC 8088") || model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw")
					|| model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("Nexus 6P") || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn")) || model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("ONEPLUS A3000")
					|| model.equalsIgnoreCase("SM-G530F") || model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel")
					|| model.equalsIgnoreCase("PRO 6 Plus") || Build.MANUFACTURER.equalsIgnoreCase("Huawei") || Build.MANUFACTURER.equalsIgnoreCase("HTC") || Build.MANUFACTURER.equalsIgnoreCase("Lenovo")
					|| Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || isGalaxyNote4(model, manufacturer))
			{
				result = 25;
			}
			else
			{
				// With skipMidRate false as declared, unmatched models also get 25.
				if (!skipMidRate)
				{
					result = 25;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 2000 if the model is in the first list and 4000 if only in the second, otherwise
	 * 7350. The lists are checked in that order, so a name in both gets 2000; overrideEnabled
	 * would turn unmatched models to 2000.
	 */
	private static int toneFrequencyFor(String model, String manufacturer)
	{
		int result = 7350;
		if (!disableDeviceChecks)
		{
			// 2000Hz
			if (model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812") || model.equalsIgnoreCase("2014813") || model.equalsIgnoreCase("2014817") || model.equalsIgnoreCase("3005")
					|| model.equalsIgnoreCase("35G") || model.equalsIgnoreCase("C8817D") || model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20") || model.equalsIgnoreCase("Coolpad 5892")
					|| model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("Coolpad 7620L") || model.equalsIgnoreCase("Coolpad 8017") || model.equalsIgnoreCase("E5670") || model.equalsIgnoreCase("G17")
					|| model.equalsIgnoreCase("G620-L75") || model.equalsIgnoreCase("G621-TL00M") || model.equalsIgnoreCase("G630-U20") || model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GT-I8268")
					|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9168I") || model.equalsIgnoreCase("GT-I9200") || model.equalsIgnoreCase("GT-I9208") || model.equalsIgnoreCase("GT-S6102")
					|| model.equalsIgnoreCase("H30-C00") || model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HM 1SW") || model.equalsIgnoreCase("HTC 5088") || model.equalsIgnoreCase("HTC 7088")
					|| model.equalsIgnoreCase("HTC D820u") || model.equalsIgnoreCase("HUAWEI B199") || model.equalsIgnoreCase("HUAWEI C8816") || model.equalsIgnoreCase("HUAWEI C8816D")
					|| model.equalsIgnoreCase("HUAWEI C8817E") || model.equalsIgnoreCase("HUAWEI G630-T00") || model.equalsIgnoreCase("HUAWEI G716-L070") || model.equalsIgnoreCase("HUAWEI G718")
					|| model.equalsIgnoreCase("HUAWEI SC-CL00") || model.equalsIgnoreCase("HUAWEI T8300") || model.equalsIgnoreCase("HUAWEI T8950") || model.equalsIgnoreCase("HUAWEI Y560-L01")
					|| model.equalsIgnoreCase("IM-A850K") || model.equalsIgnoreCase("IM-A910K") || model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch Tou ch 2")
					|| model.equalsIgnoreCase("K-Touch Tou ch3") || model.equalsIgnoreCase("Lenovo A366t") || model.equalsIgnoreCase("Lenovo A500") || model.equalsIgnoreCase("Lenovo A520")
					|| model.equalsIgnoreCase("Lenovo A560") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo K30-T") || model.equalsIgnoreCase("Lenovo K920")
					|| model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("Lenovo S860e") || model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("Lenovo Z2") || model.equalsIgnoreCase("LG-F160K")
					|| model.equalsIgnoreCase("LG-F200L") || model.equalsIgnoreCase("LG-F240L") || model.equalsIgnoreCase("LG-LS840") || model.equalsIgnoreCase("LG-MS840") || model.equalsIgnoreCase("LG-P990")
					|| model.equalsIgnoreCase("LG-P999") || model.equalsIgnoreCase("LNV-Lenovo A380e") || model.equalsIgnoreCase("LNV-Lenovo A505e") || model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("N5207")
					|| model.equalsIgnoreCase("NX505J") || model.equalsIgnoreCase("R819T") || model.equalsIgnoreCase("S36h") || model.equalsIgnoreCase("S39h") || model.equalsIgnoreCase("SCH-P709")
					|| model.equalsIgnoreCase("SCH-P729") || model.equalsIgnoreCase("SCH-R680") || model.equalsIgnoreCase("SGH-T769") || model.equalsIgnoreCase("SM-A700FD") || model.equalsIgnoreCase("TC55")
					|| model.equalsIgnoreCase("TCL P308L") || model.equalsIgnoreCase("vivo S3") || model.equalsIgnoreCase("vivo V2") || model.equalsIgnoreCase("vivo X510t") || model.equalsIgnoreCase("vivo X5V")
					|| model.equalsIgnoreCase("vivo Y1") || model.equalsIgnoreCase("vivo Y27") || model.equalsIgnoreCase("vivo Y29L") || model.equalsIgnoreCase("VS840 4G") || model.equalsIgnoreCase("VS920 4G")
					|| model.equalsIgnoreCase("VS930 4G") || model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XT390") || model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("XM50t")
					|| model.equalsIgnoreCase("YUSUN--W 800") || model.equalsIgnoreCase("ZTE Grand S") || model.equalsIgnoreCase("ZTE Q505T") || model.equalsIgnoreCase("ZTE Q802T")
					|| model.equalsIgnoreCase("ZTE U817") || model.equalsIgnoreCase("ZTE V988") || model.equalsIgnoreCase("ZTE-T U830") || model.equalsIgnoreCase("ZTE-T U880") || model.equalsIgnoreCase("NX508J")
					|| model.equalsIgnoreCase("SM-E7000") || model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35") || model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("X600")
					|| model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("M5") || model.equalsIgnoreCase("C800") || model.equalsIgnoreCase("vivo Y927") || model.equalsIgnoreCase("XT1008")
					|| model.equalsIgnoreCase("ASUS_Z00AD") || model.equalsIgnoreCase("HUAWEI G630-U00") || model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("YUSUN LA2-W") || model.equalsIgnoreCase("SM-N916S")
					|| model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw") || model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("XT1095") || model.equalsIgnoreCase("D2004")
					|| model.equalsIgnoreCase("X800+") || model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("HTC E9pw") || model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51")
					|| model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01") || model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("8681-M02") || model.equalsIgnoreCase("m2")
					|| model.equalsIgnoreCase("A31c") || model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T") || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn")) || model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33")
					|| model.equalsIgnoreCase("HUAWEI SC-UL10") || model.equalsIgnoreCase("Letv X500") || model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("X900")
					|| model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("SM-A9000") || model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("1501_M02")
					|| model.equalsIgnoreCase("HTC Desire 530") || model.equalsIgnoreCase("HUAWEI TAG-AL00") || model.equalsIgnoreCase("NX529J") || model.equalsIgnoreCase("LG-H860") || model.equalsIgnoreCase("m3")
					|| model.equalsIgnoreCase("IM-A840S") || model.equalsIgnoreCase("ZUK Z2131") || model.equalsIgnoreCase("ONEPLUS A3000") || model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("MX6")
					|| model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X820") || model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("Redmi Pro")
					|| model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Redmi Note 4") || model.equalsIgnoreCase("SM-T713") || model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL")
					|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("DX686") || model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("LG-F160S") || model.equalsIgnoreCase("LG-SU660")
					|| model.equalsIgnoreCase("IM-A850S") || model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A700S")
					|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S") || model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S") || model.equalsIgnoreCase("LGM-K121S")
					|| model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-F510S") || model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("SM-A710S")
					|| model.equalsIgnoreCase("IM-A760S") || model.equalsIgnoreCase("SM-J500N0") || isXperiaZ1(model, manufacturer) || isXperiaZ2(model, manufacturer) || isXperiaZUltra(model, manufacturer))
			{
				result = 2000;
			}
			// 4000Hz
			else if (model.equalsIgnoreCase("2013022") || model.equalsIgnoreCase("2013023") || model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("7260A") || model.equalsIgnoreCase("A690")
					|| model.equalsIgnoreCase("A720") || model.equalsIgnoreCase("along82_tb_jb5") || model.equalsIgnoreCase("AMOI A920W") || model.equalsIgnoreCase("AMOI N890")
					|| model.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || model.equalsIgnoreCase("ADR6400L") || model.equalsIgnoreCase("ASUS_X002") || model.equalsIgnoreCase("AUX V950")
					|| model.equalsIgnoreCase("BIRD A11C") || model.equalsIgnoreCase("C605") || model.equalsIgnoreCase("C771") || model.equalsIgnoreCase("Coolpad 7235")
					|| model.equalsIgnoreCase("Coolpad 7290") || model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296") || model.equalsIgnoreCase("Coolpad 7298A")
					|| model.equalsIgnoreCase("Coolpad 8297") || model.equalsIgnoreCase("Coolpad 8297W") || model.equalsIgnoreCase("Coolpad 8670") || model.equalsIgnoreCase("Coolpad 8675")
					|| model.equalsIgnoreCase("Coolpad 8690") || model.equalsIgnoreCase("Coolpad 9080W") || model.equalsIgnoreCase("Coolpad 9976A") || model.equalsIgnoreCase("Coolpad8295M")
					|| model.equalsIgnoreCase("DOOV C1") || model.equalsIgnoreCase("DOOV D360") || model.equalsIgnoreCase("DOOV D500") || model.equalsIgnoreCase("DOOV S1") || model.equalsIgnoreCase("DOOV S2L")
					|| model.equalsIgnoreCase("DOOV_D50") || model.equalsIgnoreCase("E2053") || model.equalsIgnoreCase("F-05D") || model.equalsIgnoreCase("GN137") || model.equalsIgnoreCase("GN151")
					|| model.equalsIgnoreCase("GN180") || model.equalsIgnoreCase("GN305") || model.equalsIgnoreCase("GN700W") || model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN708T")
					|| model.equalsIgnoreCase("GN800") || model.equalsIgnoreCase("GN9000") || model.equalsIgnoreCase("GT-I9082") || model.equalsIgnoreCase("GT-I9082i") || model.equalsIgnoreCase("GT-I9128")
					|| model.equalsIgnoreCase("GT-N7005") || model.equalsIgnoreCase("GT-S5360") || model.equalsIgnoreCase("GT-S5360B") || model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("GT-S7278")
					|| model.equalsIgnoreCase("GT-S7562") || model.equalsIgnoreCase("GT-S7562i") || model.equalsIgnoreCase("H30-T00") || model.equalsIgnoreCase("H30-U10") || model.equalsIgnoreCase("Hasee_H45_T2")
					|| model.equalsIgnoreCase("HM NOTE 1TD") || model.equalsIgnoreCase("HS-T950") || model.equalsIgnoreCase("HS-T959") || model.equalsIgnoreCase("HS-U970") || model.equalsIgnoreCase("HTC 802d")
					|| model.equalsIgnoreCase("HTC D516t") || model.equalsIgnoreCase("HTC One X+") || model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HUAWEI G610-T00")
					|| model.equalsIgnoreCase("HUAWEI G610-U00") || model.equalsIgnoreCase("HUAWEI G700-T00") || model.equalsIgnoreCase("HUAWEI G750-T00") || model.equalsIgnoreCase("HUAWEI G750-T01")
					|| model.equalsIgnoreCase("HUAWEI G750-T20") || model.equalsIgnoreCase("HUAWEI MT1-U06") || model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI T8951")
					|| model.equalsIgnoreCase("HUAWEI Y320-U01") || model.equalsIgnoreCase("HUAWEI Y320-U151") || model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y511-T00")
					|| model.equalsIgnoreCase("HUAWEI Y516-T00") || model.equalsIgnoreCase("HUAWEI-M835") || model.equalsIgnoreCase("Hyundai H6") || model.equalsIgnoreCase("IQ445") || model.equalsIgnoreCase("Jiayu G2")
					|| model.equalsIgnoreCase("JY_G2F") || model.equalsIgnoreCase("K-Touch U81t") || model.equalsIgnoreCase("K-Touch U9") || model.equalsIgnoreCase("K-Touch W619")
					|| model.equalsIgnoreCase("Lenovo K910") || model.equalsIgnoreCase("LA2-T") || model.equalsIgnoreCase("Lenovo A278t") || model.equalsIgnoreCase("Lenovo A308t")
					|| model.equalsIgnoreCase("Lenovo A316i") || model.equalsIgnoreCase("Lenovo A320t") || model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A360t")
					|| model.equalsIgnoreCase("Lenovo A5800-D") || model.equalsIgnoreCase("Lenovo A590") || model.equalsIgnoreCase("Lenovo A628t") || model.equalsIgnoreCase("Lenovo A630t")
					|| model.equalsIgnoreCase("Lenovo A656") || model.equalsIgnoreCase("Lenovo A660") || model.equalsIgnoreCase("Lenovo A670t") || model.equalsIgnoreCase("Lenovo A680")
					|| model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo A708t") || model.equalsIgnoreCase("Lenovo A750") || model.equalsIgnoreCase("Lenovo A766")
					|| model.equalsIgnoreCase("Lenovo A789") || model.equalsIgnoreCase("Lenovo A798T") || model.equalsIgnoreCase("Lenovo A800") || model.equalsIgnoreCase("Lenovo A820t")
					|| model.equalsIgnoreCase("Lenovo A830") || model.equalsIgnoreCase("Lenovo A850") || model.equalsIgnoreCase("Lenovo A850+") || model.equalsIgnoreCase("Lenovo A880")
					|| model.equalsIgnoreCase("Lenovo A889") || model.equalsIgnoreCase("Lenovo B6000") || model.equalsIgnoreCase("Lenovo B6000-H") || model.equalsIgnoreCase("Lenovo P700")
					|| model.equalsIgnoreCase("Lenovo P700i") || model.equalsIgnoreCase("Lenovo P770") || model.equalsIgnoreCase("Lenovo P780") || model.equalsIgnoreCase("Lenovo S660")
					|| model.equalsIgnoreCase("Lenovo S720") || model.equalsIgnoreCase("Lenovo S820") || model.equalsIgnoreCase("Lenovo S850t") || model.equalsIgnoreCase("Lenovo S880")
					|| model.equalsIgnoreCase("Lenovo S880i") || model.equalsIgnoreCase("Lenovo S890") || model.equalsIgnoreCase("Lenovo S898t") || model.equalsIgnoreCase("Lenovo S898t+")
					|| model.equalsIgnoreCase("Lenovo S920") || model.equalsIgnoreCase("Lenovo S938t") || model.equalsIgnoreCase("Lenovo S939") || model.equalsIgnoreCase("Lenovo S968t") || model.equalsIgnoreCase("LG-D802")
					|| model.equalsIgnoreCase("LG-E739") || model.equalsIgnoreCase("LG-LS970") || model.equalsIgnoreCase("LG-P970") || model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("M1")
					|| model.equalsIgnoreCase("m1 note") || model.equalsIgnoreCase("MAX X7") || model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2") || model.equalsIgnoreCase("MI 2S")
					|| model.equalsIgnoreCase("MI 2SC") || model.equalsIgnoreCase("MI 3") || model.equalsIgnoreCase("MI-One Plus") || model.equalsIgnoreCase("MI2SC") || model.equalsIgnoreCase("MR6012H1C2W1")
					|| model.equalsIgnoreCase("Mswipe") || model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("MX4") || model.equalsIgnoreCase("MyPhone Rio Craze 3G") || model.equalsIgnoreCase("N5117")
					|| model.equalsIgnoreCase("Nexus One") || model.equalsIgnoreCase("Philips W8355") || model.equalsIgnoreCase("Prof700") || model.equalsIgnoreCase("R2017") || model.equalsIgnoreCase("R801")
					|| model.equalsIgnoreCase("R811") || model.equalsIgnoreCase("R817") || model.equalsIgnoreCase("R813T") || model.equalsIgnoreCase("R821T") || model.equalsIgnoreCase("R823T")
					|| model.equalsIgnoreCase("R827T") || model.equalsIgnoreCase("R829T") || model.equalsIgnoreCase("R831S") || model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("R850")
					|| model.equalsIgnoreCase("RAINBOW_T") || model.equalsIgnoreCase("SAMSUNG-SGH-I717") || model.equalsIgnoreCase("SCH-I200") || model.equalsIgnoreCase("SCH-I739") || model.equalsIgnoreCase("ST25i")
					|| model.equalsIgnoreCase("T1") || model.equalsIgnoreCase("T8620") || model.equalsIgnoreCase("T8951") || model.equalsIgnoreCase("T9") || model.equalsIgnoreCase("TCL M2M")
					|| model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M") || model.equalsIgnoreCase("TCL P728M") || model.equalsIgnoreCase("TCL S700") || model.equalsIgnoreCase("TCL S720T")
					|| model.equalsIgnoreCase("TCL S950") || model.equalsIgnoreCase("TCL S960") || model.equalsIgnoreCase("TD009") || model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("TOOKY T85")
					|| model.equalsIgnoreCase("U701") || model.equalsIgnoreCase("U701T") || model.equalsIgnoreCase("U705T") || model.equalsIgnoreCase("U707T") || model.equalsIgnoreCase("U8836D")
					|| model.equalsIgnoreCase("UMI_X1") || model.equalsIgnoreCase("V185") || model.equalsIgnoreCase("V188") || model.equalsIgnoreCase("V62A") || model.equalsIgnoreCase("vivo E3")
					|| model.equalsIgnoreCase("vivo S11t") || model.equalsIgnoreCase("vivo S7") || model.equalsIgnoreCase("vivo S7i(t)") || model.equalsIgnoreCase("vivo S7t") || model.equalsIgnoreCase("vivo S9")
					|| model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo X5pro D") || model.equalsIgnoreCase("vivo X5S L") || model.equalsIgnoreCase("vivo Y13")
					|| model.equalsIgnoreCase("vivo Y15T") || model.equalsIgnoreCase("vivo Y17T") || model.equalsIgnoreCase("vivo Y20T") || model.equalsIgnoreCase("vivo Y22") || model.equalsIgnoreCase("vivo Y3t")
					|| model.equalsIgnoreCase("W960") || model.equalsIgnoreCase("W970") || model.equalsIgnoreCase("XT800") || model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00")
					|| model.equalsIgnoreCase("ZTE G717C") || model.equalsIgnoreCase("ZTE M901C") || model.equalsIgnoreCase("ZTE N5S") || model.equalsIgnoreCase("ZTE N881F") || model.equalsIgnoreCase("ZTE Q201T")
					|| model.equalsIgnoreCase("ZTE Q501T") || model.equalsIgnoreCase("ZTE Q501U") || model.equalsIgnoreCase("ZTE Q503U") || model.equalsIgnoreCase("ZTE Q705U") || model.equalsIgnoreCase("ZTE U5S")
					|| model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U807") || model.equalsIgnoreCase("ZTE U818") || model.equalsIgnoreCase("ZTE U879") || model.equalsIgnoreCase("ZTE U880F1")
					|| model.equalsIgnoreCase("ZTE U960E") || model.equalsIgnoreCase("ZTE U960s3") || model.equalsIgnoreCase("ZTE U968") || model.equalsIgnoreCase("ZTE V967S") || model.equalsIgnoreCase("ZTE-U969")
					|| model.equalsIgnoreCase("M571C") || model.equalsIgnoreCase("SM-J7008") || model.equalsIgnoreCase("Lenovo A318t") || model.equalsIgnoreCase("vivo X3S W") || model.equalsIgnoreCase("L823")
					|| model.equalsIgnoreCase("vivo Y923") || model.equalsIgnoreCase("LG-D331") || model.equalsIgnoreCase("PMID705GTV") || model.equalsIgnoreCase("LG-D680") || model.equalsIgnoreCase("DOOV D800")
					|| model.equalsIgnoreCase("E2104") || model.equalsIgnoreCase("HTC E9t") || model.equalsIgnoreCase("M578C") || model.equalsIgnoreCase("ZTE V815W")
					|| model.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") || model.equalsIgnoreCase("Nexus 6P") || model.equalsIgnoreCase("HUAWEI TIT-AL00") || model.equalsIgnoreCase("vivo X6D")
					|| model.equalsIgnoreCase("HUAWEI TIT-TL00") || model.equalsIgnoreCase("ASUS_Z007") || model.equalsIgnoreCase("Lenovo A2010-a") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
					|| model.equalsIgnoreCase("SHV-E160S") || model.equalsIgnoreCase("SHV-E110S") || isGalaxyS3(model, manufacturer) || isGalaxyTabP7500(model, manufacturer) || isGalaxyTabP3100(model, manufacturer)
					|| isGalaxyNote3(model, manufacturer) || isGalaxyNote4(model, manufacturer) || isGalaxyS6Edge(model, manufacturer))
			{
				result = 4000;
			}
			else
			{
				if (overrideEnabled)
				{
					result = 2000;
				}
			}
		}
		return result;
	}

	/**
	 * True for the listed exact model names, otherwise false. The search tries dual tone only on
	 * isMotorolaFamily handsets, but this table can set it for others at load or on reset.
	 */
	private static boolean isDualToneDevice(String model, String manufacturer)
	{
		boolean result = false;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("Coolpad 8076D") || model.equalsIgnoreCase("DROID Pro") || model.equalsIgnoreCase("DROID RAZR HD") || model.equalsIgnoreCase("DROID X2")
					|| model.equalsIgnoreCase("droid2") || model.equalsIgnoreCase("DROIDX") || model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9200") || model.equalsIgnoreCase("HTC T329t")
					|| model.equalsIgnoreCase("HTC T528w") || model.equalsIgnoreCase("LG-F200L") || model.equalsIgnoreCase("LG-P920") || model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("MB612")
					|| model.equalsIgnoreCase("MB855") || model.equalsIgnoreCase("mb860") || model.equalsIgnoreCase("ME525+") || model.equalsIgnoreCase("ME600") || model.equalsIgnoreCase("ME722")
					|| model.equalsIgnoreCase("MI 2SC") || model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("Motorola Electrify") || model.equalsIgnoreCase("MT620")
					|| model.equalsIgnoreCase("MT680") || model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("Q10") || model.equalsIgnoreCase("SGH-T769") || model.equalsIgnoreCase("ST25i")
					|| model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XT1058") || model.equalsIgnoreCase("XT1092") || model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("XT800")
					|| model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("ZTE Grand S") || model.equalsIgnoreCase("ZTE U880F1") || model.equalsIgnoreCase("ZTE V988") || model.equalsIgnoreCase("A51")
					|| model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("A31c") || model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("ZUK Z2131"))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * DiffNew4K for five exact model names, NORMAL otherwise; DiffNew2K only arises from the
	 * search or a token.
	 */
	private static ToneGenerator.EncodingMode encodingModeFor(String model, String manufacturer)
	{
		ToneGenerator.EncodingMode result = ToneGenerator.EncodingMode.NORMAL;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("along82_tb_jb5") || model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("E2104"))
			{
				result = ToneGenerator.EncodingMode.DiffNew4K;
			}
		}
		return result;
	}

	/**
	 * First match wins: 34 for the long list and two series checks, 46 for one model, 32 for four,
	 * otherwise 0.
	 */
	private static int encodingFlagFor(String model, String manufacturer)
	{
		int result = 0;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GT-I8268") || model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9168I") || model.equalsIgnoreCase("GT-S6102")
					|| model.equalsIgnoreCase("HUAWEI T8300") || model.equalsIgnoreCase("Lenovo A366t") || model.equalsIgnoreCase("LNV-Lenovo A380e") || model.equalsIgnoreCase("MT620")
					|| model.equalsIgnoreCase("SCH-R680") || model.equalsIgnoreCase("vivo X510t") || model.equalsIgnoreCase("VS930 4G") || model.equalsIgnoreCase("XT390")
					|| model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("M5") || model.equalsIgnoreCase("C800") || model.equalsIgnoreCase("vivo Y927") || model.equalsIgnoreCase("ASUS_Z00AD")
					|| model.equalsIgnoreCase("HUAWEI G630-U00") || model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("SM-N916S") || model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw")
					|| model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("X800+") || model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("HTC E9pw")
					|| model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01") || model.equalsIgnoreCase("G620S-UL00")
					|| model.equalsIgnoreCase("8681-M02") || model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("A31c") || model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T")
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon")) || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
					|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33") || model.equalsIgnoreCase("HUAWEI SC-UL10") || model.equalsIgnoreCase("Letv X500")
					|| model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("X900") || model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("SM-A9000")
					|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("1501_M02") || model.equalsIgnoreCase("HTC Desire 530") || model.equalsIgnoreCase("HUAWEI TAG-AL00")
					|| model.equalsIgnoreCase("NX529J") || model.equalsIgnoreCase("LG-H860") || model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("IM-A840S") || model.equalsIgnoreCase("ZUK Z2131")
					|| model.equalsIgnoreCase("ONEPLUS A3000") || model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("MX6") || model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X820")
					|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("Redmi Pro") || model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Redmi Note 4")
					|| model.equalsIgnoreCase("SM-T713") || model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("DX686")
					|| model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("LG-F160S") || model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("IM-A850S") || model.equalsIgnoreCase("IM-A870S")
					|| model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A700S") || model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S")
					|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S") || model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S")
					|| model.equalsIgnoreCase("LG-F510S") || model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("SM-A710S") || model.equalsIgnoreCase("IM-A760S") || model.equalsIgnoreCase("SM-J500N0")
					|| model.equalsIgnoreCase("V.35") || isXperiaZ1(model, manufacturer) || isXperiaZUltra(model, manufacturer))
			{
				result = 34;
			}
			else if (model.equalsIgnoreCase("YUSUN LA2-W"))
			{
				result = 46;
			}
			else if (model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("X600") || model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("XT1095"))
			{
				result = 32;
			}
		}
		return result;
	}

	/**
	 * Returns 6 for the listed exact model names, for several series checks and for any model
	 * whose upper-cased name starts with the listed prefix, otherwise 1.
	 */
	private static int variantFor(String model, String manufacturer)
	{
		int result = 1;
		if (!disableDeviceChecks)
		{
			if (model.equalsIgnoreCase("2013023") || model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812") || model.equalsIgnoreCase("2014813")
					|| model.equalsIgnoreCase("2014817") || model.equalsIgnoreCase("3005") || model.equalsIgnoreCase("35G") || model.equalsIgnoreCase("ADR6410LVW") || model.equalsIgnoreCase("AMOI N890")
					|| model.equalsIgnoreCase("AUX V950") || model.equalsIgnoreCase("C8817D") || model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20") || model.equalsIgnoreCase("Coolpad 5892")
					|| model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296") || model.equalsIgnoreCase("Coolpad 7298A")
					|| model.equalsIgnoreCase("Coolpad 7620L") || model.equalsIgnoreCase("Coolpad 8297") || model.equalsIgnoreCase("Coolpad 8297W") || model.equalsIgnoreCase("Coolpad 8670")
					|| model.equalsIgnoreCase("Coolpad 8675") || model.equalsIgnoreCase("Coolpad 8690") || model.equalsIgnoreCase("Coolpad 9976A") || model.equalsIgnoreCase("Coolpad8295M")
					|| model.equalsIgnoreCase("Coolpad8720Q") || model.equalsIgnoreCase("DOOV C1") || model.equalsIgnoreCase("DOOV D500") || model.equalsIgnoreCase("DOOV S1") || model.equalsIgnoreCase("DOOV S2L")
					|| model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("E2053") || model.equalsIgnoreCase("G17") || model.equalsIgnoreCase("G621-TL00M") || model.equalsIgnoreCase("G630-U20")
					|| model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GN137") || model.equalsIgnoreCase("GN151") || model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN9000")
					|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9128") || model.equalsIgnoreCase("GT-I9200") || model.equalsIgnoreCase("GT-I9220") || model.equalsIgnoreCase("GT-I9300")
					|| model.equalsIgnoreCase("GT-I9300I") || model.equalsIgnoreCase("GT-I9308") || model.equalsIgnoreCase("GT-N7005") || model.equalsIgnoreCase("GT-P5210") || model.equalsIgnoreCase("GT-P5220")
					|| model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("GT-S7278") || model.equalsIgnoreCase("H30-C00") || model.equalsIgnoreCase("H30-T00") || model.equalsIgnoreCase("H30-U10")
					|| model.equalsIgnoreCase("Hasee_H45_T2") || model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HM 1SW") || model.equalsIgnoreCase("HTC 5088") || model.equalsIgnoreCase("HTC 802d")
					|| model.equalsIgnoreCase("HTC 8060") || model.equalsIgnoreCase("HTC 9060") || model.equalsIgnoreCase("HTC D516t") || model.equalsIgnoreCase("HTC D610t") || model.equalsIgnoreCase("HTC D816t")
					|| model.equalsIgnoreCase("HTC D816v") || model.equalsIgnoreCase("HTC D816w") || model.equalsIgnoreCase("HTC D826t") || model.equalsIgnoreCase("HTC M8Sd") || model.equalsIgnoreCase("HTC M8St")
					|| model.equalsIgnoreCase("HTC M8t") || model.equalsIgnoreCase("HTC_M8x") || model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC One X+") || model.equalsIgnoreCase("HTC One_M8")
					|| model.equalsIgnoreCase("HTC T329t") || model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("HTC6435LVW") || model.equalsIgnoreCase("HUAWEI C8816") || model.equalsIgnoreCase("HUAWEI C8816D")
					|| model.equalsIgnoreCase("HUAWEI C8817E") || model.equalsIgnoreCase("HUAWEI G510-0010") || model.equalsIgnoreCase("HUAWEI G610-T00") || model.equalsIgnoreCase("HUAWEI G610-U00")
					|| model.equalsIgnoreCase("HUAWEI G630-T00") || model.equalsIgnoreCase("HUAWEI G716-L070") || model.equalsIgnoreCase("HUAWEI G718") || model.equalsIgnoreCase("HUAWEI G750-T20")
					|| model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI SC-CL00") || model.equalsIgnoreCase("HUAWEI U8661") || model.equalsIgnoreCase("HUAWEI U9200")
					|| model.equalsIgnoreCase("HUAWEI Y320-U01") || model.equalsIgnoreCase("HUAWEI Y320-U151") || model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y511-T00")
					|| model.equalsIgnoreCase("HUAWEI Y516-T00") || model.equalsIgnoreCase("HUAWEI Y560-L01") || model.equalsIgnoreCase("HS-T959") || model.equalsIgnoreCase("HS-U970") || model.equalsIgnoreCase("HS-X8T")
					|| model.equalsIgnoreCase("JY_G2F") || model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch Tou ch 2") || model.equalsIgnoreCase("K-Touch Tou ch3")
					|| model.equalsIgnoreCase("K-Touch W619") || model.equalsIgnoreCase("K-Touch W95") || model.equalsIgnoreCase("Lenovo K910") || model.equalsIgnoreCase("KR-CONOR E188") || model.equalsIgnoreCase("LA2-T")
					|| model.equalsIgnoreCase("Lenovo A278t") || model.equalsIgnoreCase("Lenovo A308t") || model.equalsIgnoreCase("Lenovo A316i") || model.equalsIgnoreCase("Lenovo A320t")
					|| model.equalsIgnoreCase("Lenovo A360t") || model.equalsIgnoreCase("Lenovo A366t") || model.equalsIgnoreCase("Lenovo A500") || model.equalsIgnoreCase("Lenovo A560")
					|| model.equalsIgnoreCase("Lenovo A5800-D") || model.equalsIgnoreCase("Lenovo A628t") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo A670t")
					|| model.equalsIgnoreCase("Lenovo A708t") || model.equalsIgnoreCase("Lenovo A765e") || model.equalsIgnoreCase("Lenovo A766") || model.equalsIgnoreCase("Lenovo A788t")
					|| model.equalsIgnoreCase("Lenovo A820t") || model.equalsIgnoreCase("Lenovo A828t") || model.equalsIgnoreCase("Lenovo A830") || model.equalsIgnoreCase("Lenovo A850+")
					|| model.equalsIgnoreCase("Lenovo A880") || model.equalsIgnoreCase("Lenovo A889") || model.equalsIgnoreCase("Lenovo B6000") || model.equalsIgnoreCase("Lenovo B6000-H")
					|| model.equalsIgnoreCase("Lenovo K30-T") || model.equalsIgnoreCase("Lenovo K920") || model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("Lenovo P700")
					|| model.equalsIgnoreCase("Lenovo S660") || model.equalsIgnoreCase("Lenovo S820") || model.equalsIgnoreCase("Lenovo S860e") || model.equalsIgnoreCase("Lenovo S898t+")
					|| model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("Lenovo S938t") || model.equalsIgnoreCase("Lenovo S939") || model.equalsIgnoreCase("Lenovo S968t") || model.equalsIgnoreCase("Lenovo Z2")
					|| model.equalsIgnoreCase("LG-D802") || model.equalsIgnoreCase("LG-E970") || model.equalsIgnoreCase("LG-E975") || model.equalsIgnoreCase("LG-F160K") || model.equalsIgnoreCase("LG-F200L")
					|| model.equalsIgnoreCase("LG-H959") || model.equalsIgnoreCase("LG-P990") || model.equalsIgnoreCase("LNV-Lenovo A380e") || model.equalsIgnoreCase("LNV-Lenovo A780e") || model.equalsIgnoreCase("LT26i")
					|| model.equalsIgnoreCase("LT28at") || model.equalsIgnoreCase("LT30at") || model.equalsIgnoreCase("M1") || model.equalsIgnoreCase("m1 note") || model.equalsIgnoreCase("MB855")
					|| model.equalsIgnoreCase("MediaPad 10 LINK") || model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2SC") || model.equalsIgnoreCase("MI 4LTE") || model.equalsIgnoreCase("MI 4W")
					|| model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MyPhone Rio Craze 3G") || model.equalsIgnoreCase("N5117") || model.equalsIgnoreCase("NX505J")
					|| model.equalsIgnoreCase("R2017") || model.equalsIgnoreCase("R819T") || model.equalsIgnoreCase("R827T") || model.equalsIgnoreCase("R831S") || model.equalsIgnoreCase("R833T")
					|| model.equalsIgnoreCase("R850") || model.equalsIgnoreCase("S36h") || model.equalsIgnoreCase("S39h") || model.equalsIgnoreCase("SCH-I415") || model.equalsIgnoreCase("SCH-I739")
					|| model.equalsIgnoreCase("SCH-I869") || model.equalsIgnoreCase("SCH-i889") || model.equalsIgnoreCase("SCH-P729") || model.equalsIgnoreCase("SM-A5000") || model.equalsIgnoreCase("SM-A700FD")
					|| model.equalsIgnoreCase("SM-G5108Q") || model.equalsIgnoreCase("SM-G5308W") || model.equalsIgnoreCase("SM-G7508Q") || model.equalsIgnoreCase("T1") || model.equalsIgnoreCase("T8620")
					|| model.equalsIgnoreCase("TC55") || model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M") || model.equalsIgnoreCase("TCL P308L") || model.equalsIgnoreCase("TCL P728M")
					|| model.equalsIgnoreCase("TCL S700") || model.equalsIgnoreCase("TCL S720T") || model.equalsIgnoreCase("TCL S950") || model.equalsIgnoreCase("TCL S960") || model.equalsIgnoreCase("U701")
					|| model.equalsIgnoreCase("U707T") || model.equalsIgnoreCase("U8510") || model.equalsIgnoreCase("V188") || model.equalsIgnoreCase("vivo E3") || model.equalsIgnoreCase("vivo S7")
					|| model.equalsIgnoreCase("vivo S9") || model.equalsIgnoreCase("vivo V2") || model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("vivo X3L") || model.equalsIgnoreCase("vivo X3V")
					|| model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo X5Max L") || model.equalsIgnoreCase("vivo X5pro D") || model.equalsIgnoreCase("vivo X5S L") || model.equalsIgnoreCase("vivo X5V")
					|| model.equalsIgnoreCase("vivo X710L") || model.equalsIgnoreCase("vivo Y13") || model.equalsIgnoreCase("vivo Y13L") || model.equalsIgnoreCase("vivo Y15T") || model.equalsIgnoreCase("vivo Y20T")
					|| model.equalsIgnoreCase("vivo Y22") || model.equalsIgnoreCase("vivo Y23L") || model.equalsIgnoreCase("vivo Y27") || model.equalsIgnoreCase("vivo Y29L") || model.equalsIgnoreCase("VS840 4G")
					|| model.equalsIgnoreCase("VS920 4G") || model.equalsIgnoreCase("VS930 4G") || model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XM50h") || model.equalsIgnoreCase("XM50t")
					|| model.equalsIgnoreCase("XT1032") || model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00")
					|| model.equalsIgnoreCase("ZTE G717C") || model.equalsIgnoreCase("ZTE Grand S") || model.equalsIgnoreCase("ZTE N880G") || model.equalsIgnoreCase("ZTE N881F") || model.equalsIgnoreCase("ZTE N980")
					|| model.equalsIgnoreCase("ZTE Q201T") || model.equalsIgnoreCase("ZTE Q501T") || model.equalsIgnoreCase("ZTE Q501U") || model.equalsIgnoreCase("ZTE Q503U") || model.equalsIgnoreCase("ZTE Q505T")
					|| model.equalsIgnoreCase("ZTE Q802T") || model.equalsIgnoreCase("ZTE U5S") || model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U807") || model.equalsIgnoreCase("ZTE U818")
					|| model.equalsIgnoreCase("ZTE U879") || model.equalsIgnoreCase("ZTE U960s2") || model.equalsIgnoreCase("ZTE U968") || model.equalsIgnoreCase("ZTE U988S") || model.equalsIgnoreCase("ZTE V967S")
					|| model.equalsIgnoreCase("ZTE-U969") || model.equalsIgnoreCase("SM-A5009") || model.equalsIgnoreCase("SM-A500M") || model.equalsIgnoreCase("SM-E500M") || model.equalsIgnoreCase("MotoE2")
					|| model.equalsIgnoreCase("SM-E7000") || model.equalsIgnoreCase("SM-G5306W") || model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35") || model.equalsIgnoreCase("M571C")
					|| model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("HTC M9w") || model.equalsIgnoreCase("HTC,HTC Desire EYE") || model.equalsIgnoreCase("X600") || model.equalsIgnoreCase("ASUS_Z00ADB")
					|| model.equalsIgnoreCase("L823") || model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("SM-E7009") || model.equalsIgnoreCase("SM-N9100") || model.equalsIgnoreCase("vivo Y923")
					|| model.equalsIgnoreCase("vivo X3S W") || model.equalsIgnoreCase("SM-A8000") || model.equalsIgnoreCase("SM-N9108V") || model.equalsIgnoreCase("SM-N9106W") || model.equalsIgnoreCase("vivo Y927")
					|| model.equalsIgnoreCase("D5106") || model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("PMID705GTV") || model.equalsIgnoreCase("LG-D680") || model.equalsIgnoreCase("ASUS_Z00AD")
					|| model.equalsIgnoreCase("HUAWEI G630-U00") || model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("vivo X5Max V") || model.equalsIgnoreCase("HTC 809d") || model.equalsIgnoreCase("SM-N9150")
					|| model.equalsIgnoreCase("HTC D820t") || model.equalsIgnoreCase("HTC 8088") || model.equalsIgnoreCase("SM-N916S") || model.equalsIgnoreCase("HTC M8d") || model.equalsIgnoreCase("HTC M8Sw")
					|| model.equalsIgnoreCase("DOOV D800") || model.equalsIgnoreCase("HTC D826d") || model.equalsIgnoreCase("XT1079") || model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("MotoE2")
					|| model.equalsIgnoreCase("XT1095") || model.equalsIgnoreCase("E2104") || model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("E2306") || model.equalsIgnoreCase("X800+")
					|| model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01")
					|| model.equalsIgnoreCase("M578C") || model.equalsIgnoreCase("8681-M02") || model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("A31c")
					|| model.equalsIgnoreCase("ZTE V815W") || model.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") || model.equalsIgnoreCase("MediaPad 10 Link+") || model.equalsIgnoreCase("X1 7.0")
					|| model.equalsIgnoreCase("ZTE Q806T") || model.equalsIgnoreCase("Nexus 6P") || (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
					|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn")) || model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33")
					|| model.equalsIgnoreCase("SM-G6000") || model.equalsIgnoreCase("HUAWEI TIT-AL00") || model.equalsIgnoreCase("vivo X6D") || model.equalsIgnoreCase("HUAWEI SC-UL10")
					|| model.equalsIgnoreCase("HUAWEI TIT-TL00") || model.equalsIgnoreCase("Letv X500") || model.equalsIgnoreCase("SM-J3109") || model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("PRO 5")
					|| model.equalsIgnoreCase("X900") || model.equalsIgnoreCase("ASUS_Z007") || model.equalsIgnoreCase("SM-A5100") || model.equalsIgnoreCase("SM-A7100") || model.equalsIgnoreCase("SM-A9000")
					|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("Lenovo A2010-a") || model.equalsIgnoreCase("SM-G9300") || model.equalsIgnoreCase("SM-N915S") || model.equalsIgnoreCase("PRO 6")
					|| model.equalsIgnoreCase("LG-H860") || model.equalsIgnoreCase("LG-F700K") || model.equalsIgnoreCase("LG-H868") || model.equalsIgnoreCase("IM-A840S") || model.equalsIgnoreCase("ZUK Z2131")
					|| model.equalsIgnoreCase("ONEPLUS A3000") || model.equalsIgnoreCase("SM-G530F") || model.equalsIgnoreCase("SM-A500F") || model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("GN8003")
					|| model.equalsIgnoreCase("MX6") || model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X620") || model.equalsIgnoreCase("Le X820") || model.equalsIgnoreCase("LG-F600L")
					|| model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("Redmi Pro") || model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Redmi Note 4") || model.equalsIgnoreCase("PRO 6s")
					|| model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("LG-F800S") || model.equalsIgnoreCase("PRO 6 Plus") || model.equalsIgnoreCase("LG-F800K")
					|| model.equalsIgnoreCase("LG-F800") || model.equalsIgnoreCase("LG-F800S") || model.equalsIgnoreCase("LG-F800L") || model.equalsIgnoreCase("LG-H910") || model.equalsIgnoreCase("LG-H915")
					|| model.equalsIgnoreCase("LG-H990DS") || model.equalsIgnoreCase("LG-H990N") || model.equalsIgnoreCase("LG-H990T") || model.equalsIgnoreCase("LG-LS997") || model.equalsIgnoreCase("LG-VS995")
					|| model.equalsIgnoreCase("LG-US996") || model.equalsIgnoreCase("LG-H918") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || model.equalsIgnoreCase("LGM-G600S") || model.equalsIgnoreCase("SM-G955N")
					|| model.equalsIgnoreCase("LG-F510S") || model.equalsIgnoreCase("SM-G950N") || model.equalsIgnoreCase("LG-F160S") || model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("LG-F180S")
					|| model.equalsIgnoreCase("LG-F700S") || model.equalsIgnoreCase("IM-100S") || model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("IM-A890S") || model.equalsIgnoreCase("IM-A910S")
					|| model.equalsIgnoreCase("IM-A850S") || model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SM-A500S") || model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SHV-E160S")
					|| model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A800S") || model.equalsIgnoreCase("SM-G850S") || model.equalsIgnoreCase("SHV-E110S") || model.equalsIgnoreCase("SM-A700S")
					|| model.equalsIgnoreCase("SM-G600S") || model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S") || model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
					|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-H900") || model.equalsIgnoreCase("LG-H901")
					|| model.equalsIgnoreCase("LG-H960") || model.equalsIgnoreCase("LG-F600") || model.equalsIgnoreCase("LG-F600S") || model.equalsIgnoreCase("LG-F600K") || model.equalsIgnoreCase("LG-F600L")
					|| model.equalsIgnoreCase("LG-VS990") || model.equalsIgnoreCase("LG-H961N") || model.equalsIgnoreCase("LG-H961S") || model.equalsIgnoreCase("LG-H962") || model.equalsIgnoreCase("LG-H968")
					|| model.equalsIgnoreCase("SM-A500L") || model.equalsIgnoreCase("IM-A900K") || model.equalsIgnoreCase("SM-N920K") || model.equalsIgnoreCase("ONEPLUS A5000") || isMotoX(model, manufacturer)
					|| isGalaxyS3(model, manufacturer) || isGalaxyS5(model, manufacturer) || isGalaxyTabP5100(model, manufacturer) || isGalaxyNote3(model, manufacturer) || isGalaxyNote4(model, manufacturer)
					|| isXperiaZ1(model, manufacturer) || isXperiaZ2(model, manufacturer) || isXperiaZUltra(model, manufacturer) || model.toUpperCase(Locale.ENGLISH).startsWith("SM-G906"))
			{
				result = 6;
			}
		}
		return result;
	}

	/**
	 * Maps toneFrequency and dualTone to profileCode: bit 0 is set exactly when dualTone is true,
	 * bit 1 when the frequency is 2000, and 0x10 when it is neither 2000 nor 4000. So single 4000
	 * gives 0x00, dual 2000 gives 0x03, and single 7350 gives 0x10.
	 */
	private static void updateProfileCode()
	{
		if (dualTone)
		{
			if (toneFrequency == 2000)
			{
				profileCode = 0x03;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = 0x01;
			}
			else
			{
				profileCode = 0x11;
			}
		}
		else
		{
			if (toneFrequency == 2000)
			{
				profileCode = 0x02;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = 0x00;
			}
			else
			{
				profileCode = 0x10;
			}
		}
	}

	/**
	 * Reinitialises the recorder's encoder and then sleeps 200 ms. An interrupt prints a trace and
	 * the method returns normally.
	 */
	private static void prepareStream()
	{
		audioRecorder.initEncoder();
		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stops the recorder, waits 200 ms, starts it again and waits another 200 ms, so each call
	 * takes at least 400 ms. Any exception from start is discarded, so the caller cannot tell
	 * whether the restart worked.
	 */
	private static void playTone()
	{
		audioRecorder.stop();

		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		try
		{
			audioRecorder.start();
		}
		catch (Exception e)
		{
		}

		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With no stored result, or with resetAll true, reloads the model defaults and empties
	 * resultToken; otherwise copies the saved* values into the live fields. resetAll leaves
	 * hasSavedSettings set, so a later loadSettings(false) still returns the stored values.
	 */
	protected static void loadSettings(boolean resetAll)
	{
		if (!hasSavedSettings || resetAll)
		{
			isLegacyDevice = isKnownLegacy(Build.MODEL, Build.MANUFACTURER);
			sampleRate = sampleRateFor(Build.MODEL, Build.MANUFACTURER);
			gainLevel = gainFor(Build.MODEL, Build.MANUFACTURER);
			repeatCount = repeatCountFor(Build.MODEL, Build.MANUFACTURER);
			invertSignal = isSpecialDevice(Build.MODEL, Build.MANUFACTURER);
			frameSize = frameSizeFor(Build.MODEL, Build.MANUFACTURER);
			gapSize = gapSizeFor(Build.MODEL, Build.MANUFACTURER);
			toneFrequency = toneFrequencyFor(Build.MODEL, Build.MANUFACTURER);
			dualTone = isDualToneDevice(Build.MODEL, Build.MANUFACTURER);
			encodingMode = encodingModeFor(Build.MODEL, Build.MANUFACTURER);
			encodingFlag = encodingFlagFor(Build.MODEL, Build.MANUFACTURER);
			variant = variantFor(Build.MODEL, Build.MANUFACTURER);

			resultToken = "";
		}
		else
		{
			isLegacyDevice = savedIsLegacy;
			sampleRate = savedSampleRate;
			gainLevel = savedGainLevel;
			repeatCount = savedRepeatCount;
			invertSignal = savedInvertSignal;
			frameSize = savedFrameSize;
			gapSize = savedGapSize;
			toneFrequency = savedToneFrequency;
			dualTone = savedDualTone;
			encodingMode = savedEncodingMode;
			encodingFlag = savedEncodingFlag;
			variant = savedVariant;
		}

		// Same restart condition as restoreSettings. Here profileCode is computed only after the
		// restart, unlike restoreSettings, which refreshes it first.
		if (ResultCallback.signalGenerator == null && callback.getConnectionType() == ResultCallback.ConnectionType.AUDIO)
		{
			prepareStream();

			playTone();
		}

		// Same mapping as updateProfileCode, written out inline; it must stay in step with that
		// method and the static block.
		if (dualTone)
		{
			if (toneFrequency == 2000)
			{
				profileCode = 0x03;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = 0x01;
			}
			else
			{
				profileCode = 0x11;
			}
		}
		else
		{
			if (toneFrequency == 2000)
			{
				profileCode = 0x02;
			}
			else if (toneFrequency == 4000)
			{
				profileCode = 0x00;
			}
			else
			{
				profileCode = 0x10;
			}
		}
	}
}
