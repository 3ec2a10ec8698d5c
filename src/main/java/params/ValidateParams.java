/*
 * Holds the body of the verify request in public, mutable fields, with no checks. It carries the
 * scan's results, the URLs of the uploaded objects, evidence URL pairs, the face rectangle and the
 * confidence and quality scores. ValidateCallback reads bizId for its log.
 */
package params;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;

import com.alibaba.fastjson.annotation.JSONField;
import com.dtf.face.config.Protocol;
import com.dtf.face.network.model.OCRInfo;

import java.util.List;

/** The verify request's body: what the scan collected and where its objects were uploaded. */
public class ValidateParams {
    public String bizId;
    /**
     * Kept out of fastjson output so the Android Context is never serialized into the request
     * body.
     */
    @JSONField(serialize = false)
    public Context context;
    public String metaInfo;
    public String faceFeature;
    public Protocol protocol;
    public String videoUrl;
    public String videoData;
    public String imageUrl;
    public String colorInfoUrl;
    public String colorVideoUrl;
    public OCRInfo ocrInfo;
    public String extInfo;
    public String extraInfo;
    public String metaData;
    public String featureData;
    public String qualityData;
    public List<Pair<String, String>> evidenceUrls;
    public String extrasConfig;
    public String extrasResult;
    public Rect faceRect;
    public float confidence;
    public float quality;
}
