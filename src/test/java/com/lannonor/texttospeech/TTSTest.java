/*
 * Tests the TTS plug-in on Robolectric. setUp clears TTS's static fields by reflection so each
 * test starts with no engine and with utterance ids counting from 1. It also installs two engine
 * services and US English, and registers Speaker's utterance methods. Tests fire each engine's
 * initialisation by hand through initialize, which also runs the main looper and returns every
 * Unity message so far. Messages pile up over a whole test, so the expected lists cover every call
 * made in it.
 */
package com.lannonor.texttospeech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The shadow below replaces Robolectric's own for every TextToSpeech in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTSTest.EngineShadow.class)
public class TTSTest {

    /** Robolectric's engine does not answer getLanguage or getDefaultLanguage: this one does. */
    @Implements(TextToSpeech.class)
    public static class EngineShadow extends ShadowTextToSpeech {
        @Implementation
        protected Locale getLanguage() {
            // This answers the language last set on this engine.
            return getCurrentLanguage();
        }

        @Implementation
        protected Locale getDefaultLanguage() {
            return Locale.US;
        }
    }

    private Activity activity;
    private TTS tts;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        TtsExample.installEngine(activity, "com.google.android.tts", true);
        TtsExample.installEngine(activity, "com.example.othertts", false);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Static fields outlive a test, so they are cleared here to make instance() build a new
        // TTS and to start the ids at 0, which makes the first utterance 1.
        ReflectionHelpers.setStaticField(TTS.class, "instance", null);
        ReflectionHelpers.setStaticField(TTS.class, "textToSpeech", null);
        ReflectionHelpers.setStaticField(TTS.class, "utteranceId", 0L);
        tts = TTS.instance();
        tts.setContext(activity);
        tts.RegisterUtteranceListeners("Speaker", "OnStart", "OnError", "OnDone");
    }

    /**
     * Always the engine made most recently, so call it after the Speak that is meant.
     */
    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static List<String> initialize(int status) {
        TtsExample.initialize(status);
        // The looper is run so that messages posted to the main thread are counted.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityHost.messages();
    }

    @Test
    public void speakUsesTheEngineLanguageVoiceSpeedPitchAndVolume() {
        Voice voice = new Voice("en-us-x-sfg", Locale.US, 400, 200, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(voice);
        // This warm-up makes an engine for SetVoice and SetTTSEngineByName to act on.
        tts.Speak("warm up");
        initialize(TextToSpeech.SUCCESS);
        assertTrue(tts.SetVoice("en-us-x-sfg"));
        assertTrue(tts.SetTTSEngineByName("othertts", false));
        // Speed and Pitch are multiplied by 100 into the engine's rate and pitch (1.5 becomes 150
        // and 0.5 becomes 50), and the volume string "0.25" becomes the float 0.25.
        tts.Speed = 1.5f;
        tts.Pitch = 0.5f;
        tts.volume = "0.25";

        tts.Speak("Hello");
        initialize(TextToSpeech.SUCCESS);

        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The second engine was built with the package that SetTTSEngineByName chose.
        assertEquals("com.example.othertts", ReflectionHelpers.getField(textToSpeech, "mRequestedEngine"));
        assertEquals("Hello", engine().getLastSpokenText());
        assertEquals(Locale.US, engine().getCurrentLanguage());
        // The language and voice set on the first engine carry over to the new one.
        assertEquals(voice, engine().getCurrentVoice());
        Bundle engineParams = ReflectionHelpers.getField(textToSpeech, "mParams");
        assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(0.25f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // Two utterances, ids 1 and 2, each report start then done.
        assertEquals(Arrays.asList("Speaker.OnStart(1)", "Speaker.OnDone(1)", "Speaker.OnStart(2)", "Speaker.OnDone(2)"), UnityHost.messages());
    }

    @Test
    public void speakingAgainShutsThePreviousEngineDownSoOnlyTheNewOneSpeaks() {
        tts.Speak("First");
        ShadowTextToSpeech first = engine();
        tts.Speak("Second");
        // The first engine is shut down at the second Speak, before the first one ever
        // initialised.
        assertTrue(first.isShutdown());
        initialize(TextToSpeech.SUCCESS);
        assertEquals(Collections.singletonList("Second"), engine().getSpokenTextList());
        assertNull(first.getLastSpokenText());
    }

    @Test
    public void speakWithCallbackReportsEachInitialisationsOwnResult() {
        tts.SpeakWithCallback("Hello", "Game", "OnSpoken");
        // A failed init sends the text "TTS Initialization failed!" to the callback and speaks
        // nothing.
        assertEquals(Collections.singletonList("Game.OnSpoken(TTS Initialization failed!)"), initialize(TextToSpeech.ERROR));
        assertNull(engine().getLastSpokenText());

        tts.SpeakWithCallback("Hello again", "Game", "OnSpoken");
        List<String> messages = initialize(TextToSpeech.SUCCESS);
        // Index 0 still holds the first failure, and index 1 is the empty-message success.
        assertEquals("Game.OnSpoken()", messages.get(1));
        assertEquals("Hello again", engine().getLastSpokenText());
    }

    @Test
    public void initializeWithSettingsReportsTheWarmUpToItsOwnListenerOnly() {
        tts.InitializeWithSettings("warm up", "Game", "OnInit");
        initialize(TextToSpeech.ERROR);
        tts.RegisterInitializationCompleteListener("Speaker", "OnReady");
        tts.InitializeWithSettings("warm up", "Game", "OnInit");
        initialize(TextToSpeech.SUCCESS);
        assertEquals("warm up", engine().getLastSpokenText());
        // The warm-up utterance uses the id "Initializing"; its error reaches the ready listener
        // as false.
        engine().getUtteranceProgressListener().onError("Initializing");

        // The first failure reaches only Game.OnInit, because Speaker.OnReady is registered later;
        // the warm-up sends no Speaker.OnStart or OnDone.
        assertEquals(Arrays.asList("Game.OnInit(TTS Initialization failed!)", "Game.OnInit()", "Speaker.OnReady(true)",
                "Speaker.OnReady(false)"), UnityHost.messages());
    }

    @Test
    public void synthesizeToFileAnswersTrueOrFalse() {
        File file = new File(activity.getCacheDir(), "hello.wav");
        tts.SynthesizeToFile("Hello", "", "Game", "OnSaved");
        // An empty path makes no engine, yet the callback still gets false, which is the first
        // message.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        tts.SynthesizeToFile("Hello", file.getPath(), "Game", "OnSaved");
        initialize(TextToSpeech.SUCCESS);
        assertEquals(file, engine().getLastSynthesizeToFile());

        tts.SynthesizeToFile("Hello", file.getPath(), "Game", "OnSaved");
        // An init error on the third call reports false.
        initialize(TextToSpeech.ERROR);

        assertEquals(Arrays.asList("Game.OnSaved(false)", "Game.OnSaved(true)", "Game.OnSaved(false)"), UnityHost.messages());
    }

    @Test
    public void languagesAreSetAndCheckedOnTheEngine() {
        // Before any engine exists, SetLanguage answers "" and no language counts as available.
        assertEquals("", tts.SetLanguage("ENGLISH_US"));
        assertFalse(tts.IsLanguageAvailable("ENGLISH_US"));
        tts.Speak("Hello");
        // French is added after the engine exists; availability is checked when asked, not when
        // the engine is made.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);

        assertEquals("LANG_COUNTRY_VAR_AVAILABLE", tts.SetLanguage("ENGLISH_US"));
        // Only the language fr is available and the country is not, so the answer is
        // LANG_AVAILABLE, yet the engine is set to fr-CA.
        assertEquals("LANG_AVAILABLE", tts.SetLanguageFromCustomLocale("fr", "CA"));
        assertEquals(Locale.CANADA_FRENCH, engine().getCurrentLanguage());
        assertEquals("LANG_NOT_SUPPORTED", tts.SetLanguage("GERMAN"));
        assertTrue(tts.IsLanguageAvailable("FRENCH"));
        assertFalse(tts.IsLanguageAvailable("JAPANESE"));
        assertTrue(tts.IsCustomLanguageAvailable("en", "US"));
        assertFalse(tts.IsCustomLanguageAvailable("de", "DE"));
    }

    @Test
    public void aLanguageTheNextEngineLacksFallsBackToThePreviousOne() {
        tts.Speak("Hello");
        initialize(TextToSpeech.SUCCESS);
        // German is not available at this point, so it is not applied.
        tts.SetLanguage("GERMAN");

        tts.Speak("Hallo");
        initialize(TextToSpeech.SUCCESS);
        // The new engine keeps US English because German is still missing.
        assertEquals(Locale.US, engine().getCurrentLanguage());

        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        tts.Speak("Hallo");
        initialize(TextToSpeech.SUCCESS);
        // Once German is available, the next engine takes it.
        assertEquals(Locale.GERMAN, engine().getCurrentLanguage());
    }

    @Test
    public void enginesAreListedAndChosenByName() {
        // Before any engine exists there is a fixed text, a null list and false.
        assertEquals("TTS ENGINE NOT INITIALIZED", tts.GetDefaultEngine());
        assertNull(tts.GetInstalledEngines());
        assertFalse(tts.IsGoogleTTSInstalled());
        assertFalse(tts.SetTTSEngineByName("google", false));
        tts.Speak("Hello");

        assertEquals("com.google.android.tts", tts.GetDefaultEngine());
        assertArrayEquals(new String[] {"com.google.android.tts", "com.example.othertts"}, (String[]) tts.GetInstalledEngines());
        assertTrue(tts.IsGoogleTTSInstalled());
        assertEquals("", tts.GetCurrentlySelectedEngine());
        // Matching trims the name and ignores case, so "  OtherTTS " selects com.example.othertts.
        assertTrue(tts.SetTTSEngineByName("  OtherTTS ", false));
        assertEquals("com.example.othertts", tts.GetCurrentlySelectedEngine());
        // With true the selection becomes the Google engine, although othertts was named, and the
        // call still answers true.
        assertTrue(tts.SetTTSEngineByName("othertts", true));
        assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());
        // A name that matches nothing answers false and leaves the selection as it was.
        assertFalse(tts.SetTTSEngineByName("missing", false));
        assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());
    }

    @Test
    public void voicesAreListedAndMatchedByTheirExactName() {
        tts.Speak("Hello");
        assertNull(tts.GetVoices());
        Voice voice = new Voice("en-us-x-sfg", Locale.US, 400, 200, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(voice);

        assertArrayEquals(new String[] {"en-us-x-sfg"}, tts.GetVoices());
        // Voices match only by their exact, case-sensitive name; a prefix, other letter case or
        // empty name fails and sets no voice.
        assertFalse(tts.SetVoice("en-us-x"));
        assertFalse(tts.SetVoice("EN-US-X-SFG"));
        assertFalse(tts.SetVoice(""));
        assertNull(engine().getCurrentVoice());
        assertTrue(tts.SetVoice("en-us-x-sfg"));
        assertEquals(voice, engine().getCurrentVoice());

        tts.SetDefaultVoice();
        tts.Speak("Hello");
        initialize(TextToSpeech.SUCCESS);
        // After SetDefaultVoice, the next engine ends up with the voice named "en-US".
        assertEquals("en-US", engine().getCurrentVoice().getName());
    }

    @Test
    public void stopSpeechEndsTheUtteranceAndIsSpeakingFollowsIt() {
        assertFalse(tts.IsSpeaking());
        tts.Speak("Hello");
        TtsExample.initialize(TextToSpeech.SUCCESS);
        assertTrue(tts.IsSpeaking());
        tts.StopSpeech();

        assertTrue(engine().isStopped());
        assertFalse(tts.IsSpeaking());
        // StopSpeech reports the stopped utterance, id 1, as done.
        assertEquals(Collections.singletonList("Speaker.OnDone(1)"), UnityHost.messages());
    }

    @Test
    public void utteranceEventsReachUnityUnlessTheirNameIsNullOrEmpty() {
        tts.Speak("Hello");
        initialize(TextToSpeech.SUCCESS);
        engine().getUtteranceProgressListener().onError("1");
        // The string "null" and the empty string both silence an event, so for utterance 2 only
        // OnDone reaches Unity.
        tts.RegisterUtteranceListeners("Other", "null", "", "OnDone");
        tts.Speak("Hello");
        initialize(TextToSpeech.SUCCESS);
        engine().getUtteranceProgressListener().onError("2");

        assertEquals(Arrays.asList("Speaker.OnStart(1)", "Speaker.OnDone(1)", "Speaker.OnError(1)", "Other.OnDone(2)"),
                UnityHost.messages());
    }

    @Test
    public void utteranceIdsRestartAtOneAfterTheLargestLong() {
        // The counter sits at the largest long, and the next id wraps to 1 rather than going
        // negative.
        ReflectionHelpers.setStaticField(TTS.class, "utteranceId", Long.MAX_VALUE);
        tts.Speak("Hello");
        assertEquals("Speaker.OnStart(1)", initialize(TextToSpeech.SUCCESS).get(0));
    }

    @Test
    public void showMessageShowsAToast() {
        tts.showMessage("Saved!");
        // showMessage shows its text as a toast.
        assertTrue(ShadowToast.showedToast("Saved!"));
    }
}
