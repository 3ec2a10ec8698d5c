/*
 * Receives region updates from the fragment as JSON strings in a map and builds one region object.
 * The face region is keyed by the name of the presenter's current liveness action. An element
 * region is also stored in the presenter's configUpdates and merged into the engine config. The
 * combined object is then pushed to the engine's face service and logged. Elder-audio switches
 * only set the presenter's audioPlaying flag, which MessageHandler reads when deciding whether to
 * voice a tip.
 */
package app.faceverify.flow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.log.RecordService;
import com.dtf.pelsafen.base.face.PelsafenFaceService;

import core.ToygerEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment callback that forwards elder-audio changes and face capture regions to the presenter
 * and engine.
 */
public final class FaceRegionCallback implements IDTFragment.IDTCallBack {
    public final FaceScanPresenter presenter;

    public FaceRegionCallback(FaceScanPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onElderAudioSwitch(boolean enabled) {
        // MessageHandler checks this flag on each tip message, so turning it off stops new voice
        // prompts from the next tip on.
        this.presenter.audioPlaying = enabled;
    }

    @Override
    public final void onFaceRegionChange(Map map) {
        // Any Throwable is caught here and logged as updateFaceCaptureRegionError, and no region
        // is sent. That includes a map value that is not a String, or JSON that fails to parse.
        try {
            JSONObject regions = new JSONObject();
            JSONObject faceRegion = new JSONObject();
            if (map.containsKey("faceRegion")) {
                String faceRegionJson = (String) map.get("faceRegion");
                faceRegion.put("faceRegion", JSON.parseArray(faceRegionJson));
                String livenessName = "";
                // MessageHandler overwrites lastStep on every tip message, so the key follows the
                // most recent action. Codes with no name here, such as 4 or -1, leave the key as
                // an empty string.
                int actionCode = presenter.lastStep;
                if (actionCode == 0) {
                    livenessName = "NoLiveness";
                } else if (actionCode == 1) {
                    livenessName = "zfaceBlinkLiveness";
                } else if (actionCode == 2) {
                    livenessName = "LeftYawLiveness";
                } else if (actionCode == 3) {
                    livenessName = "RightYawLiveness";
                } else if (actionCode == 5) {
                    livenessName = "LipMovementLiveness";
                } else if (actionCode == 6) {
                    livenessName = "PhotinusLiveness";
                } else if (actionCode == 7) {
                    livenessName = "NearFarLiveness";
                } else if (actionCode == 8) {
                    livenessName = "EquipmentLiveness";
                }
                regions.put(livenessName, faceRegion);
            }
            if (map.containsKey("eleRegion")) {
                JSONObject eleRegion = JSON.parseObject((String) map.get("eleRegion"));
                // When the element region parses to null, the method returns at once. No region is
                // sent and no event is logged, even if a face region was built above.
                if (eleRegion == null) {
                    return;
                }
                presenter.configUpdates.put("faceArea", eleRegion);
                ToygerEngine pelsafenEngine = ToygerEngine.engine;
                HashMap config = presenter.configUpdates;
                if (config != null) {
                    RecordService.getInstance().recordEvent(2, "pelsafenConfigUpdate", "msg", JSON.toJSONString(config));
                    // The region is stored as "faceArea", the whole configUpdates map is merged into
                    // the engine config, and configDirty is cleared.
                    pelsafenEngine.configMap.putAll(config);
                    pelsafenEngine.configDirty = false;
                }
                // The EquipmentLiveness entry reuses faceRegion. That object is empty when the map
                // had no faceRegion key. When the current action is 8, it replaces the entry
                // written above with the same object.
                regions.put("EquipmentLiveness", faceRegion);
            }
            String regionJson = regions.toJSONString();
            PelsafenFaceService faceService = ToygerEngine.engine.faceService;
            // Without a face service the update is skipped, but the event below is still logged.
            // Exceptions from the service are ignored in the same way.
            if (faceService != null) {
                try {
                    faceService.updateFaceCaptureRegion(regionJson);
                } catch (Exception ignored) {
                }
            }
            RecordService.getInstance().recordEvent(2, "updateFaceCaptureRegion", "msg", regions.toJSONString());
        } catch (Throwable error) {
            RecordService.getInstance().recordEvent(3, "updateFaceCaptureRegionError", "errMsg", RecordService.getStackTraceString(error));
        }
    }
}
