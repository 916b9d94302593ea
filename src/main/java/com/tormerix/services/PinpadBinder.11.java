package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosUtils;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {

    private OnPinInputListener pinpad_listener = null;

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = 1;
    private byte[] randomKeys = null;
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;

    private boolean isDukptKey = false;

    public void GenerateRsaKeyPair(int rsalen) {
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        KeyPairGenerator keyPairGen;
        try {
            keyPairGen = KeyPairGenerator.getInstance("RSA");
            final int KEYSIZE = 2048;
            SecureRandom secureRandom;
            secureRandom = new SecureRandom();
            keyPairGen.initialize(KEYSIZE, secureRandom);
            KeyPair keyPair = keyPairGen.genKeyPair();
            byte[] pubByte = keyPair.getPublic().getEncoded();
            byte[] priByte = keyPair.getPrivate().getEncoded();
            LogUtil.e(getClass(), "rsa publickey format:"+keyPair.getPublic().getFormat()+" alg:"+keyPair.getPublic().getAlgorithm());
            LogUtil.e(getClass(), "rsa privatekey format:"+keyPair.getPrivate().getFormat()+" alg:"+keyPair.getPrivate().getAlgorithm());
            LogUtil.e(getClass(),
                    "generate rsa publickey:"
                            + BCDHelper.bcdToString(pubByte, 0,
                            pubByte.length));
            // key type 18 = RSA private key, 17 = RSA public key
            KeyTools.SaveKey(rsalen, 18, priByte);
            KeyTools.SaveKey(rsalen, 17, pubByte);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getRsaPublicKey(int rsalen) {
        byte[] keyBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            keyBytes = KeyTools.GetKeyBytes(rsalen, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

    private PublicKey getPublicKey(byte[] keyBytes) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey pubkey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            pubkey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return pubkey;
    }

    private PrivateKey getPrivateKey(byte[] keyBytes) {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        PrivateKey privkey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privkey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privkey;
    }

    public byte[] encrypByRsaPub(int rsalen, byte[] plainBytes) {
        byte[] encryptBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PublicKey pubkey = getPublicKey(KeyTools.GetKeyBytes(rsalen,
                    17));
            encryptBytes = encryptByRSA(pubkey, plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptBytes;
    }

    public byte[] encrypByRsaPri(int rsalen, byte[] plainBytes) {
        byte[] encryptBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PrivateKey privKey = getPrivateKey(KeyTools.GetKeyBytes(
                    rsalen, 18));
            encryptBytes = encryptByRSA(privKey, plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptBytes;
    }

    public byte[] decryptByRsaPub(int rsalen, byte[] encryptBytes) {

        byte[] plainBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PublicKey pubKey = getPublicKey(KeyTools.GetKeyBytes(rsalen,
                    17));
            plainBytes = decryptByRSA(pubKey, encryptBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainBytes;
    }

    public byte[] decryptByRsaPri(int rsalen, byte[] encryptBytes) {
        byte[] plainBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PrivateKey privKey = getPrivateKey(KeyTools.GetKeyBytes(
                    rsalen, 18));
            plainBytes = decryptByRSA(privKey, encryptBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainBytes;
    }

    private byte[] encryptByRSA(Key key, byte[] plainBytes) {
        byte[] encryptBytes = null;
        if (key != null && plainBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptBytes = cipher.doFinal(plainBytes);
                LogUtil.i(PinpadBinder.class,
                        "encryptByRSA:plainBytes length: "
                                + plainBytes.length
                                + "\n encryptByRSA: encryptBytes length: "
                                + (encryptBytes == null ? 0 : encryptBytes.length)
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return encryptBytes;
    }

    private byte[] decryptByRSA(Key key, byte[] encryptBytes) {
        byte[] plainBytes = null;
        if (key != null && encryptBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, key);
                plainBytes = cipher.doFinal(encryptBytes);
                LogUtil.i(PinpadBinder.class,
                        "decryptByRSA: encryptBytes length: "
                                + encryptBytes.length
                                + "\n decryptByRSA: plainBytes length: "
                                + (plainBytes == null ? 0 : plainBytes.length)
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return plainBytes;
    }

    private class PinEventListener implements PosSecurityManager.EventListener {

        @Override
        public void onKeyboardShow(PosSecurityManager secMgr, byte[] random,
                                   int timeout) {
            LogUtil.si(getClass(), "onKeyboardShow: length = " + random.length + " data = " + BCDHelper.hex2DebugHexString(random, random.length));
            LogUtil.si(getClass(), "onKeyboardShow: timeout = " + timeout);

            if (!ListenerLock) {
                ListenerLock = true;
                try {
                    SpButtonNum = random.length;

                    if (keyBoardMode == 0) {
                        randomKeys = new byte[random.length];
                        byte[] keyboard = new byte[random.length];

                        System.arraycopy(random, 0, randomKeys, 0, random.length);
                        System.arraycopy(random, 0, keyboard, 0, random.length);

                        keyboard[0] = 0x31;
                        keyboard[1] = 0x32;
                        keyboard[2] = 0x33;
                        keyboard[3] = 0x34;
                        keyboard[4] = 0x35;
                        keyboard[5] = 0x36;
                        keyboard[6] = 0x37;
                        keyboard[7] = 0x38;
                        keyboard[8] = 0x39;
                        keyboard[10] = 0x30;

                        LogUtil.si(getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(keyboard, keyboard.length));
                        LogUtil.si(getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(keyboard, keyboard.length));

                        pinpad_listener.onPinpadShow(keyboard);
                    } else {
                        pinpad_listener.onPinpadShow(random);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onKeyboardInput(PosSecurityManager secMgr, int key) {
            LogUtil.si(getClass(), "onKeyboardInput:" + key);

            if ((key >= 0) && (key <= 36)) {
                try {
                    PinBeepStart();
                    pinpad_listener.onInput(key, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPedVerifyPin(PosSecurityManager secMgr, int what, byte[] result) {
            LogUtil.si(getClass(), "onPedVerifyPin:" + what);
            if (result != null) {
                LogUtil.si(getClass(),
                        "onPedVerifyPin:"
                                + BCDHelper.hex2DebugHexString(result, result.length));
            }
            byte SW1 = (byte) (result[1] >= 0 ? result[1] : result[1] + 256);
            byte SW2 = (byte) (result[2] >= 0 ? result[2] : result[2] + 256);
            short errorCode = (short) ((short) ((SW1 & 0xff) << 8) + (short) (SW2 & 0xff));
            LogUtil.si(getClass(), "errorcode:" + errorCode);
            /*SW1SW2=9000 PIN successfully verified*/
            if ((SW1 == (byte) 0x90) && SW2 == 0) {
                try {
                    LogUtil.se(getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(0);
                    pinpad_listener.onConfirm(null, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            /*SW1=63; SW2=CX Verification failed,X:Number of further allowed retries*/
            else if ((SW1 == (byte) 0x63) && ((byte) (SW2 & 0xC0) == (byte) 0xC0)) {
                LogUtil.se(getClass(), "脱机密文验证失败!还有" + ((byte) (SW2 - (byte) 0xC0)) + "次机会!");

                if (SW2 == (byte) 0xC0) {
                    LogUtil.se(getClass(), "设置-22验证码");
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                }

                try {
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            /*SW1SW2=6983 or 6984 Verification failed*/
            else if ((SW1 == (byte) 0x69) && ((SW2 == (byte) 0x83) || (SW2 == (byte) 0x84))) {
                LogUtil.se(getClass(), "脱机密文验证失败!69或83错误,设置-22验证码");
                try {
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.se(getClass(), "脱机密文验证失败!设置-4验证码");
                try {
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-4);
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPedPinBlockRet(PosSecurityManager secMgr, int what,
                                     byte[] result) {
            LogUtil.si(getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(result, result.length));
            if (!isDukptKey) {
                int pwdlen = result[0];
                byte[] KeyValue = new byte[pwdlen];
                System.arraycopy(result, 1, KeyValue, 0, pwdlen);
                String pinblock = BCDHelper.bcdToString(KeyValue, 0, pwdlen);
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(pinblock.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            } else {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(result, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager secMgr, int what) {
            LogUtil.si(getClass(), "onPedKeyManageRet:" + what);
        }


        @Override
        public void onHwSensorTriggered(PosSecurityManager secMgr, int sensorId,
                                        byte[] triggerData, byte[] lastTriggerInfo) {
            LogUtil.si(getClass(), "onHwSensorTriggered:" + sensorId);
        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager secMgr, int result,
                                     int needPower) {
            LogUtil.si(getClass(), "onHwSelfCheckRet:" + result);
        }

        @Override
        public void onError(PosSecurityManager secMgr, int what, int errorCode) {
            LogUtil.si(getClass(), "onError:" + what + " " + errorCode);
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();

            // what: 131 = online PIN block, 134 = offline plain PIN
            try {
                switch (errorCode) {

                    case 2:
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 65535:
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                    case 64524:
                    case 65531:
                    case 65533:
                        // input cancelled
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码用户取消,验证码-7");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码用户取消,验证码-7");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                        }
                        pinpad_listener.onCancel();
                        break;
                    case 65231:
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码直接确认，验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码直接确认，验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 65532:
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码直接确认输入,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 64519:
                    case 64520:
                    case 64522:
                        if (what == 134) {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                    case 65229:
                        pinpad_listener.onError(errorCode);
                        break;
                    case 65230:
                        if (what == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        }
                        pinpad_listener.onError(errorCode);
                        break;

                    default:
                        if (what == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                mPosSecManager.unregisterListener(pinEventListener);
                AppUtil.TransEnd();
            }
        }

        @Override
        public void onInfo(PosSecurityManager secManager, int what, int extra) {
            LogUtil.si(getClass(), "onKeyboardonInfo:" + what + " " + extra);
        }

    }

    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");

            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    try {
                        String TR34key = KeyTools
                                .GetKeyString(
                                        1,
                                        16);
                        if (null != TR34key) {
                            validateSdkVersion("2.1.26_20170608");
                            mPosSecManager.PedSetWriteKeyResult(
                                    1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
