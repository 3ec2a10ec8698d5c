/*
 * Holds what ToygerEngine gathers in a scan: the face as JPEG bytes, its area and attributes, and,
 * for the colour liveness, the paths of the colour JSON and the frame zip.
 */
package faceverify;

import com.dtf.face.network.model.FaceInfo;
import com.dtf.face.network.model.OCRInfo;
import com.dtf.pelsafen.base.algorithm.TGFaceAttr;

import java.util.Map;

/** What the engine collected in one scan, for the upload and the verify request. */
public class FaceVerifyData {
    public byte[] faceImage;
    public byte[] altFaceImage;
    /**
     * Set to the same array as faceImage when the face is taken.
     */
    public byte[] bestFrame;
    public String colorInfoPath;
    public String colorVideoPath;
    public String videoPath;
    public TGFaceAttr faceAttr;
    public FaceInfo faceInfo;
    public OCRInfo ocrInfo;
    public String faceFeature;
    public String extraInfo;
    public String extraData;
    public String metaData;
    public String featureData;
    public String qualityData;
    public Map<String, String> resultMap;
}
