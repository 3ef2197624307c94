/*
 * Runs the TTS plug-in through the calls Unity makes, on Robolectric, and prints each call with
 * its return value and the Unity messages it caused. run first starts Unity's activity and
 * installs two engine services, because the plug-in lists and picks engines from the package
 * manager. After each call that makes a new TextToSpeech (Speak, SynthesizeToFile), initialize
 * fires that engine's init listener so its queued work goes ahead. TTSTest reuses installEngine
 * and initialize.
 */
package com.lannonor.texttospeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The text-to-speech plug-in called as Unity calls it. Robolectric's engine is a fake: here two
 * engines are installed, and each new engine is told that its initialisation succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsExample {

    @Test
    public void run() {
        Activity activity = UnityHost.start();
        installEngine(activity, "com.google.android.tts", true);
        installEngine(activity, "com.example.othertts", false);

        // TTS is a shared instance, and the utterance listeners registered here send messages such
        // as "Speaker.OnSpeechStarted(1)", where 1 is the utterance id.
        TTS tts = TTS.instance();
        tts.setContext(activity);
        tts.RegisterUtteranceListeners("Speaker", "OnSpeechStarted", "OnSpeechError", "OnSpeechDone");
        UnityHost.print("RegisterUtteranceListeners(\"Speaker\", ...)", null);

        tts.Speak("Hello from Unity");
        // Until this init call the engine has spoken nothing, because the plug-in waits for the
        // init listener.
        initialize(TextToSpeech.SUCCESS);
        UnityHost.print("Speak(\"Hello from Unity\")", null);

        // The UK locale must be marked available before SetLanguage("ENGLISH_UK"); otherwise the
        // answer is "LANG_NOT_SUPPORTED".
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        UnityHost.print("SetLanguage(\"ENGLISH_UK\")", tts.SetLanguage("ENGLISH_UK"));
        // The answer is an Object cast to String[], with both package names in the order they were
        // installed; it is null until an engine exists.
        UnityHost.print("GetInstalledEngines()", Arrays.toString((String[]) tts.GetInstalledEngines()));
        // The short name "othertts" is enough to match the installed package com.example.othertts.
        UnityHost.print("SetTTSEngineByName(\"othertts\", false)", tts.SetTTSEngineByName("othertts", false));

        // A real path is needed, because SynthesizeToFile with an empty path makes no engine and
        // reports false.
        String path = new File(activity.getCacheDir(), "speech.wav").getPath();
        tts.SynthesizeToFile("Saved speech", path, "Speaker", "OnSynthesized");
        initialize(TextToSpeech.SUCCESS);
        UnityHost.print("SynthesizeToFile(\"Saved speech\", \"" + path + "\", \"Speaker\", \"OnSynthesized\")", null);
    }

    /** The Android side: a TTS engine service installed in the package manager. */
    public static void installEngine(Context context, String packageName, boolean system) {
        // Each call adds one more service under the same TTS-service intent, so two calls make two
        // engines appear. Only the service's package, class name, label and system flag are filled
        // in.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = packageName;
        resolveInfo.serviceInfo.name = packageName + ".TtsService";
        resolveInfo.serviceInfo.nonLocalizedLabel = packageName;
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.serviceInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), resolveInfo);
    }

    /** The engine's side: Robolectric's TextToSpeech never reports its initialisation by itself. */
    public static void initialize(int status) {
        // The shadow of the most recently made TextToSpeech is used, so call this after the Speak
        // or SynthesizeToFile that created the engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
    }
}
