/*
 * Regroups processed audio into frames of a configured length and uploads each frame as its own
 * HTTP POST to a signed URL, on a thread pool created on first use. consumeData numbers the frames
 * 1, 2, 3 and sends the last one negated. openConnection adds the session headers, plus the
 * property and cost headers on frame 1 or -1. sendRequest sends the frame, then reads and parses
 * the JSON reply, and uploadFrame retries it on network, timeout and bad-reply failures. Replies
 * become partial results, a final result or listener errors. start must run before consumeData to
 * set up the frame buffer, signature and counters; reset and release stop the pool.
 */
package com.qihoo.speechrecognition;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.qihoo.speech.proccess.DataProccessor;
import com.qihoo.speech.sign.Signature;
import com.qihoo.speech.sign.SignatureConfiger;
import com.qihoo.speech.sign.SignatureFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传语音数据
 */
final class AudioDataUploader extends AudioDataConsumer {
    /** TAG */
    private static final String TAG                = "AudioDataUploader";

    private QihooRecognitionService.RecognitionServiceListener listener      = null;
    private Context context          = null;
    /**
     * Source of the cost statistics for upload timing and for each request.
     */
    private ConfigHolder session          = null;
    private Configer configer                 = null;
    private DataUploadConfiger uploadConfiger = null;
    /**
     * Taken from the signature in start; when it is null or empty, openConnection returns null and
     * each frame fails with ERROR_CLIENT.
     */
    private String authUrl                    = null;
    private Signature signature               = null;
    /**
     * Created lazily by uploadFrame with getmUploadThreadNum threads and dropped by reset and
     * release, so the next frame after either builds a new pool. With more than one thread, frames
     * can be sent at the same time and their replies can finish in any order.
     */
    private ExecutorService uploadExecutor             = null;
    // 队列
    private FrameManager frameManager                  = null;
    /** 上传序号 */
    private int sequence                        = 0;
    /** 结果序号 */
    private int resultIndex                     = 0;
    /**
     * Set by start so the first consumeData call of a session stamps the upload start time.
     */
    private boolean firstChunk                   = false;

    /**
     * The context is used to build the signature and to read cost data.
     */
    public AudioDataUploader(Context context, QihooRecognitionService.RecognitionServiceListener listener) {
        super();
        this.listener = listener;
        this.context = context;
    }

    /**
     * 上传线程停止
     */
    @Override
    public final void reset() {
        // shutdownNow discards frames still queued and interrupts uploads in progress; nulling the
        // field lets a later frame create a new pool.
        if (null != uploadExecutor) {
            uploadExecutor.shutdownNow();
            uploadExecutor = null;
        }
        super.reset();
    }

    @Override
    public final void release() {
        if (null != uploadExecutor) {
            uploadExecutor.shutdownNow();
            uploadExecutor = null;
        }
        super.release();
    }

    /**
     * 初始化上传会话，设置signature、framemanager
     */
    @Override
    final void start(final UUID sessionId, final ConfigHolder session) {
        this.session = session;
        this.configer = session.getConfiger();
        uploadConfiger = configer.getmUploadConfiger();
        // Each session numbers its frames from 1 again and compares result idx values against 0
        // again.
        sequence = 0;
        resultIndex = 0;
        firstChunk = true;
        // A new frame buffer per session, sized by the configured frame length, so bytes left over
        // from the previous session are not sent.
        frameManager = new FrameManager(uploadConfiger.getmDataLen());
        //生成签名
        SignatureConfiger signatureConfiger = new SignatureConfiger();
        signatureConfiger.setmApplicator(configer.getmApplicator());
        signatureConfiger.setmAppid(configer.getmAppid());
        signatureConfiger.setmSecuretKey(configer.getmSecuretKey());
        signatureConfiger.setmUrl(configer.getmUrl());
        signatureConfiger.setmContext(context);
        // openConnection uses the same method and content type for every request.
        signatureConfiger.setmHttpContentType("application/octet-stream");
        signatureConfiger.setmHttpMethod("POST");
        signature = SignatureFactory.create(signatureConfiger);
        // The URL is fixed for the session; every frame is posted to it.
        authUrl = signature.getUrlAuth();
        // super.start runs last, so the session id is assigned and the rest of the chain started
        // only after the signature is ready.
        super.start(sessionId, session);
    }

    /**
     * 上传语音数据
     *
     * @param data
     *            音频数据
     * @param len
     *            音频数据大小
     * @param seq
     *            序号，负数表示最后一帧
     */
    @Override
    public final void consumeData(final byte[] data, final int len, final int seq) {
        if (firstChunk) {
            CostStatister cs = session.getCostStatister();
            cs.setUploadTime(new Date().getTime());
            firstChunk = false;
        }

        // A last frame numbered -1 with no data means the session ended without any audio.
        // ERROR_SPEECH_TIMEOUT is raised and nothing is sent.
        if ((-1 == seq) && (0 == len)) {
            LogUtil.debug(TAG, "(-1 == seq && 0 == length)");
            listener.onError(sessionId, SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            return;
        }

        int ret = -1;
        frameManager.append(data, len);
        frameManager.setmIsLast(seq < 0);
        
        // fillFrame returns SUCCESS for each complete frame, and each one is uploaded with the next
        // positive number.
        while ((ret = frameManager.fillFrame()) == FrameManager.SUCCESS) {
            sequence++;
            // Frames are queued in order, but each one goes to the pool as a separate task.
            uploadFrame(frameManager.cloneFrame(), sequence);
        }
        
        // LAST_FRAME marks the final frame, which is sent with a negated number. After frames
        // 1 to 3, the last frame goes as -4.
        if (FrameManager.LAST_FRAME == ret) {
            sequence++;
            sequence = -sequence;
            uploadFrame(frameManager.cloneFrame(), sequence);
        }
    }

    /**
     * Returns null without opening anything when authUrl is null or empty. Otherwise it returns a
     * POST connection whose body must be exactly length bytes because of fixed-length streaming,
     * and the Connection: close header asks for a new connection per frame.
     */
    private HttpURLConnection openConnection(int seq, int length) throws IOException {
        HttpURLConnection conn = null;

        if (null != authUrl && !TextUtils.equals(authUrl, "")) {
            URL url = new URL(authUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "close");
            // Request-Id is the current session id, so every frame of one session shares it.
            conn.addRequestProperty("Request-Id", sessionId.toString());
            conn.addRequestProperty("App-Id", signature.getAppid());
            conn.addRequestProperty("Asr-Protocol", String.format("%d",
                    configer.getmProtocal()));
            // Sequence carries the signed frame number, which is negative for the last frame.
            conn.addRequestProperty("Sequence", String.format("%d", seq));
            conn.addRequestProperty("Net-State", String.format("%d",
                    configer.getmNetState()));
            conn.addRequestProperty("Applicator",
                    String.format("%d", configer.getmApplicator()));

            // Frame 1, or frame -1 when the whole session fits in one frame, also carries the
            // URL-encoded property JSON and the cost data.
            if (1 == seq || -1 == seq) {
                String strProperty = buildPropertyJson();
                // A failed JSON build is sent as the text "null".
                strProperty = (null == strProperty ? "null" : strProperty);
                strProperty = URLEncoder.encode(strProperty, "utf-8");
                conn.addRequestProperty("Property", strProperty);
                // Any failure while reading the cost data leaves the Cost-Stat header out; the
                // request is still sent.
                try {
                    String costStr = CostStatister.readCostData(context);
                    conn.addRequestProperty("Cost-Stat", costStr);
                } catch (Exception e) {
                }
            }

            conn.setFixedLengthStreamingMode(length);
            // The configured timeouts are in seconds, so 5 gives 5000 ms. A timeout of either kind
            // reaches sendRequest as a SocketTimeoutException.
            conn.setConnectTimeout(uploadConfiger.getmConnectTimeout() * 1000);
            conn.setReadTimeout(uploadConfiger.getmReadTimeout() * 1000);
        }

        return conn;
    }

    /**
     * http上传
     *
     * @param data
     *            音频帧数据
     * @param seq
     *            上传序号
     * @param reqId
     *            发起上传时的会话id
     * @return 0: 上传成功 1: 连接超时 2: IO错误 3: 返回错误 4: 上传取消 5: 无法创建连接
     */
    private UploadResponse sendRequest(byte[] data, int seq, UUID reqId) {
        // Makes one attempt and never throws IOException. It opens the connection, connects,
        // writes the body, reads the whole reply when the status is 200 and parses it, mapping
        // each failure to a status code. reqId is compared with the current session id after the
        // write and on IO errors, so a session change during sending yields UPLOAD_ABORT. Cost
        // stats are recorded for a reply that was read in full, for a timeout and for an IO error,
        // but not for a non-200 reply, a missing connection or an abort.
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        BufferedReader br = null;
        UploadResponse uploadResult = new UploadResponse();

        // Times still at 0 mean the request failed before that point; they are passed to the cost
        // stats as they are.
        long timeStart = 0;
        long timeConnected = 0;
        long timeResponsed = 0;
        int sendLength = 0;

        try {
            sendLength = (null == data ? 0 : data.length);
            timeStart = new Date().getTime();
            conn = openConnection(seq, sendLength);
            if (null == conn) {
                uploadResult.status = UploadResponse.UPLOAD_ERROR_CODEC;
                return uploadResult;
            }
            conn.connect();
            timeConnected = new Date().getTime();

            os = conn.getOutputStream();
            // An empty frame sends no body; fixed-length mode was set to 0 for it.
            if (null != data && sendLength > 0) {
                os.write(data);
                os.flush();
            }

            // Checked after the write and before waiting for the reply.
            if (null == sessionId || !sessionId.equals(reqId)) {
                uploadResult.status = UploadResponse.UPLOAD_ABORT;
                return uploadResult;
            }

            int respCode = conn.getResponseCode();
            // Any status other than 200 counts as a bad reply, which uploadFrame retries.
            if (HttpURLConnection.HTTP_OK != respCode) {
                uploadResult.status = UploadResponse.UPLOAD_ERROR_RESULT;
                return uploadResult;
            }
            is = conn.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String tmp = null;
            // readLine drops the line breaks, so a multi-line reply is joined into one string
            // before parsing.
            while ((tmp = br.readLine()) != null) {
                builder.append(tmp);
            }
            timeResponsed = new Date().getTime();
            CostStatister cs = session.getCostStatister();
            // Success is recorded here; the catch block below records a timeout or an IO failure.
            cs.addConnStatister(seq, UploadResponse.UPLOAD_RESULT_OK, timeStart,
                    timeConnected, timeResponsed);
            String strResponse = builder.toString();
            // An empty body, or one that parseResponse rejects, counts as a bad reply even though
            // the connection was already recorded as OK in the cost stats.
            if (null == strResponse
                    || TextUtils.isEmpty(strResponse)) {
                uploadResult.status = UploadResponse.UPLOAD_ERROR_RESULT;
            } else {
                uploadResult.result = parseResponse(strResponse);
                if (null == uploadResult.result) {
                    uploadResult.status = UploadResponse.UPLOAD_ERROR_RESULT;
                } else {
                    uploadResult.status = UploadResponse.UPLOAD_RESULT_OK;
                }
            }
        } catch (IOException e) {
            // The session check comes first: an IO error after the session changed counts as an
            // abort and adds no cost entry.
            if (null == sessionId || !sessionId.equals(reqId)) {
                uploadResult.status = UploadResponse.UPLOAD_ABORT;
            } else if (e instanceof SocketTimeoutException) {
                // Both connect and read timeouts land here.
                CostStatister cs = session.getCostStatister();
                cs.addConnStatister(seq, UploadResponse.UPLOAD_ERROR_CONN_TIMEOUT, timeStart,
                        timeConnected, timeResponsed);
                uploadResult.status = UploadResponse.UPLOAD_ERROR_CONN_TIMEOUT;
            } else {
                CostStatister cs = session.getCostStatister();
                cs.addConnStatister(seq, UploadResponse.UPLOAD_ERROR_IO, timeStart,
                        timeConnected, timeResponsed);
                uploadResult.status = UploadResponse.UPLOAD_ERROR_IO;
            }
        } finally {
            // Runs on every path, including the early returns; each close swallows its own failure
            // so the others still run.
            closeQuietly(os);
            closeQuietly(is);
            closeQuietly(br);
            disconnectQuietly(conn);
        }

        return uploadResult;
    }

    /**
     * Queues one frame for upload; the task retries as needed, then turns the final status or the
     * parsed reply into listener callbacks.
     */
    private void uploadFrame(final byte[] data, final int seqId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, not when it was queued; every callback from this task
                // uses this id.
                final UUID sessionId = AudioDataUploader.this.sessionId;
                final int maxRetry = uploadConfiger.getmRetryMaxNum();
                // Counts the sends. With a retry maximum of 3 the loop sends at most 3 times, and
                // with 0 or 1 it sends once. Only IO errors, timeouts and bad replies are retried;
                // OK, abort and a missing connection end the loop at once.
                int retry = 1;
                UploadResponse result = null;
                do {
                    // 发送数据
                    result = sendRequest(data, seqId, AudioDataUploader.this.sessionId);
                    retry++;
                } while (retry <= maxRetry
                        && (UploadResponse.UPLOAD_ERROR_IO == result.status
                                || UploadResponse.UPLOAD_ERROR_RESULT == result.status || UploadResponse.UPLOAD_ERROR_CONN_TIMEOUT == result.status));
                // 处理失败的情况
                if (UploadResponse.UPLOAD_ERROR_IO == result.status) {
                    listener.onError(sessionId, SpeechRecognizer.ERROR_NETWORK);
                    return;
                }

                if (UploadResponse.UPLOAD_ERROR_CONN_TIMEOUT == result.status) {
                    listener.onError(sessionId, SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
                    return;
                }

                if (UploadResponse.UPLOAD_ERROR_RESULT == result.status) {
                    listener.onError(sessionId, SpeechRecognizer.ERROR_SERVER);
                    return;
                }

                if (UploadResponse.UPLOAD_ERROR_CODEC == result.status) {
                    listener.onError(sessionId, SpeechRecognizer.ERROR_CLIENT);
                    return;
                }

                // The session ended while this frame was uploading: nothing is reported for it.
                if (UploadResponse.UPLOAD_ABORT == result.status) {
                    return;
                }

                // 处理成功的情况
                RecognitionResult rltRecognition = result.result;
                // errorCode is the err_no field of the reply.
                switch (rltRecognition.errorCode) {
                    case -1006:
                        listener.onError(sessionId, SpeechRecognizer.ERROR_NO_MATCH);
                        // 以出错帧序号的负值更新结果序号
                        resultIndex = -seqId;
                        break;
                    case 0:
                        // Stays true when every item is null or empty, as with the single empty
                        // item that parseResponse creates for missing content.
                        boolean isNull = true;
                        Bundle results = new Bundle(); // 结果集合
                        ArrayList<String> resultItems = new ArrayList<String>(); // 结果数组
                        for (int i = 0; i < rltRecognition.items.size(); i++) {
                            String strValue = rltRecognition.items.get(i).text;
                            if (null != strValue && !TextUtils.equals(strValue, "")) {
                                isNull = false;
                            }
                            // Null texts are still added, so the list has one entry per item.
                            resultItems.add(rltRecognition.items.get(i).text);
                        }
                        results.putStringArrayList(QihooSpeechRecognizer.RESULTS_RECOGNITION,
                                resultItems);
                        results.putString(QihooSpeechRecognizer.RESULTS_REQUESTID, sessionId.toString());
                        // A non-negative idx is a partial result. The lock makes the compare and
                        // the update of resultIndex one step across pool threads. A partial is
                        // shown only if its idx exceeds the last one shown, so after idx 3 a late
                        // idx 2 is dropped, and an idx of 0 is not shown at the start of a
                        // session.
                        if (rltRecognition.index >= 0) {
                            synchronized (AudioDataUploader.this) {
                                if (rltRecognition.index > resultIndex) {
                                    // 中间对象
                                    listener.onPartialResults(sessionId, results);
                                    resultIndex = rltRecognition.index;
                                }
                            }
                        } else {
                            // A negative idx marks the final result, and its absolute value is
                            // kept: -5 stores 5. A final result whose items are all empty raises
                            // ERROR_NO_MATCH instead.
                            resultIndex = -rltRecognition.index;
                            if (isNull) {
                                listener.onError(sessionId, SpeechRecognizer.ERROR_NO_MATCH);
                            } else {
                                // 最终结果
                                listener.onResults(sessionId, results);
                            }
                        }
                        break;
                    // Any other err_no raises ERROR_SERVER, including -1 when the field is missing.
                    default:
                        listener.onError(sessionId, SpeechRecognizer.ERROR_SERVER);
                        break;
                }
            }
        };
        // The pool is created on the caller's thread the first time a frame is queued, and again
        // after reset or release.
        if (null == uploadExecutor) {
            uploadExecutor = Executors.newFixedThreadPool(uploadConfiger
                    .getmUploadThreadNum());
        }

        // Both kinds of submit failure are reported as ERROR_NETWORK, and the frame is not sent.
        try {
            uploadExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            LogUtil.error(TAG, "mExecutorService submit RejectedExecutionException!");
            e.printStackTrace();
            listener.onError(sessionId, SpeechRecognizer.ERROR_NETWORK);
        } catch (NullPointerException e) {
            LogUtil.error(TAG, "mExecutorService submit NullPointerException!");
            listener.onError(sessionId, SpeechRecognizer.ERROR_NETWORK);
        }
    }

    /**
     * Builds the JSON for the Property header: the platform string, the client version, a speex
     * encode object with quality and band taken from the processor's speex settings, and the
     * auto-end flag. Returns null if any put fails.
     */
    private String buildPropertyJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("platform", DeviceInfo.getDeviceInfo());
            json.put("version", configer.getmVersion());
            JSONObject encode = new JSONObject();
            DataProccessor.DataProccessorConfiger pc = session.getConfiger().getmProcessorConfiger();
            encode.put("name", "speex");
            encode.put("quality", pc.speexConfiger.quality);
            encode.put("band", pc.speexConfiger.mode);
            json.put("encode", encode);
            json.put("autoend", pc.vaderConfiger.bAutoEnd);
        } catch (JSONException e) {
            return null;
        }

        return json.toString();
    }

    /**
     * Returns null when the reply is not JSON, has no "result" object, or has a content entry
     * without "txt". An err_no other than 0 yields a result with no items, and a missing err_no
     * reads as -1.
     */
    private RecognitionResult parseResponse(String response) {
        JSONObject json = null;
        JSONObject result = null;
        
        try {
            json = new JSONObject(response);
            result = json.getJSONObject("result");
            RecognitionResult recogRlt = new RecognitionResult();
            recogRlt.items.clear();
            recogRlt.errorCode = result.optInt("err_no", -1);
            if (0 == recogRlt.errorCode) {
                // A missing idx reads as 0.
                recogRlt.index = result.optInt("idx");
                
                JSONArray content = result.optJSONArray("content");
                // Missing or empty content becomes one empty item, which uploadFrame treats as no
                // match for a final result.
                if (null == content || 0 == content.length()) {
                    ResultItem itemEmpty = new ResultItem();
                    itemEmpty.text = "";
                    recogRlt.items.add(itemEmpty);
                } else {
                    int itemCount = content.length();
                    for (int i = 0; i < itemCount; i++) {
                        ResultItem item = new ResultItem();
                        JSONObject jsonTemp = content.getJSONObject(i);
                        
                        item.text = jsonTemp.getString("txt");
                        // 读取score，结果不保存
                        try {
                            // A missing score is ignored, and a present one is not kept.
                            jsonTemp.getDouble("score");
                        } catch (JSONException e) {
                        }
                        recogRlt.items.add(item);
                    }
                }
            }
            return recogRlt;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 单个返回结果
     */
    class ResultItem {
        /** 解析的文本 */
        public String text = "";
    }

    /**
     * 识别结果
     */
    final class RecognitionResult {
        /** errorCode */
        public int errorCode = 0;
        /** index */
        public int index = 0;
        /** 结果 */
        public ArrayList<ResultItem> items = new ArrayList<ResultItem>();
    }

    /**
     * Outcome of one sendRequest attempt: a status code and, only when the reply parsed, the
     * recognition result.
     */
    final class UploadResponse {
        // 0: 上传成功 1: 连接超时 2: IO错误 3: 返回错误 4: 上传取消
        public static final int UPLOAD_RESULT_OK = 0;
        public static final int UPLOAD_ERROR_CONN_TIMEOUT = 1;
        public static final int UPLOAD_ERROR_IO = 2;
        public static final int UPLOAD_ERROR_RESULT = 3;
        public static final int UPLOAD_ABORT = 4;
        /**
         * Set when openConnection returns null; it is not retried and is reported as ERROR_CLIENT.
         */
        public static final int UPLOAD_ERROR_CODEC = 5;
        public int status = UPLOAD_RESULT_OK;
        public RecognitionResult result = null;
    }

    /**
     * Closes a possibly null stream and logs any IOException instead of throwing it, so the
     * finally block keeps closing the rest.
     */
    private static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips a connection that was never opened.
     */
    private static void disconnectQuietly(HttpURLConnection conn) {
        if (null != conn) {
            conn.disconnect();
        }
    }
}
