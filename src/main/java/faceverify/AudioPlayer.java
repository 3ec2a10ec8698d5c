package faceverify;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.dtf.face.log.RecordService;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import core.GlobalConfig;

/** The elderly look's voice prompts: one SoundPool, the sounds by prompt name, one playing at a time. */
public class AudioPlayer {
    public static SoundPool soundPool;
    /** Sound ids by prompt name, and the ids whose loading has finished. */
    public static final Map<String, Integer> soundIds = new ConcurrentHashMap<>();
    public static final Set<Integer> loadedIds = ConcurrentHashMap.newKeySet();
    /** The prompt asked for last: a sound that finishes loading plays only if it is this one. */
    public static volatile String currentAudio;
    static int streamId;

    public static synchronized void init() {
        if (soundPool != null) {
            return;
        }
        soundPool = new SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).build())
            .build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (status == 0) {
                loadedIds.add(sampleId);
                Integer current = currentAudio == null ? null : soundIds.get(currentAudio);
                if (current != null && current == sampleId) {
                    play(sampleId);
                }
            }
        });
    }

    /** Loads the prompt from the assets folder dir, or from the file dir/name when fromFile. */
    public static synchronized void load(String dir, String name, boolean fromFile) {
        init();
        try {
            int id;
            if (fromFile) {
                id = soundPool.load(dir + File.separator + name, 1);
            } else {
                try (AssetFileDescriptor fd = GlobalConfig.getInstance().getContext().getAssets().openFd(dir + name)) {
                    id = soundPool.load(fd, 1);
                }
            }
            soundIds.put(name, id);
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
    }

    /** Plays the current prompt when it is loaded. */
    public static void play() {
        Integer id = currentAudio == null ? null : soundIds.get(currentAudio);
        if (id != null && loadedIds.contains(id)) {
            play(id);
        }
    }

    public static synchronized void play(int soundId) {
        stop();
        if (soundPool != null) {
            streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public static synchronized void stop() {
        if (soundPool != null && streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }

    /** True when the prompt was downloaded whole into the cache (downloads land under their name only when complete). */
    public static boolean hasAudioFile(String name) {
        File file = new File(AudioDownloadTask.cacheDir(), name);
        return file.isFile() && file.length() > 0;
    }
}
