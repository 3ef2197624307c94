/*
 * Bridges a Unity game to Android's TextToSpeech. Unity calls the public methods on the shared TTS
 * object, and results come back either as return values or through UnitySendMessage, which names a
 * game object and a method. Speak, SpeakWithCallback, InitializeWithSettings and SynthesizeToFile
 * each build a new engine and do their work in its onInit, where they apply the stored language,
 * voice, rate, pitch and volume once the engine reports success. The query and setter methods act
 * on whichever engine is current, and return false, null, "" or a message when no engine exists
 * yet. Progress events reach the registered game object through two listeners, and the static
 * isSpeaking flag they maintain backs IsSpeaking.
 */
package com.lannonor.texttospeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Meant to be reached through instance(). The engine, the utterance counter and the speaking flag
 * are static, so every TTS object shares them.
 */
public class TTS {

    /**
     * Set by setContext. Every engine constructor and showMessage use it, so setContext must run
     * before any of them.
     */
    private Context context;
    /**
     * Holds the most recently constructed object, because the constructor overwrites it.
     */
    private static TTS instance;
    /**
     * Replaced by each speak, initialize or synthesize call, and every query method acts on
     * whichever engine this points to.
     */
    private static TextToSpeech textToSpeech;

    /**
     * Text queued by the next onInit, overwritten by each speak, initialize or synthesize call.
     */
    private String textToSpeak = "hello";
    /**
     * Counter used as the utterance id. It starts at 0, so the first spoken utterance gets id 1.
     */
    private static long utteranceId = 0;

    /**
     * Language the current engine had just before the last SetLanguage call. onInit falls back to
     * it when languageToSet is unavailable.
     */
    private Locale previousLanguage;
    /**
     * Null means the engine's default language is used. SetLanguage and
     * SetLanguageFromCustomLocale store it even when the engine rejects it.
     */
    private Locale languageToSet;
    /**
     * Null until SetVoice succeeds, and reset to null by SetDefaultVoice.
     */
    private Voice voiceToSet;

    //GAME OBJECT THAT RECEIVES THE UTTERANCE AND INITIALIZATION CALLBACKS.
    private String utteranceGameObject;

    //LISTENERS FOR SPEECH SYNTHESIS;
    private String onUtteranceStartedListener = "null";
    /**
     * The string "null", and also "", means no listener is registered. The progress listener
     * checks for both before sending anything.
     */
    private String onUtteranceErrorListener = "null";
    private String onUtteranceDoneListener = "null";

    //LISTENER THAT IS INVOKED AFTER THE INITIALIZATION UTTERANCE IS COMPLETE.
    private String onInitializationCompleteListener = "null";

    /**
     * Engine package name passed to each new TextToSpeech. An empty value lets the platform
     * choose, and a successful init then fills it in with the default engine's name.
     */
    public String engineToSet = "";
    /**
     * Rate and pitch multipliers are read when onInit runs, so a change made between the call and
     * initialization still takes effect.
     */
    public float Speed = 1.0f;
    public float Pitch = 1.0f;
    /**
     * Kept as a string because the engine's parameter map holds string values. Each call copies it
     * before the engine initializes.
     */
    public String volume = "1";

    /**
     * Target object and method for SpeakWithCallback, InitializeWithSettings and SynthesizeToFile.
     * onInit reads them when it runs, so they hold the values of the latest such call.
     */
    private String gameObject;
    private String callback;

    /**
     * Reset to "" on each successful initialization and set to a failure message otherwise. The
     * callback-style calls send it to Unity.
     */
    String Error = "";

    /**
     * Set true when an utterance is queued or starts, and false on done or error. IsSpeaking
     * reports it.
     */
    private static boolean isSpeaking;

    /**
     * Every construction replaces the shared instance and resets the three utterance listeners to
     * "null".
     */
    public TTS()
    {
        instance = this;
        onUtteranceStartedListener = "null";
        onUtteranceErrorListener = "null";
        onUtteranceDoneListener = "null";
    }

    /**
     * Creates the object lazily on the first call and returns the same one afterwards.
     */
    public static TTS instance()
    {
        if (instance == null)
        {
            instance = new TTS();
        }
        return instance;
    }

    public void setContext(Context con)
    {
        context = con;
    }

    /**
     * Shows a long Toast, so context must already be set.
     */
    public void showMessage(String message)
    {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Speaks message through a new engine without replying to Unity directly. The outcome is
     * visible only through Error and the registered utterance listeners.
     */
    public void Speak(String message) {
        textToSpeak = message;
        // Copied now, so the volume at call time is used even if it changes before onInit runs.
        String vol = volume;

        // Each call builds a fresh TextToSpeech bound to engineToSet and replaces the static
        // textToSpeech, shutting the previous one down so it neither stays bound nor reports its
        // initialization into the new one. All language, voice, rate and pitch settings are
        // applied inside onInit because the engine cannot take them before initialization
        // reports SUCCESS.
        if (textToSpeech != null) textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Error = "";
                    if (languageToSet == null) {
                        //DEFAULT LANGUAGE IS THE DEVICE'S SETTING.
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    } else {
                        // The check runs against the new engine, so a language chosen on an
                        // earlier engine is tested again here. The fallback is the language
                        // recorded at the last SetLanguage call.
                        if (!IsLanguageAvailable(languageToSet)) {
                            //LANGUAGE IS NOT AVAILABLE, SET PREVIOUS LANGUAGE.
                            textToSpeech.setLanguage(previousLanguage);
                        } else {
                            //LANGUAGE IS AVAILABLE.
                            if (IsLanguageAvailable(languageToSet)) {
                                textToSpeech.setLanguage(languageToSet);
                            }
                        }
                    }

                    // Reapplies the saved voice, because each new engine starts with its own
                    // default.
                    if(voiceToSet != null)
                    {
                        textToSpeech.setVoice(voiceToSet);
                    }

                    // Wraps before incrementing so the id never overflows: at Long.MAX_VALUE it
                    // becomes 0, and then 1.
                    if (utteranceId == Long.MAX_VALUE)
                    {
                        utteranceId = 0;
                    }

                    ++utteranceId;
                    // Set before speak, so IsSpeaking is true at once, before onStart arrives.
                    isSpeaking = true;

                    // Registered on each new engine because the listener belongs to the engine
                    // instance.
                    textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    HashMap<String, String> params = new HashMap<>();

                    // This id is sent back to Unity in the start, error and done callbacks, for
                    // example "5" for the fifth utterance.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + utteranceId);
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);

                    // QUEUE_FLUSH drops anything still queued on this engine.
                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
                    // Records the platform default, so GetCurrentlySelectedEngine reports a real
                    // name after the first successful init.
                    if(engineToSet == "")
                    {
                        engineToSet = GetDefaultEngine();
                    }

                } else {
                    // No speech is queued, and Error keeps this message until the next successful
                    // initialization.
                    Error = "TTS Initialization failed!";
                }
            }
        }, engineToSet);
    }

    /**
     * Same flow as Speak, but after onInit the Unity method cback on gObject always receives
     * Error, which is "" unless this initialization failed.
     */
    public void SpeakWithCallback(String message, String gObject, String cback) {
        textToSpeak = message;
        String vol = volume;
        // Stored in fields because onInit runs later. A second call made before then changes where
        // the first call's result is sent.
        gameObject = gObject;
        callback = cback;

        if (textToSpeech != null) textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Error = "";
                    if (languageToSet == null) {
                        //DEFAULT LANGUAGE IS THE DEVICE'S SETTING.
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    } else {
                        if (!IsLanguageAvailable(languageToSet)) {
                            //LANGUAGE IS NOT AVAILABLE, SET PREVIOUS LANGUAGE.
                            textToSpeech.setLanguage(previousLanguage);
                        } else {
                            //LANGUAGE IS AVAILABLE.
                            if (IsLanguageAvailable(languageToSet)) {
                                textToSpeech.setLanguage(languageToSet);
                            }
                        }
                    }

                    if(voiceToSet != null)
                    {
                        textToSpeech.setVoice(voiceToSet);
                    }

                    if (utteranceId == Long.MAX_VALUE)
                    {
                        utteranceId = 0;
                    }

                    ++utteranceId;
                    isSpeaking = true;

                    textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
                    HashMap<String, String> params = new HashMap<>();

                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + utteranceId);
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);

                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
                    if(engineToSet == "")
                    {
                        engineToSet = GetDefaultEngine();
                    }

                } else {
                    Error = "TTS Initialization failed!";
                }

                // Runs on both success and failure, so Unity gets exactly one reply per
                // initialization. The reply does not wait for the speech to finish.
                UnityPlayer.UnitySendMessage(gameObject, callback, Error);
            }
        }, engineToSet);
    }

    /**
     * Primes a new engine by speaking initialMessage with the id "Initializing". The callback gets
     * the init result at once, and onInitializationCompleteListener later gets "true" or "false"
     * when that utterance finishes or fails.
     */
    public void InitializeWithSettings(String initialMessage, String gameObj, String callback)
    {
        textToSpeak = initialMessage;
        String vol = volume;
        gameObject = gameObj;
        // The parameter shadows the field, so the field is assigned through this and read in
        // onInit through TTS.this.
        this.callback = callback;

        if (textToSpeech != null) textToSpeech.shutdown();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Error = "";
                    if (languageToSet == null) {
                        //DEFAULT LANGUAGE IS THE DEVICE'S SETTING.
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    } else {
                        if (!IsLanguageAvailable(languageToSet)) {
                            //LANGUAGE IS NOT AVAILABLE, SET PREVIOUS LANGUAGE.
                            textToSpeech.setLanguage(previousLanguage);
                        } else {
                            //LANGUAGE IS AVAILABLE.
                            if (IsLanguageAvailable(languageToSet)) {
                                textToSpeech.setLanguage(languageToSet);
                            }
                        }
                    }

                    if(voiceToSet != null)
                    {
                        textToSpeech.setVoice(voiceToSet);
                    }

                    // The init listener takes the place of the utterance listener on this engine.
                    // Until another speak call builds a new engine, start and done events do not
                    // reach the utterance listeners or update isSpeaking.
                    textToSpeech.setOnUtteranceProgressListener(initProgressListener);
                    HashMap<String, String> params = new HashMap<String, String>();

                    // A fixed id is used here: utteranceId is not advanced and isSpeaking is not
                    // set for this utterance.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Initializing");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);

                    textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
                    if(engineToSet == "")
                    {
                        engineToSet = GetDefaultEngine();
                    }

                } else {
                    Error = "TTS Initialization failed!";
                }
                // Sent right after speak is queued, before the init utterance finishes.
                UnityPlayer.UnitySendMessage(gameObject, TTS.this.callback, Error);
            }
        }, engineToSet);
    }

    /**
     * Maps the name through ReturnLocaleFromString. Any result other than missing data or not
     * supported counts as available, for example LANG_COUNTRY_AVAILABLE.
     */
    public boolean IsLanguageAvailable(String lang) {

        if(textToSpeech == null)
        {
            return false;
        }

        int result = textToSpeech.isLanguageAvailable(ReturnLocaleFromString(lang));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
        {
            return false;
        }
        return true;
    }

    /**
     * Runs the same test on a locale built from raw language and country codes, for example "en"
     * and "GB".
     */
    public boolean IsCustomLanguageAvailable(String language, String country){

        if(textToSpeech == null)
        {
            return false;
        }

        int result = textToSpeech.isLanguageAvailable(new Locale(language, country));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
        {
            return false;
        }
        return true;
    }

    /**
     * onInit uses this overload with the saved locale. It returns false when no engine exists.
     */
    private boolean IsLanguageAvailable(Locale lang) {

        if(textToSpeech == null)
            return false;

        int result = textToSpeech.isLanguageAvailable(lang);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            return false;
        }
        return true;
    }

    /**
     * Applies the language to the current engine at once and saves it for later engines. The
     * result code comes back as its constant's name, or "" when there is no engine or the code is
     * not listed.
     */
    public String SetLanguage(String lang) {
        if(textToSpeech == null)
        {
            return "";
        }

        // Captured before the change so later onInit calls can fall back to it.
        previousLanguage = textToSpeech.getLanguage();
        languageToSet = ReturnLocaleFromString(lang);

        // Example: "GERMAN" gives Locale.GERMAN. If the engine lacks its data, "LANG_MISSING_DATA"
        // is returned, while languageToSet still holds German for the next engine to retry.
        int result = textToSpeech.setLanguage(languageToSet);
        String readableResult = "";
        if (result == TextToSpeech.LANG_AVAILABLE) {
            readableResult = "LANG_AVAILABLE";
        } else if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            readableResult = "LANG_COUNTRY_AVAILABLE";
        } else if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            readableResult = "LANG_COUNTRY_VAR_AVAILABLE";
        } else if (result == TextToSpeech.LANG_MISSING_DATA) {
            readableResult = "LANG_MISSING_DATA";
        } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            readableResult = "LANG_NOT_SUPPORTED";
        }

        return readableResult;
    }

    /**
     * Returns the platform's default engine package, or a fixed message string when no engine
     * exists. Both are plain strings.
     */
    public String GetDefaultEngine()
    {
        if(textToSpeech == null)
        {
            return "TTS ENGINE NOT INITIALIZED";
        }

        return textToSpeech.getDefaultEngine();
    }

    /**
     * Returns a String[] of engine package names, typed as Object and in getEngines order. It
     * returns null if no engine has been created yet.
     */
    public Object GetInstalledEngines()
    {
        if(textToSpeech == null)
        {
            return null;
        }

        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();

        String[] result = new String[engines.size()];
        int i = 0;

        for(TextToSpeech.EngineInfo engine : engines)
        {
            result[i] = engine.name;
            i++;
        }

        return result;
    }

    /**
     * Tests each engine's package name by substring, ignoring case and surrounding spaces.
     */
    public boolean IsGoogleTTSInstalled()
    {
        if(textToSpeech == null)
        {
            return false;
        }
        

        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();
        for(TextToSpeech.EngineInfo info: engines)
        {
            String name = info.name.toLowerCase().trim();
            if(name.contains("com.google.android"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the first installed engine whose package name contains engineName, ignoring case and
     * surrounding spaces, and stores that engine's exact name. Only the next engine built uses it.
     */
    public boolean SetTTSEngineByName(String engineName, boolean search)
    {
        if(textToSpeech == null)
        {
            return false;
        }
        
        //SETTING SEARCH TO TRUE CHANGES THE ENGINE NAME THAT WILL BE SEARCHED TO com.google.android.
        if(search)
        {
            // search overrides whatever name was passed in.
            engineName = "com.google.android";
        }

        // Example: "  TTS " becomes "tts", which would match "com.example.tts" and store that name
        // unchanged.
        engineName = engineName.toLowerCase().trim();

        List<TextToSpeech.EngineInfo> engines = textToSpeech.getEngines();
        for(TextToSpeech.EngineInfo info: engines)
        {
            String name = info.name.toLowerCase().trim();
            if(name.contains(engineName))
            {
                engineToSet = info.name;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" until an engine is chosen or the first successful init fills in the default.
     */
    public String GetCurrentlySelectedEngine()
    {
        return engineToSet;
    }

    /**
     * Same as SetLanguage, but builds the locale from raw codes, so any language the engine knows
     * can be chosen.
     */
    public String SetLanguageFromCustomLocale(String language, String country) {
        if(textToSpeech == null)
        {
            return "";
        }
        
        previousLanguage = textToSpeech.getLanguage();
        languageToSet = new Locale(language, country);

        int result = textToSpeech.setLanguage(languageToSet);
        String readableResult = "";
        if (result == TextToSpeech.LANG_AVAILABLE) {
            readableResult = "LANG_AVAILABLE";
        } else if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
            readableResult = "LANG_COUNTRY_AVAILABLE";
        } else if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            readableResult = "LANG_COUNTRY_VAR_AVAILABLE";
        } else if (result == TextToSpeech.LANG_MISSING_DATA) {
            readableResult = "LANG_MISSING_DATA";
        } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            readableResult = "LANG_NOT_SUPPORTED";
        }

        return readableResult;
    }

    /**
     * Lists the current engine's voice names in set iteration order. It returns null when there is
     * no engine or no voice.
     */
    public String[] GetVoices()
    {
        if(textToSpeech == null)
        {
            return null;
        }

        Set<Voice> voices = textToSpeech.getVoices();
        if(voices == null || voices.size() == 0)
        {
            return null;
        }

        String[] voiceNames = new String[voices.size()];
        int i = 0;
        for(Voice voice : voices)
        {
            voiceNames[i] = voice.getName();
            i++;
        }

        return voiceNames;
    }

    /**
     * Matches names exactly and case-sensitively. The voice is applied now and kept in voiceToSet
     * only when setVoice returns SUCCESS, so each new engine reapplies it.
     */
    public boolean SetVoice(String voiceName)
    {
        if(textToSpeech == null)
        {
            return false;
        }
        
        if(voiceName == null || voiceName.isEmpty())
        {
            return false;
        }

        Set<Voice> voices = textToSpeech.getVoices();
        for(Voice voice: voices)
        {
            if(voice.getName().equals(voiceName))
            {
                int result = textToSpeech.setVoice(voice);
                if(result == TextToSpeech.SUCCESS)
                {
                    voiceToSet = voice;
                    return true;
                }
                // A name match that the engine refuses ends the search and leaves voiceToSet
                // unchanged.
                return false;
            }
        }

        return false;
    }

    /**
     * Only clears the saved voice. The current engine keeps its voice until a new engine is built.
     */
    public void SetDefaultVoice()
    {
        voiceToSet = null;
    }

    /**
     * Maps the fixed names Unity passes to locales. Any other name yields null, and
     * "SYSTEM_DEFAULT" needs textToSpeech to be non-null.
     */
    private Locale ReturnLocaleFromString(String lang) {

        Locale locale = null;
        switch(lang)
        {
            case "ENGLISH_UK":
                locale = Locale.UK;
                break;
            case "ENGLISH_US":
                locale = Locale.US;
                break;
            case "GERMAN":
                locale = Locale.GERMAN;
                break;
            case "FRENCH":
                locale = Locale.FRENCH;
                break;
            case "ITALIAN":
                locale = Locale.ITALIAN;
                break;
            case "SPANISH":
                // Built from raw codes because java.util.Locale has no Spanish constant.
                locale = new Locale("spa", "es");
                break;
            case "CHINESE":
                locale = Locale.CHINESE;
                break;
            case "JAPANESE":
                locale = Locale.JAPANESE;
                break;
            case "KOREAN":
                locale = Locale.KOREAN;
                break;
            case "SYSTEM_DEFAULT":
                locale = textToSpeech.getDefaultLanguage();
                break;
        }

        return locale;
    }

    /**
     * Stops the current engine, then sends a done event with the latest utteranceId straight
     * through the utterance listener, which also clears isSpeaking.
     */
    public void StopSpeech()
    {
        if(textToSpeech != null)
        {
            textToSpeech.stop();

            if(utteranceProgressListener != null)
            {
                utteranceProgressListener.onDone(""+utteranceId);
            }
        }
    }

    /**
     * Reports the flag that the listener maintains rather than querying the engine. It returns
     * false, with a debug log, whenever no engine exists.
     */
    public boolean IsSpeaking()
    {

        if(textToSpeech == null)
        {
            Log.d("toUnity", "TextToSpeech object is null");
            return false;
        }
        else
        {
            return isSpeaking;
        }
    }

    /**
     * Writes message to qualifiedFilePath through a new engine. Unity gets "true" if the request
     * is accepted, and "false" for an empty path, a failed init or an unaccepted request.
     */
    public void SynthesizeToFile(String message, String qualifiedFilePath, String gObj, String cback) {

        gameObject = gObj;
        callback = cback;

        // Checked before any engine is built, so an empty or null path gets a reply at once.
        if (qualifiedFilePath == null || qualifiedFilePath.isEmpty())
        {
            UnityPlayer.UnitySendMessage(gameObject, callback, "false");
            return;
        }

        textToSpeak = message;
        String vol = volume;

        // The previous engine is not shut down here: that would cut speech or a file it is still
        // working on, since this request does not flush its queue.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Unlike the speak methods, this branch leaves Error untouched and sets no
                // progress listener.
                if (status == TextToSpeech.SUCCESS) {
                    if (languageToSet == null) {
                        //DEFAULT LANGUAGE IS THE DEVICE'S SETTING.
                        textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
                    } else {
                        if (!IsLanguageAvailable(languageToSet)) {
                            //LANGUAGE IS NOT AVAILABLE, SET PREVIOUS LANGUAGE.
                            textToSpeech.setLanguage(previousLanguage);
                        } else {
                            //LANGUAGE IS AVAILABLE.
                            if (IsLanguageAvailable(languageToSet)) {
                                textToSpeech.setLanguage(languageToSet);
                            }
                        }
                    }

                    if(voiceToSet != null)
                    {
                        textToSpeech.setVoice(voiceToSet);
                    }
                    
                    HashMap<String, String> params = new HashMap<>();
                    // Reuses the current counter without advancing it, giving for example
                    // "3file_synthesis" after three speak calls.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId+"file_synthesis");
                    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
                    textToSpeech.setSpeechRate(Speed);
                    textToSpeech.setPitch(Pitch);

                    int success = textToSpeech.synthesizeToFile(textToSpeak, params, qualifiedFilePath);
                    if(engineToSet == "")
                    {
                        engineToSet = GetDefaultEngine();
                    }

                    // Shows only whether synthesis was queued, not that the file was written.
                    if(success == TextToSpeech.SUCCESS)
                    {
                        UnityPlayer.UnitySendMessage(gameObject, callback, "true");
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage(gameObject, callback, "false");
                    }

                } else {
                    UnityPlayer.UnitySendMessage(gameObject, callback, "false");
                }
            }
        }, engineToSet);
    }
    
    /**
     * Forwards start, error and done events, each with its utterance id, to methods on
     * utteranceGameObject. Any listener left as "null" or "" is skipped.
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
    	
    	@Override
    	public void onStart(String utteranceId)
    	{
            isSpeaking = true;
    		if (!"null".equals(onUtteranceStartedListener) && !"".equals(onUtteranceStartedListener))
    		{
    			UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceStartedListener, utteranceId);
    		}
    	} 
    	
    	@Override
    	public void onError(String utteranceId)
    	{
            isSpeaking = false;
    		if (!"null".equals(onUtteranceErrorListener) && !"".equals(onUtteranceErrorListener))
    		{
    			UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceErrorListener, utteranceId);
    		}
    	}
    	
    	@Override 
    	public void onDone(String utteranceId)
    	{
            isSpeaking = false;
    		if (!"null".equals(onUtteranceDoneListener) && !"".equals(onUtteranceDoneListener))
    		{
    			UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceDoneListener, utteranceId);
    		}
    	}
    };
    
    /**
     * Used only by InitializeWithSettings. It sends "true" on done and "false" on error to
     * onInitializationCompleteListener, and ignores starts.
     */
    UtteranceProgressListener initProgressListener = new UtteranceProgressListener() {
    	
    	@Override
    	public void onStart(String utteranceId)
    	{

    	} 
    	
    	@Override
    	public void onError(String utteranceId)
    	{
    		if (!"null".equals(onInitializationCompleteListener) && !"".equals(onInitializationCompleteListener))
    		{
    			UnityPlayer.UnitySendMessage(utteranceGameObject, onInitializationCompleteListener, "false");
    		}
    	}
    	
    	@Override 
    	public void onDone(String utteranceId)
    	{
    		if (!"null".equals(onInitializationCompleteListener) && !"".equals(onInitializationCompleteListener))
    		{
    			UnityPlayer.UnitySendMessage(utteranceGameObject, onInitializationCompleteListener, "true");
    		}
    	}
    };

    /**
     * Also sets the game object the init listener uses, so registering here redirects
     * init-complete messages too.
     */
    public void RegisterUtteranceListeners(String listenerGameObjectName, String onSpeechStartedListenerMethodName, String onSpeechErrorListenerMethodName, String onSpeechDoneListenerMethodName)
    {
    	onUtteranceStartedListener = onSpeechStartedListenerMethodName;
    	onUtteranceErrorListener = onSpeechErrorListenerMethodName;
    	onUtteranceDoneListener = onSpeechDoneListenerMethodName;
    	utteranceGameObject = listenerGameObjectName;
    }

    /**
     * Overwrites utteranceGameObject as well, so both kinds of callback go to the last object
     * registered.
     */
    public void RegisterInitializationCompleteListener(String listenerObjectName, String onInitializationCompleteListenerMethodName)
    {
        utteranceGameObject = listenerObjectName;
        onInitializationCompleteListener = onInitializationCompleteListenerMethodName;
    }
}
