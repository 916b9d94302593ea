/*
 * Runs contactless kernel transactions on a background thread of their own. Callers load kernel
 * parameters with initParams, then put StartKernel requests on mQueue. run takes each request in
 * turn and hands it to the IKernelFun, and CallbackProcessKernel forwards kernel callbacks to that
 * same object. The static mTransactionProgress flag is true only while a request is being
 * processed. quit stops the loop and asks the IKernelFun to clear its kernel state.
 */
package com.bw.jni;

import android.util.Log;

import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.entity.TerminalInfoKernel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Kernel线程运行类
 * 此类的子线程调用底层Kernel的交易方法，因此交易过程中
 * 的回调会在子线程中进行
 */
public class KernelDispatcher extends Thread {

    private static final String TAG = "KernelDispatcher";
    //Transaction threads in trading process, when true is set to start trading
    public static volatile boolean mTransactionProgress = false;

    /**
     * Requests waiting for the worker; take in run blocks until one is present, so an idle
     * dispatcher uses no CPU.
     */
    public final BlockingQueue<StartKernel> mQueue;
    private IKernelFun mKernelFun;
    private IKernelView mKernelView;

    //create transaction dispatcher thread
    public KernelDispatcher(
            BlockingQueue<StartKernel> queue, IKernelFun mFun, IKernelView mView) {
        mQueue = queue;
        mKernelFun = mFun;
        mKernelView = mView;
        // The view is handed over only when one is given, so mFun must be non-null whenever mView
        // is, or this line throws NullPointerException.
        if (mKernelView != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    //create transactionDispatcher with fun
    public KernelDispatcher(IKernelFun mFun) {
        // Capacity 1 holds at most one pending request: while one is waiting, put blocks and offer
        // returns false.
        this(new ArrayBlockingQueue<StartKernel>(1), mFun, null);
    }

    //Process Callback
    public String CallbackProcessKernel(int type, byte[] outData, int datalen) {
        // Pure forwarding: the String returned is whatever reply the IKernelFun builds, null
        // included.
        return mKernelFun.CallbackProcessKernel(type, outData, datalen);

    }

    public void setPayWaveView(IKernelView view) {
        // Keeps the view and hands it to mKernelFun when one is set, the same hand-off the
        // constructor does.
        this.mKernelView = view;
        if (mKernelFun != null) {
            mKernelFun.setKernelView(this.mKernelView);
        }
    }

    //Used to make the transaction thread exit when quit() is called
    private volatile boolean mQuit = false;

    public void quit() {
        // mQuit is set before interrupt so the InterruptedException handler in run sees it and
        // returns instead of waiting again.
        mQuit = true;
        interrupt();
        // Lets mKernelFun reset its kernel state; quit returns without waiting for run to end.
        mKernelFun.KernelClear();
    }

    /**
     * 一直循环直立在处理Kernel相关请求
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            StartKernel request = null;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without a quit is ignored and the wait starts over.
                if (mQuit) {
                    return;
                }
                continue;
            }
            try {
                if (request == null) {
                    Log.e(TAG, "request == null");
                    continue;
                }
                // A fresh 1024-byte output buffer for each request, passed through to the native
                // start call.
                byte[] outData = new byte[1024];
                mTransactionProgress = true;
                try {
                    StartKernel(request, outData);//启动Kernel
                } finally {
                    // Lowered in finally, so even a request that throws never leaves
                    // mTransactionProgress true.
                    mTransactionProgress = false;
                }
            } catch (Exception e) {
                // Any exception is logged and the loop moves on to the next request instead of
                // ending the thread.
                e.printStackTrace();
                Log.e(TAG, "Exception");
            }
        }
    }

    /**
     * Gives mTrans to mKernelFun and then pushes every parameter set to BwKernel in a fixed order:
     * entry point from mTrans, terminal info, kernel config, the per-scheme parameters, then the
     * lists. CAPK, exception-file and revocation data are sent only when their list is non-empty,
     * so an empty list makes no call at all.
     */
    public void initParams(StartKernel mTrans) {
        //Loading Kernel dependent parameters
        ILoadParam mLoadParam = (LoadParam) new LoadParam();
        mKernelFun.setKernelTrans(mTrans);

        byte[] senddata;
        // 初始化交易类型参数
        senddata = mTrans.build();
        BwKernel.InitialEntryPoint(senddata.length, senddata);

        //初始化终端信息
        TerminalInfoKernel mTerminalInfoKernel = (TerminalInfoKernel) mLoadParam.getTerminalInfo();
        senddata = mTerminalInfoKernel.build();
        BwKernel.InitialTerminalInfo(senddata.length, senddata);

        //初始化配置
        ConfigKernel mConfigKernel = (ConfigKernel) mLoadParam.getConfigKernel();
        senddata = mConfigKernel.build();
        BwKernel.InitialKernelConfig(senddata.length, senddata);

        //Quics初始化
        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        senddata = mQuicsParameter.build();
        BwKernel.InitialQpbocParameter(senddata.length, senddata);

        //qVSDC初始化
        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        senddata = mQvsdcParameter.build();
        BwKernel.InitialQvsdcParameter(senddata.length, senddata);

        //AMEX初始化
        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        senddata = mAmexParameter.build();
        BwKernel.InitialAmexParameter(senddata.length, senddata);

        //Mastrt 初始化
        MastrtParameter mastrtParameter = (MastrtParameter) new MastrtParameter();
        // Unlike the other schemes, the Mastrt parameters come from a newly built default object,
        // not from LoadParam.
        senddata = mastrtParameter.build();
        BwKernel.InitialMastrtParameter(senddata.length, senddata);

        //MIR初始化
        MirParameter mMirParameter = mLoadParam.getMirParameter();
        senddata = mMirParameter.build();
        BwKernel.InitialMirParameter(senddata.length, senddata);

        // 初始化Discover参数
        DiscoverParameter discoverParameter = mLoadParam.getDiscoverParameter();
        senddata = discoverParameter.build();
        BwKernel.InitialDiscoverParameter(senddata.length, senddata);

        //AID load
        AidListKernel mAidListKernel = mLoadParam.getAidLoadParam();
        // The AID list is sent every time, even when empty. CAPK is also passed as a list, while
        // exception files and revocations are sent as built byte arrays.
        BwKernel.InitialAidList(mAidListKernel.all());

        //CAPK load
        CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
        if (mCapkListKernel.all().size() != 0) {
            BwKernel.InitialCapkList(mCapkListKernel.all());
        }


        ExceptionFileListKernel mExceptionFileKernel = mLoadParam.getExceptionFileLoadParam();
        if (mExceptionFileKernel.all().size() != 0) {
            senddata = mExceptionFileKernel.build();
            BwKernel.InitialExceptionFiles(senddata.length, senddata);
        }

        RevocationIPKListKernel mRevocationIPKListKernel = mLoadParam.getRevocationIPKLoadParam();
        if (mRevocationIPKListKernel.all().size() != 0) {
            senddata = mRevocationIPKListKernel.build();
            BwKernel.InitialIssuerPublicRevocation(senddata.length, senddata);
        }
    }

    //Start Kernel
    private int StartKernel(StartKernel mTrans, byte[] outData) {
        //启动
        mKernelFun.KernelStart(mTrans.build(), outData);
        // Always 0, and run does not read the result.
        return 0;
    }
}
