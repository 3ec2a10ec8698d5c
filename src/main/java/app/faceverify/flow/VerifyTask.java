/*
 * Runnable that a FaceScanPresenter uses for four separate jobs picked by mode. Mode 0 removes the
 * mask view from the face container, mode 1 uploads the captured face data and sends the validate
 * request, and mode 2 ends verification and hands off to the next flow as PENDING. Any other value
 * plays or fetches the presenter's current audio prompt. Mode 1 queues uploads on
 * presenter.uploader under fixed or counter-drawn indices and later reads the same indices back as
 * object keys for the request, so the upload step must come before the URLs are built. When a
 * further protocol is pending, mode 1 queues the request and posts a mode 2 task instead of
 * sending it.
 */
package app.faceverify.flow;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.model.FaceInfo;
import com.dtf.face.network.model.OCRInfo;
import com.dtf.face.utils.ClientConfigUtil;
import com.dtf.face.verify.DTFaceFacade;
import com.dtf.pelsafen.base.algorithm.TGFaceAttr;

import core.GlobalConfig;
import core.ToygerEngine;
import core.ToygerSession;
import core.VerifyResultHolder;

import faceverify.AudioDownloadTask;
import faceverify.AudioPlayer;
import faceverify.EvidenceItem;
import faceverify.EvidenceList;
import faceverify.FaceVerifyData;
import faceverify.VerifyExtras;
import faceverify.ValidateCallback;

import monitor.MonitorManager;
import navigation.FlowHandler;
import params.ValidateParams;
import perf.PerfTracker;
import sort.ProtocolComparator;
import task.NetworkTask;
import app.pelsafen.PelsafenActivity;
import executor.TaskExecutor;
import validate.ValidateRequest;
import validate.ZimValidateCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VerifyTask implements Runnable {
    /**
     * Selects the job run() performs: 0, 1 and 2 are handled explicitly, and every other value
     * falls through to the audio branch.
     */
    public final int mode;
    public final FaceScanPresenter presenter;

    public VerifyTask(FaceScanPresenter presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        // Mode 0: a failure while removing the mask is recorded instead of thrown, so the posting
        // thread carries on.
        if (mode == 0) {
            try {
                this.presenter.faceContainer.removeView(this.presenter.mask);
            } catch (Throwable t) {
                RecordService.getInstance().recordException(t);
            }
            return;
        }
        if (mode == 1) {
            final ToygerEngine engine = ToygerEngine.engine;
            final FaceVerifyData data = engine.verifyData;
            final OSSConfig ossConfig = GlobalConfig.getInstance().getOssConfig();
            // useAltFaceImage picks which captured frame serves as the main face image; if the
            // pick is null, the flow goes to onUploadError.
            byte[] frameBytes = GlobalConfig.getInstance().useAltFaceImage ? data.altFaceImage : data.faceImage;
            String colorInfoUrl = "";
            String colorVideoUrl = "";
            // With extended video the color video goes up zipped under index 8, else under index 2.
            final boolean colorVideoZipped = (engine.isVideoExEnabled() || ClientConfigUtil.isCfgVideoExDevice())
                    && !TextUtils.isEmpty(engine.getVideoExType());

            // Both error paths report onUploadError and skip every upload, yet execution still
            // falls through to build and send the validate request below, with no uploads queued
            // by this run.
            if (frameBytes == null) {
                presenter.onUploadError("", null);
            } else if (ossConfig == null) {
                RecordService.getInstance().recordEvent(4, "uploadFaceImage",
                        "status", "false", "errMsg", "ossConfig is invalid");
                presenter.onUploadError("", null);
            } else {
                PerfTracker.track(-291334075, null);

                OSSConfig auxOssConfig = GlobalConfig.getInstance().auxOssConfig;
                // Index 0 holds the face image and is queued only when the auxiliary config exists
                // and sets useOSSAsPossible, while imageUrl below reads key 0 in every case.
                if (auxOssConfig != null && auxOssConfig.useOSSAsPossible) {
                    presenter.uploader.addUpload(0, ossConfig.BucketName, ossConfig.FileNamePrefix + "_0.jpeg", frameBytes, ossConfig,
                            false);
                }

                final List<EvidenceItem> imageItems;
                final EvidenceList evidenceList = engine.evidenceList;
                if (evidenceList != null) {
                    imageItems = evidenceList.getImageItems();
                } else {
                    imageItems = null;
                }
                if (imageItems != null && imageItems.size() > 0) {
                    // Each image evidence draws a fresh index from the shared uploadIndex counter.
                    // The file name drops the multipic_ marker and gains evidence_ for evidence
                    // items: for example, multipic_left with isEvidence true becomes evidence_left
                    // before buildFileName adds the prefix and the jpeg extension.
                    for (final EvidenceItem item : imageItems) {
                        final String extendPrefix = item.isEvidence ? "evidence_" : "";
                        final int serialNum = MonitorManager.instance.uploadIndex.incrementAndGet();
                        presenter.uploader.addUpload(serialNum,
                                ossConfig.BucketName,
                                TaskExecutor.buildFileName(ossConfig.FileNamePrefix,
                                        extendPrefix + item.name.replace("multipic_", ""),
                                        "jpeg"),
                                item.data, ossConfig, false);
                        // bindEvidence ties the new index to the unmodified item name, so the
                        // original name can label this upload.
                        presenter.uploader.bindEvidence(serialNum, item.name);
                    }
                }
                // Color data is uploaded only when both the info JSON and the video file read
                // back, and index 1 is always the info file.
                if (engine.colorEnabled) {
                    final byte[] colorInfoBytes = TaskExecutor.readFile(data.colorInfoPath);
                    final byte[] colorVideoBytes = TaskExecutor.readFile(data.colorVideoPath);
                    if (colorInfoBytes != null && colorVideoBytes != null) {
                        presenter.uploader.addUpload(1,
                                ossConfig.BucketName,
                                TaskExecutor.buildFileName(ossConfig.FileNamePrefix, "colorinfo", "json"),
                                colorInfoBytes, ossConfig, false);
                        // The zipped video goes to index 8 with the auxiliary OSS config, and the
                        // plain one goes to index 2 with the main config; colorVideoUrl below
                        // reads the key back from whichever index the same flag selects.
                        if (colorVideoZipped) {
                            final byte[] colorBytes = TaskExecutor.readFile(data.colorVideoPath); //zip格式的RBG视频文件
                            presenter.uploader.addUpload(8,
                                    ossConfig.BucketName,
                                    TaskExecutor.buildFileName(ossConfig.FileNamePrefix, "colorvideo", "zip"),
                                    colorBytes, GlobalConfig.getInstance().auxOssConfig, false);
                        } else {
                            presenter.uploader.addUpload(2,
                                    ossConfig.BucketName,
                                    TaskExecutor.buildFileName(ossConfig.FileNamePrefix,
                                            "colorvideo", ""),
                                    colorVideoBytes, ossConfig, false);
                        }

                    } else {
                        // Clearing colorEnabled when either file is missing keeps colorInfoUrl and
                        // colorVideoUrl empty later on.
                        engine.colorEnabled = false;
                    }
                }
                final String verifyVideoPath = data.videoPath;
                if (!TextUtils.isEmpty(verifyVideoPath)) {
                    final byte[] video = TaskExecutor.readFile(verifyVideoPath);
                    // The length check guarantees that bytes 0 and 1 exist. A file starting with
                    // 80, 75 (the zip signature PK) is named with a zip extension; any other file
                    // gets an empty extension.
                    if (video != null && video.length > 2) {
                        // zip格式
                        final boolean isZip = video[0] == 80 && video[1] == 75;
                        final String fileName = isZip ? "zip" : "";
                        // The verify video always uses index 5, and videoUrl is read back from
                        // that index; it is the only upload here whose last argument is true.
                        presenter.uploader.addUpload(5,
                                ossConfig.BucketName,
                                TaskExecutor.buildFileName(ossConfig.FileNamePrefix,
                                        "verifyvideo", fileName),
                                video, ossConfig, true);
                    } else {
                        RecordService.getInstance().recordEvent(4, "uploadFaceVideo",
                                "status", "false", "errMsg", "evidence is invalid");
                    }
                }
                final List<EvidenceItem> videoItems;
                final EvidenceList videoEvidenceList = engine.evidenceList;
                if (videoEvidenceList != null) {
                    videoItems = videoEvidenceList.videoItems;
                } else {
                    videoItems = null;
                }
                if (videoItems != null) {
                    for (final EvidenceItem item : videoItems) {
                        // A video evidence whose path is the main verify video is not uploaded
                        // again. It is only bound to index 5, using ossName when that is non-empty
                        // and name otherwise.
                        if (TextUtils.equals(verifyVideoPath, item.path)) {
                            if (!TextUtils.isEmpty(item.ossName)) {
                                presenter.uploader.bindEvidence(5, item.ossName);
                            } else {
                                presenter.uploader.bindEvidence(5, item.name);
                            }
                        } else {
                            // Other valid items are uploaded under fresh counter indices.
                            // Unreadable files, or files of two bytes or fewer, are skipped
                            // silently, while invalid items are logged by name.
                            if (item.valid) {
                                final byte[] evidence = TaskExecutor.readFile(item.path);
                                if (evidence != null) {
                                    if (evidence.length > 2) {
                                        final boolean isZip = evidence[0] == 80 && evidence[1] == 75;
                                        final String fileName = isZip ? "zip" : "";
                                        final int serialNum = MonitorManager.instance.uploadIndex.incrementAndGet();
                                        presenter.uploader.addUpload(serialNum, ossConfig.BucketName,
                                                TaskExecutor.buildFileName(ossConfig.FileNamePrefix,
                                                        item.name.replace("multipic_", ""),
                                                        fileName),
                                                evidence, ossConfig, false);
                                        presenter.uploader.bindEvidence(serialNum, item.name);
                                    }
                                }
                            } else {
                                RecordService.getInstance().recordEvent(4,
                                        "uploadFaceVideo",
                                        "status", "false", "errMsg",
                                        item.name + " is invalid");
                            }
                        }
                    }
                }

                // Chameleon images go to the bucket in the protocol's dtOSSConfig rather than the
                // main one, and no bindEvidence call is made for them; a missing config only logs
                // an event.
                if (GlobalConfig.getInstance().chameleonEnabled) {
                    final Protocol currentPro = GlobalConfig.getInstance().protocol;
                    final ProtocolContent content = currentPro != null ? currentPro.protocolContent : null;
                    final OSSConfig dtOSSConfig = content != null ? content.dtOSSConfig : null;
                    if (dtOSSConfig == null) {
                        RecordService.getInstance().recordEvent(4,
                                "Chameleon", "errMsg", "ossConfig is null");
                    } else {
                        final VerifyExtras extras = ToygerEngine.engine.verifyExtras;
                        if (extras != null) {
                            final List<byte[]> imageDataList = extras.imageDataList;
                            // imageDataList and fileNameList are read at the same position i, so
                            // they must line up; a null image skips its upload without shifting
                            // the names.
                            for (int i = 0; i < imageDataList.size(); i++) {
                                byte[] imageData = imageDataList.get(i);
                                if (imageData != null) {
                                    presenter.uploader.addUpload(
                                            MonitorManager.instance.uploadIndex.incrementAndGet(),
                                            dtOSSConfig.BucketName,
                                            extras.fileNameList.get(i),
                                            imageData, dtOSSConfig, false
                                    );
                                }
                            }
                        }
                    }
                }
            }
            // Everything from here runs on every mode 1 call, including after the error paths
            // above.
            final FaceVerifyData finalData = engine.verifyData;
            // hasNextProtocol decides at the end whether the request is sent now or queued; a
            // missing DtProtocol counts as false.
            boolean hasNextProtocol = GlobalConfig.getInstance().getDtProtocol() != null
                    ? GlobalConfig.getInstance().getDtProtocol().hasNextProtocol() : false;
            PerfTracker.track(-354339754, null);
            final String bizId = GlobalConfig.getInstance().bizId;
            final TGFaceAttr tgFaceAttr = finalData.faceAttr;
            RecordService.getInstance().recordEvent(2, "startNetVerify", "status", "start net verify");
            String encVideoData = "";
            String videoUrl = "";
            // With video enabled, the request carries both the encoded file content and the object
            // key of index 5. A missing path logs a failure and leaves both empty.
            if (engine.videoEnabled) {
                if (!TextUtils.isEmpty(finalData.videoPath)) {
                    encVideoData = TaskExecutor.encodeFile(finalData.videoPath);
                    videoUrl = presenter.uploader.getObjectKey(5);
                    RecordService.getInstance().recordEvent(2, "makeVideo", "status", "true");
                } else {
                    RecordService.getInstance().recordEvent(4, "makeVideo", "status", "false");
                }
            }
            // Color and evidence URLs are prefixed with the bucket name and a slash, so bucket b
            // and key k give b/k; imageUrl stays the bare key of index 0.
            String bucketPrefix = "";
            if (ossConfig != null) {
                bucketPrefix = ossConfig.BucketName + "/";
            }
            String imageUrl = presenter.uploader.getObjectKey(0);
            if (engine.colorEnabled) {
                colorInfoUrl = bucketPrefix + presenter.uploader.getObjectKey(1);
                colorVideoUrl = bucketPrefix + presenter.uploader.getObjectKey(colorVideoZipped ? 8 : 2);
            }
            final OCRInfo apiOcrInfo = finalData.ocrInfo;
            final List<Pair<String, String>> evidenceUrls = new ArrayList();
            final CopyOnWriteArrayList<Pair<String, Integer>> evidenceIndexes = presenter.uploader.evidenceIndexes;
            // Each evidenceIndexes pair of name and index becomes a pair of name and bucket/key
            // for the request; nothing is added when there is no ossConfig.
            if (ossConfig != null && evidenceIndexes != null) {
                if (evidenceIndexes.size() > 0) {
                    for (final Pair<String, Integer> item : evidenceIndexes) {
                        evidenceUrls.add(new Pair(item.first,
                                bucketPrefix + presenter.uploader.getObjectKey(item.second)));
                    }
                }
            }
            final ValidateParams req = new ValidateParams();
            req.bizId = bizId;
            req.context = GlobalConfig.getInstance().getContext();
            // syncState and refreshMetaInfo run before metaInfo is copied, so the request carries
            // the refreshed value; zconfigId is merged into it further down.
            ToygerEngine.syncState();
            final GlobalConfig instance = GlobalConfig.getInstance();
            instance.refreshMetaInfo();
            req.metaInfo = instance.metaInfo;
            req.faceFeature = finalData.faceFeature;
            req.protocol = GlobalConfig.getInstance().getDtProtocol();
            req.videoUrl = videoUrl;
            req.videoData = encVideoData;
            req.imageUrl = imageUrl;
            req.colorInfoUrl = colorInfoUrl;
            req.colorVideoUrl = colorVideoUrl;
            req.ocrInfo = apiOcrInfo;
            req.extInfo = GlobalConfig.getInstance().extInfo;
            req.extraInfo = finalData.extraInfo;
            req.metaData = finalData.metaData;
            req.featureData = finalData.featureData;
            req.qualityData = finalData.qualityData;
            req.evidenceUrls = evidenceUrls;
            // The extras, face rectangle, confidence and quality are set only when their sources
            // are non-null; otherwise the ValidateParams fields keep their defaults.
            final VerifyExtras verifyExtras = engine.verifyExtras;
            if (verifyExtras != null) {
                req.extrasConfig = verifyExtras.extrasConfig;
                req.extrasResult = verifyExtras.buildResult();
            }
            final FaceInfo faceInfo = finalData.faceInfo;
            if (faceInfo != null) {
                final Rect rect = faceInfo.rect;
                if (rect != null) {
                    req.faceRect = rect;
                }
            }
            if (tgFaceAttr != null) {
                req.confidence = tgFaceAttr.confidence;
                req.quality = tgFaceAttr.quality;
            }
            // The capture outputs (video path, images, extra info and data, best frame) are copied
            // into the shared VerifyResultHolder singleton next to the request.
            VerifyResultHolder.getInstance().videoPath = finalData.videoPath;
            VerifyResultHolder.getInstance().faceImage = finalData.faceImage;
            VerifyResultHolder.getInstance().extraInfo = finalData.extraInfo;
            VerifyResultHolder.getInstance().extraData = finalData.extraData;
            // The last frame held by ToygerSession is rebuilt as a Bitmap from its data, width,
            // height and rotation, then stored encoded; a null bitmap leaves frameImage null.
            final Bitmap bitmap = ToygerSession.instance
                    .buildBitmap(ToygerSession.instance.frameData, ToygerSession.instance.frameWidth,
                            ToygerSession.instance.frameHeight, ToygerSession.instance.frameRotation);
            VerifyResultHolder.getInstance().frameImage = bitmap != null ? TaskExecutor.encodeBitmap(bitmap) : null;
            VerifyResultHolder.getInstance().bestFrame = finalData.bestFrame;

            final Map headerMap = finalData.resultMap;
            // The holder's result map is created on first use and merged into, so entries from
            // earlier runs survive and any equal keys take this run's values.
            if (headerMap != null) {
                if (VerifyResultHolder.getInstance().resultMap == null) {
                    VerifyResultHolder.getInstance().resultMap = new HashMap<>();
                }
                VerifyResultHolder.getInstance().resultMap.putAll(headerMap);
            }

            ZimValidateCallback zimValidateCallback = null;
            // The presenter-bound callback with type 1 is created only when no further protocol
            // follows; queued requests get none.
            if (! hasNextProtocol) {
                zimValidateCallback = new ZimValidateCallback(1, presenter);
            }
            final HashMap<String, Object> args = new HashMap<String, Object>();
            // A non-empty config id is written into metaInfo as zconfigId. If metaInfo does not
            // parse as JSON, the exception is swallowed and metaInfo stays as it was.
            final String configId = SgomInfoManager.updateSgomInfo(-1910231429, null);
            if (!TextUtils.isEmpty(configId)) {
                try {
                    final JSONObject jsonObject = JSON.parseObject(req.metaInfo);
                    jsonObject.put("zconfigId", configId);
                    req.metaInfo = jsonObject.toJSONString();
                } catch (Exception ex) {
                }
            }
            args.put("validateParams", req);
            args.put("ossErrorRetry", false);
            if (zimValidateCallback != null) {
                args.put("zimValidateCallback", zimValidateCallback);
            }

            // The ValidateCallback holds the request, the start time and the args map, and is
            // itself stored back into args under callback.
            final ValidateCallback callback = new ValidateCallback(req, System.currentTimeMillis(), args);
            args.put("callback", callback);
            presenter.uploader.validateParams = req;
            final ValidateRequest validateRequest = new ValidateRequest();
            validateRequest.callbacks = new CopyOnWriteArrayList<ZimValidateCallback>();
            validateRequest.callback = new ZimValidateCallback(0, validateRequest);
            validateRequest.uploader = presenter.uploader;
            validateRequest.args = args;
            // The presenter's callback is moved out of args into validateRequest.callbacks. Args
            // then gets validateRequest's own type 0 callback under the same key, so the network
            // task is handed that one.
            try {
                if (args.containsKey("zimValidateCallback")) {
                    validateRequest.callbacks.add((ZimValidateCallback) args.remove("zimValidateCallback"));
                }
            } catch (Throwable ex) {
                RecordService.getInstance().recordException(ex);
            }
            args.put("zimValidateCallback", validateRequest.callback);
            validateRequest.task = new NetworkTask(9, args);
            // With another protocol pending, the request joins the shared pendingRequests list,
            // which is sorted by ProtocolComparator once it holds two or more. A mode 2 task
            // posted through the handler then ends this screen.
            if (hasNextProtocol) {
                ValidateRequest.pendingRequests.add(validateRequest);
                if (ValidateRequest.pendingRequests.size() > 1) {
                    Collections.sort(ValidateRequest.pendingRequests, new ProtocolComparator(1));
                }
                presenter.handler.post(new VerifyTask(presenter, 2));
                return;
            }
            // If the uploader's pendingUploads is non-empty, a type 6 NetworkTask carrying the
            // request runs on the executor; otherwise the request starts at once.
            if (validateRequest.uploader != null) {
                final CopyOnWriteArrayList<Integer> pendingUploads = validateRequest.uploader.pendingUploads;
                if (pendingUploads != null && pendingUploads.size() > 0) {
                    TaskExecutor.execute(new NetworkTask(6, validateRequest));
                    return;
                }
            }
            validateRequest.start();
            return;
        }
        if (mode == 2) {
            // Mode 2: the fragment is told verification ended, and the flow handler, if any, gets
            // PENDING for both status arguments along with the facade extras. The activity
            // finishes even when there is no handler.
            this.presenter.fragment.onVerifyEnd();
            final PelsafenActivity activity = this.presenter.activity;
            final Map<String, Object> extras = DTFaceFacade.S_EXTRAS;
            final FlowHandler handler = GlobalConfig.getInstance().flowHandler;
            if (handler != null) {
                handler.gotoNextFlow(activity, "PENDING", "PENDING", extras);
            }
            this.presenter.activity.finish();
            return;
        }
        // Audio mode: currentAudio is set first, and the sound pool is created lazily on first
        // use.
        AudioPlayer.currentAudio = this.presenter.audioName;
        if (AudioPlayer.soundPool == null) {
            AudioPlayer.init();
        }
        // A name with no sound id yet is loaded or fetched but not played in this call. A name
        // whose id is known plays only once that id is in loadedIds; otherwise nothing happens.
        if (!AudioPlayer.soundIds.containsKey(this.presenter.audioName)) {
            try {
                // 查看assets/dtf/audio/目录，检测是否有音频文件
                final String[] list = GlobalConfig.getInstance().getContext().getAssets().list("dtf/audio/");
                // Any file in the bundled dtf/audio/ folder is enough to pick the asset source;
                // the named file itself is not checked there.
                if (list != null && list.length > 0) {
                    AudioPlayer.load("dtf/audio/", this.presenter.audioName, false);
                } else {
                    // 查看cache/dtf/face-audio/目录，检测是否有音频文件
                    final File file = new File(GlobalConfig.getInstance().getContext().getCacheDir(), "dtf/face-audio/");
                    // The cached copy is used only if the file exists and AudioPlayer.hasAudioFile
                    // also accepts the name; the true argument marks it as a cache path.
                    if (new File(file.getAbsolutePath() + File.separator + this.presenter.audioName).exists() && AudioPlayer.hasAudioFile(this.presenter.audioName)) {
                        AudioPlayer.load(file.getAbsolutePath(), this.presenter.audioName, true);
                    } else {
                        // As a last resort, the client config's suitable map supplies a source for
                        // each audio name, and the download runs on the executor; with no entry,
                        // nothing is downloaded.
                        HashMap<String, String> suitable = new HashMap<String, String>();
                        final AndroidClientConfig clientConfig = GlobalConfig.getInstance().getConfig();
                        if (clientConfig != null) {
                            if (clientConfig.suitable != null) {
                                suitable = clientConfig.suitable;
                            }
                        }
                        final String audioSource = suitable.get(this.presenter.audioName);
                        if (suitable.size() > 0 && !TextUtils.isEmpty(audioSource)) {
                            TaskExecutor.execute(new AudioDownloadTask(this.presenter.audioName, audioSource));
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure in the lookup, the load or the download setup is recorded, and the
                // task returns without playing.
                RecordService.getInstance().recordException(ex);
            }
        } else if (AudioPlayer.loadedIds.contains(AudioPlayer.soundIds.get(this.presenter.audioName))) {
            AudioPlayer.play(AudioPlayer.soundIds.get(this.presenter.audioName));
        }
    }
}
