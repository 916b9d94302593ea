/*
 * Forwards card transaction events to a single registered OnPBOCListener. Callers name an event
 * with one of the integer codes 0 to 12 and pass up to two untyped arguments. notifyResult checks
 * the code and the listener, then queues a task on a shared single-thread executor. That task
 * casts the arguments to the types the matching listener method takes. initCallBack has to run
 * before any events are sent; until then each event is only logged and dropped.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PbocCallbackHandler {

    /**
     * Event codes accepted by notifyResult. They run without gaps from 0 to 12, which is the exact
     * range notifyResult checks, so a new code also needs that bound raised.
     */
    public static final int onError = 0;
    public static final int onFindingCard = 1;
    public static final int onStartPBOC = 2;
    public static final int onSelectApplication = 3;
    public static final int onConfirmCertInfo = 4;
    public static final int onConfirmCardInfo = 5;
    public static final int onRequestInputPIN = 6;
    public static final int onAARequestOnlineProcess = 7;
    public static final int onTransactionResult = 8;
    public static final int onRequestAmount = 9;
    public static final int onReadECBalance = 10;
    public static final int onReadCardOfflineRecord = 11;
    public static final int onRequestSinature = 12;

    /**
     * Created lazily on first access, so every caller of getInstence shares one handler and
     * therefore one listener.
     */
    private static PbocCallbackHandler instence = null;
    /**
     * Each queued task reads this field when it runs, not when it was queued, so an initCallBack
     * call made before the task runs redirects that event.
     */
    private OnPBOCListener pboc_callback = null;
    /**
     * Static, so events from all callers share one worker thread and keep their submission order.
     */
    private static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    public static PbocCallbackHandler getInstence() {
        if (instence == null)
            instence = new PbocCallbackHandler();
        return instence;
    }

    public void initCallBack(OnPBOCListener callback) {
        this.pboc_callback = callback;
    }

    /**
     * Short forms for events with no argument or one argument; the missing arguments are passed on
     * as null.
     */
    public void notifyResult(int type) {
        notifyResult(type, null, null);
    }

    public void notifyResult(int type, Object object1) {
        notifyResult(type, object1, null);
    }

    /**
     * Events are delivered on a single background thread, so they reach the listener in call order.
     * Exceptions thrown inside the listener, or by a cast that does not match the argument types,
     * are logged.
     */
    public void notifyResult(final int type, final Object object1,
                             final Object object2) {
        LogUtil.si(this.getClass(), "notifyResult:type = " + type);
        // With no listener, or with a code outside 0 to 12, the event is logged and discarded;
        // nothing is queued and no exception reaches the caller.
        if (pboc_callback == null) {
            LogUtil.se(this.getClass(), new Exception("notifyResult 回调监听为空，报错"));
            LogUtil.se(this.getClass(),
                    new Exception("notifyResult callback listener is null，can error"));
        } else if (type > 12 || type < 0) {
            LogUtil.se(this.getClass(),
                    new Exception("notifyResult the type error，can error"));
        } else {
            callbackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        switch (type) {
                            // Each case fixes the argument contract for its code; for example,
                            // onFindingCard expects object1 to be an Integer and object2 an
                            // Intent.
                            case onError:
                                // For the error, card-finding and transaction-result events,
                                // AppUtil.TransEnd runs before the listener is called.
                                AppUtil.TransEnd();
                                pboc_callback.onError((Intent) object1);
                                break;
                            case onFindingCard:
                                AppUtil.TransEnd();
                                pboc_callback.onFindingCard((Integer) object1, (Intent) object2);
                                break;
                            case onStartPBOC:
                                pboc_callback.onStartPBOC();
                                break;
                            case onSelectApplication:
                                // The cast checks only that object1 is a List, because generic
                                // element types are erased; a list of another element type passes
                                // here and fails only where its elements are used.
                                pboc_callback.onSelectApplication((List<String>) object1);
                                break;
                            case onConfirmCertInfo:
                                pboc_callback.onConfirmCertInfo((String) object1, (String) object2);
                                break;
                            case onConfirmCardInfo:
                                pboc_callback.onConfirmCardInfo((Intent) object1);
                                break;
                            case onRequestInputPIN:
                                pboc_callback.onRequestInputPIN((Boolean) object1, (Integer) object2);
                                break;
                            case onAARequestOnlineProcess:
                                pboc_callback.onAARequestOnlineProcess((Intent) object1);
                                break;
                            case onTransactionResult:
                                AppUtil.TransEnd();
                                pboc_callback.onTransactionResult((Integer) object1, (Intent) object2);
                                break;
                            case onRequestAmount:
                                pboc_callback.onRequestAmount();
                                break;
                            case onReadECBalance:
                                pboc_callback.onReadECBalance((Intent) object1);
                                break;
                            case onReadCardOfflineRecord:
                                pboc_callback.onReadCardOfflineRecord((Intent) object1);
                                break;
                            case onRequestSinature:
                                pboc_callback.onRequestSinature();
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.se(PbocCallbackHandler.class, e);
                    }
                }
            });
        }
    }

}
