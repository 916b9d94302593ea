/*
 * Sends commands to a card-reader device through a BasePosDevice and turns each reply into a
 * callback on the QPOSService given to the constructor. Most operations pair a private sender with
 * a handler. The sender builds a PosCommand from a pair of command bytes, a numeric argument and
 * optional parameter bytes, usually written as hex text, then waits for one PosResponse. The
 * handler checks that response with isResponseValid and, only when it passes, reads the payload as
 * fields each led by a one-byte length. Some results span calls and live in fields: the
 * session-key round stores the PIN-key pair for the later data-card round, and the trade-log
 * senders record a count or record type that their handler then branches on.
 */
package com.gardazo.xpos;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.gardazo.xpos.QPOSService.DoTradeResult;
import com.gardazo.xpos.QPOSService.DoTransactionType;

/*
 * QposCommandHandler Class
 * Used to handle various POS device command communications and responses
 */
public class QposCommandHandler {
    /**
     * Last record index given to a GetOne or ClearOne request, written by sendTransactionCommand.
     */
    private int logIndex = 0;
    // DES key that unwraps the session key sent by the device
    byte[] desKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Hex RSA ciphertext of the PIN session key, set on the PIN round of handleRsaSessionKeys and
     * read back when the data-card round reports all four key values.
     */
    private String enPinKey = "";
    /**
     * Hex RSA ciphertext of the data-card session key, set on the round where isPinKeyRound is
     * false.
     */
    private String enDataCardKey = "";
    /**
     * Check value that comes with the PIN key in the same reply, stored without change.
     */
    private String enPinKcvKey = "";
    /**
     * Check value that comes with the data-card key, stored without change.
     */
    private String enKcvDataCardKey = "";
    /**
     * Region text from the latest successful session-key reply, after hex-to-ASCII decoding.
     */
    private String rsaRegion = "";
    private String cachedStatus = "";
    /**
     * Two hex digits cut from the GetAll reply by sendTransactionCommand; handleTransactionResult
     * passes them to onQposDoGetTradeLogNum.
     */
    private String tradeLogNum = "";
    /**
     * Two hex digits, hex characters 20 and 21 of the raw reply, set by the GetOne and
     * GetOneByBatchID senders; the handlers choose a parser by it: 00, 99, 03 or 05, or anything
     * else.
     */
    private String tradeLogOne = "";
    /**
     * Hex of the last encryptData payload, stored even when the result code is nonzero.
     */
    private String encryptedData = "";

    /**
     * Every handler here validates its response through this service and reports through it.
     */
    private QPOSService qposService;

    protected QposCommandHandler(QPOSService qposService) {
        this.qposService = qposService;
    }

    /**
     * Sends the value through sendAutoOffCommand and reports only whether isResponseValid accepted
     * the reply. Unlike most setters here, it calls back even for a rejected reply, and it ignores
     * the result code.
     */
    protected void setSleepTime(BasePosDevice pos, final int paras) {
        PosResponse result = sendAutoOffCommand(pos, paras);
        boolean success = qposService.isResponseValid(result);
        qposService.onReturnSetSleepTimeResult(success);
    }

    /**
     * The whole payload is hex-encoded and compared as one string, so only a payload of exactly
     * one byte 00 or 01 produces a callback. A two-byte payload or a value such as 02 returns
     * false without a callback, and so does a rejected response. The return value is true only for
     * 01.
     */
    protected boolean checkCardExist(BasePosDevice pos, int timeout) {
        boolean result = false;
        PosResponse posResponse = sendCardCheckCommand(pos, timeout);
        boolean success = qposService.isResponseValid(posResponse);
        if (success) {
            boolean cardIsExist;
            String isCardExist = ByteUtils.byteArray2Hex(posResponse.getBytes(0, posResponse.length()));
            if (isCardExist.equals("00")) {
                cardIsExist = false;
                qposService.onQposIsCardExist(cardIsExist);
            } else if (isCardExist.equals("01")) {
                cardIsExist = true;
                qposService.onQposIsCardExist(cardIsExist);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends the hex string as parameter bytes on command 30/60 (the same frame sendPinCommand
     * builds) and reports true only for result code 0; a rejected response gives no callback.
     */
    protected void checkManagementKey(BasePosDevice pos, String paras) {
        PosResponse posResponse = sendPinCommand(pos, paras);
        boolean success = qposService.isResponseValid(posResponse);
        boolean Mangementflag;
        if (success) {
            if (posResponse.getResultCode() == 0x00) {
                Mangementflag = true;
            } else {
                Mangementflag = false;
            }
            qposService.onSetManagementKey(Mangementflag);
        }
    }

    /**
     * Parses the poll reply as a chain of length-prefixed fields. psamId, posId, merchantId and
     * vendorCode are always read. Each later group is read only while the index is still short of
     * the payload length, so a shorter reply leaves those values empty. Example: a payload
     * beginning 04 AA BB CC DD 02 01 02 gives psamId AABBCCDD, then reads length 2 at index 5 and
     * gives posId 0102, leaving index at 8.
     */
    protected void getPosId(BasePosDevice pos, final int timeout) {
        PosResponse pollData = sendPollCommand(pos, timeout);
        boolean success = qposService.isResponseValid(pollData);
        if (success) {
            Logger.trace("pos id : " + ByteUtils.byteArray2Hex(pollData.getBytes(0, pollData.length())));
            String psamId, posId, merchantId, vendorCode, deviceNumber, csn, tmk0Status, tmk1Status, tmk2Status, tmk3Status, tmk4Status, keyboardflag = "";
            String psamNo = "";
            // Total payload length; every optional group below is read only while index is still
            // below it.
            int countLen = pollData.length();
            int psamIdLen, posIdLen, merchantIdLen, vendorCodeLen, deviceNumberLen, psamNoLen, keyboardflaglen, csnLen, tmk0Len, tmk1Len, tmk2Len, tmk3Len, tmk4Len;
            int index = 0;
            psamIdLen = pollData.getByte(index++);
            psamId = ByteUtils.byteArray2Hex(pollData.getBytes(index, psamIdLen));
            index += psamIdLen;
            posIdLen = pollData.getByte(index++);
            posId = ByteUtils.byteArray2Hex(pollData.getBytes(index, posIdLen));
            index += posIdLen;
            merchantIdLen = pollData.getByte(index++);
            // Text fields are built with new String, which uses the platform default charset; the
            // ID fields above stay as hex.
            merchantId = new String(pollData.getBytes(index, merchantIdLen));
            index += merchantIdLen;
            vendorCodeLen = pollData.getByte(index++);
            vendorCode = new String(pollData.getBytes(index, vendorCodeLen));
            index += vendorCodeLen;
            deviceNumber = "";
            // deviceNumber and psamNo are read together as one group, so they are either both
            // parsed or both left empty.
            if (index < countLen) {
                deviceNumberLen = pollData.getByte(index++);
                deviceNumber = new String(pollData.getBytes(index, deviceNumberLen));
                index += deviceNumberLen;

                psamNoLen = pollData.getByte(index++);
                psamNo = new String(pollData.getBytes(index, psamNoLen));
                index += psamNoLen;
            }
            csn = "";
            // CSN is optional and stays hex, like the IDs.
            if (index < countLen) {
                csnLen = pollData.getByte(index++);
                csn = ByteUtils.byteArray2Hex(pollData.getBytes(index, csnLen));
                index += csnLen;
            }
            tmk0Status = "";
            tmk1Status = "";
            tmk2Status = "";
            tmk3Status = "";
            tmk4Status = "";
            // The five TMK status fields form one group, read together whenever any byte remains
            // after the CSN.
            if (index < countLen) {
                tmk0Len = pollData.getByte(index++);
                tmk0Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk0Len));
                index += tmk0Len;
                tmk1Len = pollData.getByte(index++);
                tmk1Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk1Len));
                index += tmk1Len;
                tmk2Len = pollData.getByte(index++);
                tmk2Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk2Len));
                index += tmk2Len;
                tmk3Len = pollData.getByte(index++);
                tmk3Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk3Len));
                index += tmk3Len;
                tmk4Len = pollData.getByte(index++);
                tmk4Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk4Len));
                index += tmk4Len;
            }
            keyboardflag = "";
            // Only a field of exactly one zero byte gives "false"; anything else, including a
            // two-byte 0000, hex "0000" not equal to "00", gives "true".
            if (index < countLen) {
                keyboardflaglen = pollData.getByte(index++);
                keyboardflag = ByteUtils.byteArray2Hex(pollData.getBytes(index, keyboardflaglen));
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen;
            }
            String mac = "";
            // The MAC field is optional. Any exception while reading or reformatting it is caught
            // and ignored, so the other fields are still reported, with mac holding whatever it
            // held when the exception was thrown.
            if (index < countLen) {
                try {
                    int maclen = pollData.getByte(index++);
                    mac = ByteUtils.byteArray2Hex(pollData.getBytes(index, maclen));
                    index += maclen;
                    if (mac.length() != 0) {
                        // reverse the byte order and separate bytes with ':'
                        byte[] macarr = mac.getBytes();
                        int macarrlen = macarr.length;
                        // The output array holds the hex digits plus five separators, which fits a
                        // six-byte address exactly. Each step of the loop copies one two-digit
                        // pair in its own order, walking from the last pair to the first:
                        // 0A1B2C3D4E5F becomes 5F:4E:3D:2C:1B:0A.
                        byte[] macsrc = new byte[macarrlen + 5];
                        int j = 0;
                        for (int i = macarrlen - 1; i >= 0; i--) {
                            macsrc[j + 1] = macarr[i];
                            macsrc[j] = macarr[--i];
                            j += 2;
                            if (i != 0) {
                                macsrc[j++] = (byte) ':';
                            }
                        }
                        mac = new String(macsrc);
                    }
                } catch (Exception e) {
                }
            }
            // Every key is always put; optional fields that were not present go in as empty
            // strings.
            Hashtable<String, String> h = new Hashtable<>();
            h.put("posId", posId);
            h.put("psamId", psamId);
            h.put("merchantId", merchantId);
            h.put("vendorCode", vendorCode);
            h.put("deviceNumber", deviceNumber);
            h.put("psamNo", psamNo);
            h.put("csn", csn);
            h.put("tmk0Status", tmk0Status);
            h.put("tmk1Status", tmk1Status);
            h.put("tmk2Status", tmk2Status);
            h.put("tmk3Status", tmk3Status);
            h.put("tmk4Status", tmk4Status);
            h.put("isKeyboard", keyboardflag);
            h.put("macAddress", mac);
            qposService.onQposIdResult(h);
        }
    }

    /**
     * Same poll parse as getPosId, without the MAC field. The table is returned to the caller
     * rather than passed to a callback. A rejected response returns an empty table, not null.
     */
    protected Hashtable<String, String> fetchPosId(BasePosDevice pos, int timeout) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        PosResponse pollData = sendPollCommand(pos, timeout);
        boolean success = qposService.isResponseValid(pollData);
        if (success) {
            // From here the field walk matches getPosId step for step, so a change to the poll
            // layout must be made in both methods.
            Logger.trace("pos id : " + ByteUtils.byteArray2Hex(pollData.getBytes(0, pollData.length())));
            String psamId, posId, merchantId, vendorCode, deviceNumber, csn, tmk0Status, tmk1Status, tmk2Status, tmk3Status, tmk4Status, keyboardflag = "";
            String psamNo = "";
            int countLen = pollData.length();
            int psamIdLen, posIdLen, merchantIdLen, vendorCodeLen, deviceNumberLen, psamNoLen, keyboardflaglen, csnLen, tmk0Len, tmk1Len, tmk2Len, tmk3Len, tmk4Len;
            int index = 0;
            psamIdLen = pollData.getByte(index++);
            psamId = ByteUtils.byteArray2Hex(pollData.getBytes(index, psamIdLen));
            index += psamIdLen;
            posIdLen = pollData.getByte(index++);
            posId = ByteUtils.byteArray2Hex(pollData.getBytes(index, posIdLen));
            index += posIdLen;
            merchantIdLen = pollData.getByte(index++);
            merchantId = new String(pollData.getBytes(index, merchantIdLen));
            index += merchantIdLen;
            vendorCodeLen = pollData.getByte(index++);
            vendorCode = new String(pollData.getBytes(index, vendorCodeLen));
            index += vendorCodeLen;
            deviceNumber = "";
            if (index < countLen) {
                deviceNumberLen = pollData.getByte(index++);
                deviceNumber = new String(pollData.getBytes(index, deviceNumberLen));
                index += deviceNumberLen;

                psamNoLen = pollData.getByte(index++);
                psamNo = new String(pollData.getBytes(index, psamNoLen));
                index += psamNoLen;
            }
            csn = "";
            if (index < countLen) {
                csnLen = pollData.getByte(index++);
                csn = ByteUtils.byteArray2Hex(pollData.getBytes(index, csnLen));
                index += csnLen;
            }
            tmk0Status = "";
            tmk1Status = "";
            tmk2Status = "";
            tmk3Status = "";
            tmk4Status = "";
            if (index < countLen) {
                tmk0Len = pollData.getByte(index++);
                tmk0Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk0Len));
                index += tmk0Len;
                tmk1Len = pollData.getByte(index++);
                tmk1Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk1Len));
                index += tmk1Len;
                tmk2Len = pollData.getByte(index++);
                tmk2Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk2Len));
                index += tmk2Len;
                tmk3Len = pollData.getByte(index++);
                tmk3Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk3Len));
                index += tmk3Len;
                tmk4Len = pollData.getByte(index++);
                tmk4Status = ByteUtils.byteArray2Hex(pollData.getBytes(index, tmk4Len));
                index += tmk4Len;
            }
            keyboardflag = "";
            if (index < countLen) {
                keyboardflaglen = pollData.getByte(index++);
                keyboardflag = ByteUtils.byteArray2Hex(pollData.getBytes(index, keyboardflaglen));
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen;
            }
            h.put("posId", posId);
            h.put("psamId", psamId);
            h.put("merchantId", merchantId);
            h.put("vendorCode", vendorCode);
            h.put("deviceNumber", deviceNumber);
            h.put("psamNo", psamNo);
            h.put("csn", csn);
            h.put("tmk0Status", tmk0Status);
            h.put("tmk1Status", tmk1Status);
            h.put("tmk2Status", tmk2Status);
            h.put("tmk3Status", tmk3Status);
            h.put("tmk4Status", tmk4Status);
            h.put("isKeyboard", keyboardflag);
        }
        return h;
    }

    /**
     * Reads four length-prefixed fields, none optional, in reply order uid, track, EMV and PIN,
     * then reports them as a table under named keys. The reply must therefore carry all four
     * fields in that order.
     */
    protected void getKsn(BasePosDevice pos) {
        PosResponse ksnData = requestKsn(pos);
        boolean success = qposService.isResponseValid(ksnData);
        if (success) {
            Logger.trace("ksn : " + ByteUtils.byteArray2Hex(ksnData.getBytes(0, ksnData.length())));
            String pinKsn, trackKsn, emvKsn, uid;
            int index = 0;
            int keyKsnLen;
            // The same length variable is reused for each field; each read advances index past one
            // length byte and its data.
            keyKsnLen = ksnData.getByte(index++);
            uid = ByteUtils.byteArray2Hex(ksnData.getBytes(index, keyKsnLen));
            index += keyKsnLen;
            keyKsnLen = ksnData.getByte(index++);
            trackKsn = ByteUtils.byteArray2Hex(ksnData.getBytes(index, keyKsnLen)); // track
            index += keyKsnLen;
            keyKsnLen = ksnData.getByte(index++);
            emvKsn = ByteUtils.byteArray2Hex(ksnData.getBytes(index, keyKsnLen));   // emv
            index += keyKsnLen;
            keyKsnLen = ksnData.getByte(index++);
            pinKsn = ByteUtils.byteArray2Hex(ksnData.getBytes(index, keyKsnLen));   // pin
            index += keyKsnLen;
            Hashtable<String, String> ksn = new Hashtable<>();
            ksn.put("pinKsn", pinKsn);
            ksn.put("trackKsn", trackKsn);
            ksn.put("emvKsn", emvKsn);
            ksn.put("uid", uid);
            qposService.onQposKsnResult(ksn);
        }
    }

    /**
     * Builds the parameter hex in this order: key type 00, the voltage text, the fixed bytes 0A18,
     * then the region with a one-byte length and the modulus and exponent each with a two-byte
     * length. Every length is a byte count, taken as hex text length divided by two. When all
     * three inputs are empty, a fixed zero tail goes in place of the lengths and data.
     */
    protected PosResponse sendRsaKeyCommand(BasePosDevice pos, String voltage, String cipherType, String rsaReginString, String keyNData, String keyEData) {
        {
            String keyType = "00";
            // Example: region hex 4142 is 2 bytes, hex "2", padded to "02".
            String r = Integer.toHexString(rsaReginString.length() / 2);
            if (r.length() % 2 != 0) {
                r = "0" + r;
            }
            // Modulus and exponent lengths are padded to four hex digits: a 256-byte modulus gives
            // "100", then "0100"; exponent 010001 is 3 bytes and gives "0003".
            String n = Integer.toHexString(keyNData.length() / 2);
            if (n.length() == 1) {
                n = "000" + n;
            } else if (n.length() == 2) {
                n = "00" + n;
            } else if (n.length() == 3) {
                n = "0" + n;
            }
            String e = Integer.toHexString(keyEData.length() / 2);
            if (e.length() == 1) {
                e = "000" + e;
            } else if (e.length() == 2) {
                e = "00" + e;
            } else if (e.length() == 3) {
                e = "0" + e;
            }
            if (cipherType.equals("0A")) {

            }
            byte[] paras;
            String data = "";
            // Each of the three inputs is compared with equals, so none of them may be null.
            if (rsaReginString.equals("") && keyNData.equals("") && keyEData.equals("")) {
                data = keyType + voltage + "0A180000000000";
                paras = ByteUtils.hexToBytes(data);
            } else {
                data = keyType + voltage + "0A18" + r + rsaReginString + n + keyNData + e + keyEData;
                paras = ByteUtils.hexToBytes(data);
            }
            PosCommand keyCommand = new PosCommand(0x10, 0xF3, 10, paras);
            pos.sendCommand(keyCommand);
            return pos.receiveResponse(5);
        }
    }


    /**
     * Runs one round of session-key generation. The reply carries a region string, an RSA modulus
     * and exponent, a DES-wrapped key block and a check value. The key block is unwrapped with
     * desKey and the clear key is encrypted again with RSA OAEP under the public key from the same
     * reply. The hex ciphertext and check value are stored as the PIN pair or the data-card pair,
     * depending on isPinKeyRound. Only the data-card round reports, and it includes the stored PIN
     * pair, so the PIN round must come first for those values to be filled.
     */
    protected void handleRsaSessionKeys(BasePosDevice pos, String volage, String cipherType, String rsaReginString, String keyNData, String keyEData) throws Exception {
        PosResponse RSAData = sendRsaKeyCommand(pos, volage, cipherType, rsaReginString, keyNData, keyEData);
        boolean success = qposService.isResponseValid(RSAData);
        if (success) {
            int rsaRegLen;
            int index = 0;
            rsaRegLen = 0;
            // Whole payload hex, taken before any field is read.
            String hex = ByteUtils.byteArray2Hex(RSAData.getBytes(0, RSAData.length()));
            int keyNlen;
            int keyPlen;
            if (RSAData.getResultCode() == 0x00) {
                // Region: a one-byte length, its bytes hex-encoded and then decoded to ASCII, so
                // two bytes 41 42 give "AB".
                rsaRegLen = RSAData.getByte(index++);
                rsaReginString = ByteUtils.byteArray2Hex(RSAData.getBytes(index, rsaRegLen));
                rsaReginString = ByteUtils.hexToAscii(rsaReginString);
                Logger.debug("rsaReginString:" + rsaReginString);
                rsaRegion = rsaReginString;
                index += rsaRegLen;

                // two-byte length of the modulus
                String keyNLen = ByteUtils.byteArray2Hex(RSAData.getBytes(index, 2));
                index += 2;
                // Parsed from the two length bytes as hex: 01 00 gives "0100", which is 256
                // modulus bytes.
                keyNlen = Integer.parseInt(keyNLen, 16);
                String keyNs = ByteUtils.byteArray2Hex(RSAData.getBytes(index, keyNlen));
                index += keyNlen;
                // two-byte length of the exponent
                String keyELen = ByteUtils.byteArray2Hex(RSAData.getBytes(index, 2));
                index += 2;
                // Exponent length uses the same two-byte form; 00 03 gives 3 bytes, as for
                // exponent 010001.
                int keyEs = Integer.parseInt(keyELen, 16);
                String eData = ByteUtils.byteArray2Hex(RSAData.getBytes(index, keyEs));
                index += keyEs;
                RSAPublicKey publicKey = buildRsaPublicKey(keyNs, eData);

                // The key block follows the exponent with a one-byte length. DES/ECB/NoPadding in
                // desDecrypt needs it to be a multiple of eight bytes.
                byte lenKey = RSAData.getByte(index++);
                keyPlen = ByteUtils.byteToInt(lenKey);
                String key1 = ByteUtils.byteArray2Hex(RSAData.getBytes(index, keyPlen));
                byte[] dp = desDecrypt(desKey, ByteUtils.hexToBytes(key1));
                key1 = ByteUtils.byteArray2Hex(dp);
                // The clear key goes back to hex text because rsaEncrypt takes hex and decodes it
                // again.
                String retKey = rsaEncrypt(publicKey, key1);
                Logger.trace("enpda:==========" + retKey);
                index += keyPlen;

                // The check value follows the key block; keyNlen is reused for its length.
                byte lenKP = RSAData.getByte(index++);
                keyNlen = ByteUtils.byteToInt(lenKP);
                String key2 = ByteUtils.byteArray2Hex(RSAData.getBytes(index, keyNlen));
                index += keyNlen;

                // On the PIN round nothing is reported. The pair is stored, the callback name is
                // set, and the next round is started.
                if (qposService.isPinKeyRound()) {
                    enPinKey = retKey;
                    enPinKcvKey = key2;
                    qposService.setCallbackName("onQposGenerateSessionKeysResult");
                    try {
                        // If the sleep is interrupted, the trace is printed and
                        // generateSessionKeys is skipped, so no second round runs.
                        Thread.sleep(100);
                        qposService.generateSessionKeys();
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                } else {
                    enDataCardKey = retKey;
                    enKcvDataCardKey = key2;
                    Hashtable<String, String> RSA = new Hashtable<String, String>();
                    // rsaReginLen is the region's byte count, for example 2 for region "AB".
                    RSA.put("rsaReginLen", "" + rsaRegLen);
                    RSA.put("rsaReginString", rsaReginString);
                    RSA.put("enPinKey", enPinKey);
                    RSA.put("enPinKcvKey", enPinKcvKey);
                    RSA.put("enDataCardKey", enDataCardKey);
                    RSA.put("enKcvDataCardKey", enKcvDataCardKey);
                    qposService.onQposGenerateSessionKeysResult(RSA);
                }
            } else {
                // A valid reply with a nonzero result code reports null, not a table.
                qposService.onQposGenerateSessionKeysResult(null);
            }
        }
    }

    /**
     * Decrypts with single DES in ECB mode without padding, using a BouncyCastle provider instance
     * passed directly instead of one looked up by name. The key must be eight bytes and the input
     * a multiple of eight bytes. The buffer sized by getOutputSize is returned whole, so a 16-byte
     * input returns 16 bytes.
     */
    public static byte[] desDecrypt(byte[] keyBytes, byte[] srcBytes) throws
            NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException,
            ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] buf = new byte[cipher.getOutputSize(srcBytes.length)];
        int len = cipher.update(srcBytes, 0, srcBytes.length, buf, 0);
        len += cipher.doFinal(buf, len);
        return buf;
    }

    /**
     * Registers BouncyCastle globally; addProvider changes nothing when a provider of that name is
     * already installed. It then encrypts the hex-decoded input with RSA OAEP using SHA-1 and
     * MGF1. OAEP is randomized, so the same input gives different ciphertext on each call. Input
     * longer than the modulus length minus 42 bytes is rejected, for example more than 214 bytes
     * with a 256-byte modulus.
     */
    protected String rsaEncrypt(RSAPublicKey key, String paras) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        byte input[] = ByteUtils.hexToBytes(paras);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        RSAPublicKey pubKeyServer = key;
        cipher.init(Cipher.ENCRYPT_MODE, pubKeyServer);
        byte[] cipherText = cipher.doFinal(input);
        return ByteUtils.byteArray2Hex(cipherText);
    }

    /**
     * Both parts are parsed as unsigned hex, so a modulus whose first byte has the high bit set
     * still gives a positive number. Any failure in the key factory is printed and null is
     * returned.
     */
    private RSAPublicKey buildRsaPublicKey(String keyNData, String keyEData) {
        BigInteger n = new BigInteger(keyNData, 16);
        BigInteger e = new BigInteger(keyEData, 16);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
        KeyFactory keyFactory;
        RSAPublicKey pubKeyServer = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            pubKeyServer = (RSAPublicKey) keyFactory.generatePublic(spec);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return pubKeyServer;
    }

    /**
     * Reuses the session-key command frame but reports only whether the result code is 0; the key
     * material in the reply is not parsed.
     */
    protected void updateRsaKeyResult(BasePosDevice pos, String voltage, String cipherType, String rsaReginString, String keyNData, String keyEData) {
        PosResponse RSAData = sendRsaKeyCommand(pos, voltage, cipherType, rsaReginString, keyNData, keyEData);
        boolean success = qposService.isResponseValid(RSAData);
        if (success) {
            Logger.debug("rsa:" + ByteUtils.byteArray2Hex(RSAData.getBytes(0, RSAData.length())));
            String hex = ByteUtils.byteArray2Hex(RSAData.getBytes(0, RSAData.length()));
            if (RSAData.getResultCode() == 0x00) {
                qposService.onUpdateRsaKeyResult(true);
            } else {
                qposService.onUpdateRsaKeyResult(false);
            }
        }
    }

    /**
     * Parses the device-info reply in a fixed field order. Bootloader, firmware and hardware
     * versions as text, battery voltage, and five one-byte flags (charging, USB, tracks 1 to 3)
     * are always read. Encryption mode, work-key flag, keyboard flag, battery percentage and the
     * two PCI versions are each read only while bytes remain. Each flag is "false" only for a
     * single zero byte and "true" otherwise.
     */
    protected void getDeviceInfo(BasePosDevice pos) {
        PosResponse deviceInfo = sendDeviceInfoCommand(pos);
        boolean success = qposService.isResponseValid(deviceInfo);
        if (success) {
            Logger.trace("device info : "
                    + ByteUtils.byteArray2Hex(deviceInfo.getBytes(0, deviceInfo.length())));
            String SUB, hardwareVersion, bootloaderVersion, firmwareVersion, isUsbConnected, isCharging, batteryLevel, updateWorkKeyFlag, keyboardflag, batteryPercentage = "";
            String dataEncryptionMode = "";
            String pciFirmwareVer, pciHardWareVer;
            pciFirmwareVer = pciHardWareVer = "";
            String isSupportedTrack1, isSupportedTrack2, isSupportedTrack3 = "";
            int countLen = deviceInfo.length();
            int hardwareVersionLen, bootloaderVersionLen, firmwareVersionLen, isUsbConnectedLen, isChargingLen, batteryLevelLen, keyboardflaglen, updateWorkKeyFlagLen, pciFLen, pciHardLen, isSupportedTrack1Len, isSupportedTrack2Len, isSupportedTrack3Len, dataEncryptionModeLen, batteryPercentagelen;
            int index = 0;
            // SUB is never filled from the reply and is always reported as an empty string.
            SUB = "";
            bootloaderVersionLen = deviceInfo.getByte(index++);
            bootloaderVersion = new String(deviceInfo.getBytes(index, bootloaderVersionLen));
            index += bootloaderVersionLen;
            firmwareVersionLen = deviceInfo.getByte(index++);
            firmwareVersion = new String(deviceInfo.getBytes(index, firmwareVersionLen));
            index += firmwareVersionLen;

            hardwareVersionLen = deviceInfo.getByte(index++);
            hardwareVersion = new String(deviceInfo.getBytes(index, hardwareVersionLen));
            index += hardwareVersionLen;

            batteryLevelLen = deviceInfo.getByte(index++);
            Logger.trace("batteryLevelLen:" + batteryLevelLen);
            // The voltage bytes are rendered in decimal by bytesToDecimalString, and " mV" is
            // appended.
            batteryLevel = ByteUtils.bytesToDecimalString(deviceInfo.getBytes(index, batteryLevelLen)) + " mV";

            index += batteryLevelLen;
            isChargingLen = deviceInfo.getByte(index++);
            isCharging = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, isChargingLen));
            if ("00".equals(isCharging)) {
                isCharging = "false";
            } else {
                isCharging = "true";
            }
            index += isChargingLen;
            isUsbConnectedLen = deviceInfo.getByte(index++);

            isUsbConnected = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, isUsbConnectedLen));
            if ("00".equals(isUsbConnected)) {
                isUsbConnected = "false";
            } else {
                isUsbConnected = "true";
            }
            index += isUsbConnectedLen;
            isSupportedTrack1Len = deviceInfo.getByte(index++);
            isSupportedTrack1 = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, isSupportedTrack1Len));
            if ("00".equals(isSupportedTrack1)) {
                isSupportedTrack1 = "false";
            } else {
                isSupportedTrack1 = "true";
            }
            index += isSupportedTrack1Len;
            isSupportedTrack2Len = deviceInfo.getByte(index++);
            isSupportedTrack2 = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, isSupportedTrack2Len));
            if ("00".equals(isSupportedTrack2)) {
                isSupportedTrack2 = "false";
            } else {
                isSupportedTrack2 = "true";
            }
            index += isSupportedTrack2Len;
            isSupportedTrack3Len = deviceInfo.getByte(index++);
            isSupportedTrack3 = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, isSupportedTrack3Len));
            if ("00".equals(isSupportedTrack3)) {
                isSupportedTrack3 = "false";
            } else {
                isSupportedTrack3 = "true";
            }
            index += isSupportedTrack3Len;
            // Each optional field has its own index check, so a reply may end after any one of
            // them.
            if (index < countLen) {
                dataEncryptionModeLen = deviceInfo.getByte(index++);
                dataEncryptionMode = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, dataEncryptionModeLen));
                index += dataEncryptionModeLen;

            }
            Logger.info("dataEncryptionMode: " + dataEncryptionMode);
            updateWorkKeyFlag = "";
            if (index < countLen) {
                updateWorkKeyFlagLen = deviceInfo.getByte(index++);
                updateWorkKeyFlag = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, updateWorkKeyFlagLen));
                if ("00".equals(updateWorkKeyFlag)) {
                    updateWorkKeyFlag = "false";
                } else {
                    updateWorkKeyFlag = "true";
                }
                index += updateWorkKeyFlagLen;
            }
            keyboardflag = "";
            if (index < countLen) {
                keyboardflaglen = deviceInfo.getByte(index++);
                keyboardflag = ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, keyboardflaglen));
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen;
            }
            batteryPercentage = "";
            if (index < countLen) {
                batteryPercentagelen = deviceInfo.getByte(index++);
                // Only the first byte of the percentage field is used. As a Java byte it is
                // signed, from -128 to 127, and the clamp maps 101 to 127 onto 100 and negatives
                // onto 0: byte 0x96 reads as -106 and reports "0%".
                int batteryPercent = (deviceInfo.getBytes(index, batteryPercentagelen)[0]);
                if (batteryPercent > 100) {
                    batteryPercent = 100;
                } else if (batteryPercent < 0) {
                    batteryPercent = 0;
                }
                batteryPercentage = String.valueOf(batteryPercent);
                batteryPercentage += "%";
                index += batteryPercentagelen;
            }
            pciFirmwareVer = "";
            pciHardWareVer = "";
            if (index < countLen) {
                pciFLen = deviceInfo.getByte(index++);
                // PCI versions are hex-encoded and then decoded to ASCII, which yields the same
                // characters as the raw bytes.
                pciFirmwareVer = ByteUtils.hexToAscii(ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, pciFLen)));
                index += pciFLen;

            }
            if (index < countLen) {
                pciHardLen = deviceInfo.getByte(index++);
                pciHardWareVer = ByteUtils.hexToAscii(ByteUtils.byteArray2Hex(deviceInfo.getBytes(index, pciHardLen)));
                index += pciHardLen;
            }
            // The PCI keys are always put, as empty strings when the reply had no PCI fields.
            Hashtable<String, String> h = new Hashtable<String, String>();
            h.put("isSupportedTrack1", isSupportedTrack1);
            h.put("isSupportedTrack2", isSupportedTrack2);
            h.put("isSupportedTrack3", isSupportedTrack3);
            h.put("bootloaderVersion", bootloaderVersion);
            h.put("firmwareVersion", firmwareVersion);
            h.put("isUsbConnected", isUsbConnected);
            h.put("isCharging", isCharging);
            h.put("batteryLevel", batteryLevel);
            h.put("hardwareVersion", hardwareVersion);
            h.put("SUB", SUB);
            h.put("updateWorkKeyFlag", updateWorkKeyFlag);
            h.put("isKeyboard", keyboardflag);
            h.put("batteryPercentage", batteryPercentage);
            h.put("PCI_hardwareVersion", pciHardWareVer);
            h.put("PCI_firmwareVersion", pciFirmwareVer);
            qposService.onQposInfoResult(h);
        }

    }

    /**
     * Sends the value as four bytes through sendPaddedCommand and reports true only for result
     * code 0; a rejected response gives no callback.
     */
    protected void setBuzzerTime(BasePosDevice pos, int paras) {
        PosResponse buzzerTime = sendPaddedCommand(pos, paras);
        boolean success = qposService.isResponseValid(buzzerTime);
        if (success) {
            if (buzzerTime.getResultCode() == 0x00) {
                qposService.onSetBuzzerTimeResult(true);
            } else {
                qposService.onSetBuzzerTimeResult(false);
            }
        }
    }

    /**
     * Sends the value as one byte through sendOneByteCommand; the result code decides the callback
     * value.
     */
    protected void setBuzzerStatus(BasePosDevice pos, int paras) {
        PosResponse buzzerStatus = sendOneByteCommand(pos, paras);
        boolean success = qposService.isResponseValid(buzzerStatus);
        if (success) {
            if (buzzerStatus.getResultCode() == 0x00) {
                qposService.onSetBuzzerStatusResult(true);
            } else {
                qposService.onSetBuzzerStatusResult(false);
            }
        }
    }

    /**
     * Sends 23/11 with no parameters and reports the whole payload as hex on result 0, or null on
     * any other result code.
     */
    protected void getBuzzerStatus(BasePosDevice pos) {
        PosCommand buzzerCommand = new PosCommand(0x23, 0x11, 20);
        pos.sendCommand(buzzerCommand);
        PosResponse response = pos.receiveResponse(10);
        boolean success = qposService.isResponseValid(response);
        if (success) {
            Logger.trace("buzzer===" + ByteUtils.byteArray2Hex(response.getBytes(0, response.length())));
            if (response.getResultCode() == 0x00) {
                qposService.onGetBuzzerStatusResult(ByteUtils.byteArray2Hex(response.getBytes(0, response.length())));
            } else {
                qposService.onGetBuzzerStatusResult(null);
            }
        }
    }

    /**
     * Success here is judged by the reply's command id being 0x24, not by its result code.
     */
    protected void setBuzzer(BasePosDevice pos, int paras) {
        PosResponse buzzer = sendBuzzerCommand(pos, paras);
        boolean success = qposService.isResponseValid(buzzer);
        if (success) {
            byte id = buzzer.getCommandId();
            Logger.trace("-->uc.length" + buzzer.length());
            boolean flag;
            if (id == (byte) 0x24) {
                flag = true;
            } else {
                flag = false;
            }
            qposService.onSetBuzzerResult(flag);
        }
    }

    /**
     * No parameters; the reply is parsed by getKsn.
     */
    private PosResponse requestKsn(BasePosDevice pos) {
        PosCommand ksnCommand = new PosCommand(0x11, 0x40, 5);
        pos.sendCommand(ksnCommand);
        return pos.receiveResponse(5);
    }

    /**
     * The parameter is the fixed bytes 00C8 followed by the value as hex. Values 0 to 15 get a
     * leading zero so the text stays whole bytes: 5 gives 00C805 and 200 gives 00C8c8.
     */
    private PosResponse sendBuzzerCommand(BasePosDevice pos, int paras) {
        String p = "";
        if (paras >= 0 && paras < 16) {
            p = "00C80" + Integer.toHexString(paras);
        } else {
            p = "00C8" + Integer.toHexString(paras);
        }
        PosCommand buzzerCommand = new PosCommand(0x17, 0x90, 10, ByteUtils.hexToBytes(p));
        pos.sendCommand(buzzerCommand);
        return pos.receiveResponse(10);
    }

    /**
     * Left-pads the hex value to eight digits, which is four bytes: 300 becomes 0000012c. The
     * third PosCommand argument is paras + 10 here, where sendCardCheckCommand and sendPollCommand
     * pass their timeout.
     */
    private PosResponse sendPaddedCommand(BasePosDevice pos, int paras) {
        String p = Integer.toHexString(paras);
        int len = p.length();
        for (int i = 0; i < (8 - len); i++) {
            p = "0" + p;
        }
        PosCommand command = new PosCommand(0x17, 0xC0, paras + 10, ByteUtils.hexToBytes(p));
        pos.sendCommand(command);
        return pos.receiveResponse(10);
    }

    /**
     * Pads the hex value to two digits, so 1 becomes "01" and one byte is sent; the third
     * PosCommand argument is again paras + 10.
     */
    private PosResponse sendOneByteCommand(BasePosDevice pos, int paras) {
        String p = Integer.toHexString(paras);
        if (p.length() == 1) {
            p = "0" + p;
        }
        PosCommand command = new PosCommand(0x23, 0x10, paras + 10, ByteUtils.hexToBytes(p));
        pos.sendCommand(command);
        return pos.receiveResponse(10);
    }

    /**
     * The same timeout is used for the command and for the wait on its reply.
     */
    private PosResponse sendCardCheckCommand(BasePosDevice pos, int timeout) {
        PosCommand command = new PosCommand(0x17, 0x70, timeout);
        pos.sendCommand(command);
        return pos.receiveResponse(timeout);
    }

    /**
     * The poll reply is parsed by both getPosId and fetchPosId.
     */
    private PosResponse sendPollCommand(BasePosDevice pos, int timeout) {
        PosCommand command = new PosCommand(0x10, 0x0, timeout);
        pos.sendCommand(command);
        return pos.receiveResponse(timeout);
    }

    /**
     * Branches on the operation after sendTransactionCommand has refreshed tradeLogNum or
     * tradeLogOne from the same reply. For GetOne the record type picks the parser: 00 goes to
     * TradeProcessor with DoTradeResult.MCR, 99 to EmvTransactionHandler, 03 or 05 to
     * TradeProcessor with DoTradeResult.NFC_OFFLINE. Any other type gives a null callback, and an
     * empty type gives none. Clear operations report true on result 0, and any nonzero result code
     * reports false.
     */
    protected void handleTransactionResult(BasePosDevice pos, final DoTransactionType paras, int data) {
        PosResponse transactionInfo = sendTransactionCommand(pos, paras, data);
        boolean success = qposService.isResponseValid(transactionInfo);
        if (success) {
            if (transactionInfo.getResultCode() == 0x00) {
                if (paras == QPOSService.DoTransactionType.GetAll) {
                    qposService.onQposDoGetTradeLogNum(tradeLogNum);
                } else if (paras == QPOSService.DoTransactionType.GetOne) {
                    String tagC = null;
                    if (tradeLogOne != null && tradeLogOne.length() > 0) {
                        Logger.trace("=====2222" + tradeLogOne);
                        Logger.debug("---------------dataOne go" + 0);
                        if (tradeLogOne.equals("00")) {
                            Logger.debug("---------------dataOne 00" + ByteUtils.byteArray2Hex(transactionInfo.getRawData()));
                            DoTradeResult doTra = DoTradeResult.MCR;
                            TradeProcessor doTrade = new TradeProcessor(qposService);
                            doTrade.parseNfcCardResult(doTra, transactionInfo);
                        } else if (tradeLogOne.equals("99")) {
                            Logger.debug("---------------dataOne 99");
                            EmvTransactionHandler doEmvApp = new EmvTransactionHandler(qposService);
                            // The EMV parser gets the payload from its second byte onward,
                            // skipping the first byte.
                            doEmvApp.parseEmvResult(transactionInfo.getBytes(1, transactionInfo.length()));
                            Hashtable<String, String> map = doEmvApp.parseEmvResult(transactionInfo.getBytes(1, transactionInfo.length()));
                            String icc = map.get("iccData");
                            Logger.trace("icc===" + icc);
                            // tagC comes from the parsed map and is passed as the second callback
                            // argument.
                            tagC = map.get("tagC");
                            qposService.onQposDoGetTradeLog(icc, tagC);
                        } else if (tradeLogOne.equals("03") || tradeLogOne.equals("05")) {
                            String ucStr = ByteUtils.byteArray2Hex(transactionInfo.getBytes(0, transactionInfo.length()));
                            Logger.trace("usstr++++" + ucStr);
                            DoTradeResult doTra = DoTradeResult.NFC_OFFLINE;
                            TradeProcessor doTrade = new TradeProcessor(qposService);
                            doTrade.parseNfcCardResult(doTra, transactionInfo);
                        } else {
                            qposService.onQposDoGetTradeLog(null, null);
                        }
                    }
                } else if (paras == QPOSService.DoTransactionType.ClearOne) {
                    qposService.onQposDoTradeLog(true);
                } else if (paras == QPOSService.DoTransactionType.ClearLast) {
                    qposService.onQposDoTradeLog(true);
                } else if (paras == QPOSService.DoTransactionType.Clear) {
                    qposService.onQposDoTradeLog(true);
                }
            } else {
                qposService.onQposDoTradeLog(false);
            }
        }
    }

    /**
     * Converts the batch id text to hex before building the frame. Record types are handled as in
     * handleTransactionResult, except that the EMV branch reports the hex batch id where the other
     * reports tagC. Types other than the two batch operations give no callback on result 0.
     */
    protected void handleTransactionByBatchId(BasePosDevice pos, final DoTransactionType paras, String data) {
        data = ByteUtils.asciiToHex(data);
        PosResponse transactionInfo = sendTransactionByBatchId(pos, paras, data);
        boolean success = qposService.isResponseValid(transactionInfo);
        if (success) {
            if (transactionInfo.getResultCode() == 0x00) {
                if (paras == DoTransactionType.ClearOneByBatchID) {
                    qposService.onQposDoTradeLog(true);
                } else if (paras == DoTransactionType.GetOneByBatchID) {
                    if (tradeLogOne != null && tradeLogOne.length() > 0) {
                        Logger.trace("=====2222" + tradeLogOne);
                        Logger.debug("---------------dataOne go" + 0);
                        if (tradeLogOne.equals("00")) {
                            DoTradeResult doTra = DoTradeResult.MCR;
                            TradeProcessor doTrade = new TradeProcessor (qposService);
                            doTrade.parseNfcCardResult(doTra, transactionInfo);
                        } else if (tradeLogOne.equals("99")) {
                            Logger.debug("---------------dataOne 99");
                            EmvTransactionHandler doEmvApp = new EmvTransactionHandler (qposService);
                            doEmvApp.parseEmvResult(transactionInfo.getBytes(1, transactionInfo.length()));
                            Hashtable<String, String> map = doEmvApp.parseEmvResult(transactionInfo.getBytes(1, transactionInfo.length()));
                            String icc = map.get("iccData");
                            Logger.trace("icc===" + icc);
                            qposService.onQposDoGetTradeLog(icc, data);
                        } else if (tradeLogOne.equals("03") || tradeLogOne.equals("05")) {
                            String ucStr = ByteUtils.byteArray2Hex(transactionInfo.getBytes(0, transactionInfo.length()));
                            Logger.trace("usstr++++" + ucStr);
                            DoTradeResult doTra = DoTradeResult.NFC_OFFLINE;
                            TradeProcessor doTrade = new TradeProcessor(qposService);
                            doTrade.parseNfcCardResult(doTra, transactionInfo);
                        } else {
                            qposService.onQposDoGetTradeLog(null, null);
                        }
                    }
                }
            } else {
                qposService.onQposDoTradeLog(false);
            }
        }
    }

    /**
     * Builds a one-byte sub-command: 00 Clear, 01 GetAll, 02 GetOne, 03 ClearOne, 04 ClearLast.
     * The two indexed forms append the index as eight hex digits, so GetOne with 5 gives
     * 0200000005 and with 300 gives 020000012c. A rejected reply is returned as null; for a valid
     * one, the GetAll count or the GetOne record type is stored before returning.
     */
    private PosResponse sendTransactionCommand(BasePosDevice pos, DoTransactionType paras, int data) {
        String p = "";
        switch (paras) {
            case Clear:
                p = "00";
                paras = DoTransactionType.Clear;
                break;
            case GetAll:
                p = "01";
                break;
            case GetOne: {
                if (data >= 0 && data < 16) {
                    // For 0 to 15 the explicit zeros give the same eight digits that %08x gives in
                    // the other branch; a negative index matches neither branch, so p stays empty.
                    p = "020000000" + Integer.toHexString(data);
                } else if (data >= 16) {
                    p = "02" + String.format("%08x", data);
                }
                logIndex = data;

                paras = DoTransactionType.GetOne;
                Logger.trace("p: " + p);
            }
            break;
            case ClearOne: {
                if (data >= 0 && data < 16) {
                    p = "030000000" + Integer.toHexString(data);
                } else if (data >= 16) {
                    p = "03" + String.format("%08x", data);
                }
                logIndex = data;
                paras = DoTransactionType.ClearOne;
            }
            break;
            case ClearLast:
                p = "04";
                paras = DoTransactionType.ClearLast;
                break;
        }
        PosCommand command = new PosCommand(0x17, 0xB0, 10,
                ByteUtils.hexToBytes(p));
        pos.sendCommand(command);
        // The reply wait is 30 here, while the command's third argument is 10.
        PosResponse response = pos.receiveResponse(30);
        boolean success = qposService.isResponseValid(response);
        if (!success) {
            response = null;
        } else {
            Logger.info("DoTransactionType end");
            if (paras == DoTransactionType.GetAll) {
                tradeLogNum = ByteUtils.byteArray2Hex(response.getRawData());
                int index = tradeLogNum.length();
                // The count is the second-to-last raw byte: raw hex ending 0C7E gives "0C".
                tradeLogNum = tradeLogNum.substring((index - 4), (index - 2));
            } else if (paras == DoTransactionType.GetOne) {
                tradeLogOne = ByteUtils.byteArray2Hex(response.getRawData());
                // The record type is raw byte 10; a raw reply shorter than 11 bytes makes
                // substring throw StringIndexOutOfBoundsException.
                tradeLogOne = tradeLogOne.substring(20, 22);
                Logger.trace("dataOne: " + tradeLogOne);
            }
        }

        return response;
    }

    /**
     * Sub-command 05 (ClearOneByBatchID) or 06 (GetOneByBatchID), then a one-byte count of the
     * id's bytes, then the id. Batch id hex 4142 gives 06024142 for a get. Any other type leaves
     * the parameter empty.
     */
    private PosResponse sendTransactionByBatchId(BasePosDevice pos, DoTransactionType paras, String data) {

        String len = Integer.toHexString(data.length() / 2);
        // Pads the length to an even digit count so it forms whole bytes: 2 bytes gives "2", then
        // "02".
        if (len.length() % 2 == 1) {
            len = "0" + len;
        }
        String p = "";
        switch (paras) {
            case ClearOneByBatchID:

                p = "05" + len + data;
                break;
            case GetOneByBatchID:
                p = "06" + len + data;
                break;
        }
        PosCommand command = new PosCommand(0x17, 0xB0, 10,
                ByteUtils.hexToBytes(p));
        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(30);
        boolean success = qposService.isResponseValid(response);
        if (!success) {
            response = null;
        } else {
            Logger.info("DoTransactionType end");
            // Only the get form records a type; the record type sits at the same raw offset as in
            // sendTransactionCommand.
            if (paras == DoTransactionType.GetOneByBatchID) {
                tradeLogOne = ByteUtils.byteArray2Hex(response.getRawData());
                tradeLogOne = tradeLogOne.substring(20, 22);
                Logger.trace("dataOne: " + tradeLogOne);
            }
        }
        return response;
    }

    /**
     * Parameter layout: 0000, paras2, paras3, a four-digit byte count of paras1, then paras1. For
     * example, paras1 of 20 hex digits is 10 bytes and gives length 000a. paras4 is both the
     * command's third argument and the reply wait.
     */
    private PosResponse sendEncryptCommand(BasePosDevice pos, String paras1, String paras2, String paras3, int paras4) {
        int len = paras1.length() / 2;
        String data = "";
        // four hex digits of data length
        if (len >= 0 && len < 16) {
            data = "000" + Integer.toHexString(len);
        } else if (len >= 16 && len < 256) {
            data = "00" + Integer.toHexString(len);
        } else if (len >= 256 && len < 4096) {
            data = "0" + Integer.toHexString(len);
        } else {
            // From 4096 bytes up, the length is used unpadded; from 65536 bytes it grows past four
            // digits.
            data = "" + Integer.toHexString(len);
        }
        data = "0000" + paras2 + paras3 + data + paras1;
        Logger.debug("++++++++=data length:" + data.length());
        byte[] buff = ByteUtils.hexToBytes(data);
        PosCommand command = new PosCommand(0x11, 0x21, paras4, buff);
        pos.sendCommand(command);
        return pos.receiveResponse(paras4);
    }


    /**
     * Reports the payload hex on result 0 and null otherwise; encryptedData keeps the hex in both
     * cases.
     */
    protected void encryptData(BasePosDevice pos, String paras1, String paras2, String paras3, int paras4) {
        PosResponse encryptData = sendEncryptCommand(pos, paras1, paras2, paras3, paras4);
        boolean success = qposService.isResponseValid(encryptData);
        if (success) {
            encryptedData = ByteUtils.byteArray2Hex(encryptData.getBytes(0, encryptData.length()));
            if (encryptData.getResultCode() == 0x00) {
                qposService.onEncryptData(encryptedData);
            } else {
                qposService.onEncryptData(null);
            }

        }
    }

    /**
     * The hex string is sent as-is on 11/41, with 30 for both the command argument and the reply
     * wait.
     */
    private PosResponse sendAddKeyCommand(BasePosDevice pos, String paras1) {
        PosCommand command = new PosCommand(0x11, 0x41, 30,
                ByteUtils.hexToBytes(paras1));
        pos.sendCommand(command);
        return pos.receiveResponse(30);
    }

    /**
     * Reports true only for result code 0; a rejected response gives no callback.
     */
    protected void addKey(BasePosDevice pos, String paras1) {
        PosResponse addKeyData = sendAddKeyCommand(pos, paras1);
        boolean success = qposService.isResponseValid(addKeyData);
        if (success) {
            if (addKeyData.getResultCode() == 0x00) {
                qposService.onAddKey(true);
            } else {
                qposService.onAddKey(false);
            }
        }
    }

    /**
     * No parameters; the reply is parsed by getDeviceInfo.
     */
    private PosResponse sendDeviceInfoCommand(BasePosDevice pos) {
        PosCommand command = new PosCommand(0x11, 0x30, 5);
        pos.sendCommand(command);
        return pos.receiveResponse(5);
    }

    /**
     * Sends the hex string as parameter bytes on 30/60, the same frame as sendPinCommand, but with
     * 60 for both the command argument and the wait.
     */
    private PosResponse sendManagementRsaCommand(BasePosDevice pos, String pinTransactionData) {
        String pStr = "";
        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            int len = pinTransactionData.length();
            pStr = ByteUtils.byteArray2Hex(pinTransactionData.getBytes());
        }
        byte[] paras = ByteUtils.hexToBytes(pinTransactionData);

        PosCommand command = new PosCommand(0x30, 0x60, 60, paras);
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }

    /**
     * Same command bytes as sendManagementRsaCommand, with a 30 wait.
     */
    private PosResponse sendPinCommand(BasePosDevice pos, String paras) {
        PosCommand command = new PosCommand(0x30, 0x60, 30,
                ByteUtils.hexToBytes(paras));
        pos.sendCommand(command);
        return pos.receiveResponse(30);
    }

    /**
     * Sends the time as four bytes and reports true only for result code 0.
     */
    protected void setSleepModeTime(BasePosDevice pos, int time) {
        PosResponse sleepModeTimeData = sendSleepTimeCommand(pos, time);
        boolean success = qposService.isResponseValid(sleepModeTimeData);
        if (success) {
            boolean flag;
            if (sleepModeTimeData.getResultCode() == 0x00) {
                flag = true;
            } else {
                flag = false;
            }
            qposService.onSetSleepModeTime(flag);
        }
    }

    /**
     * On result 0 reports the first four payload bytes as eight hex digits; on any other result
     * code reports null.
     */
    protected void getSleepModeTime(BasePosDevice pos) {
        PosCommand command = new PosCommand(0x22, 0x80, 0xA);
        pos.sendCommand(command);
        PosResponse data = pos.receiveResponse(5);
        boolean success = qposService.isResponseValid(data);
        if (success) {
            String time;
            if (data.getResultCode() == 0x00) {
                int index = 0;
                time = ByteUtils.byteArray2Hex(data.getBytes(index, 4));
            } else {
                time = null;
            }
            qposService.onGetSleepModeTime(time);
        }
    }

    /**
     * On result 0 reports the whole payload as hex rather than a fixed four bytes.
     */
    protected void getShutDownTime(BasePosDevice pos) {
        PosCommand command = new PosCommand(0x20, 0xE0, 0xA);
        pos.sendCommand(command);
        PosResponse data = pos.receiveResponse(10);
        boolean success = qposService.isResponseValid(data);
        if (success) {
            String time;
            if (data.getResultCode() == 0x00) {
                Logger.trace("timer:++++" + ByteUtils.byteArray2Hex(data.getRawData()));
                time = ByteUtils.byteArray2Hex(data.getBytes(0, data.length()));
            } else {
                time = null;
            }
            qposService.onGetShutDownTime(time);
        }
    }

    /**
     * Right-aligns the intToBytes output in four bytes. A shorter array is padded with leading
     * zeros, a four-byte array is sent as returned, and a longer one keeps its first four bytes.
     * Example: if intToBytes returns 01 2C for 300, the frame carries 00 00 01 2C.
     */
    private PosResponse sendSleepTimeCommand(BasePosDevice pos, int time) {
        String p = Integer.toHexString(time);
        // time as four big-endian bytes
        byte[] paras = new byte[4];
        byte[] arrs = ByteUtils.intToBytes(time);
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = 0x00;
                    paras[3] = arrs[0];
                    break;
                case 2:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = arrs[0];
                    paras[3] = arrs[1];
                    break;
                case 3:
                    paras[0] = 0x00;
                    paras[1] = arrs[0];
                    paras[2] = arrs[1];
                    paras[3] = arrs[2];
                    break;
                case 4:
                    paras = arrs;
                    break;
            }
        } else {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
            paras[2] = arrs[2];
            paras[3] = arrs[3];
        }

        PosCommand command = new PosCommand(0x22, 0x70, 0x5, paras);
        pos.sendCommand(command);
        PosResponse data = pos.receiveResponse(5);
        return data;
    }


    /**
     * Same four-byte layout as sendSleepTimeCommand, sent on 22/90 with 0xA as the command
     * argument and a reply wait of 5.
     */
    private PosResponse sendShutDownCommand(BasePosDevice pos, int time) {
        String p = Integer.toHexString(time);
        // time as four big-endian bytes
        byte[] paras = new byte[4];
        byte[] arrs = ByteUtils.intToBytes(time);
        if (arrs.length <= 4) {
            switch (arrs.length) {
                case 1:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = 0x00;
                    paras[3] = arrs[0];
                    break;
                case 2:
                    paras[0] = 0x00;
                    paras[1] = 0x00;
                    paras[2] = arrs[0];
                    paras[3] = arrs[1];
                    break;
                case 3:
                    paras[0] = 0x00;
                    paras[1] = arrs[0];
                    paras[2] = arrs[1];
                    paras[3] = arrs[2];
                    break;
                case 4:
                    paras = arrs;
                    break;
            }
        } else {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
            paras[2] = arrs[2];
            paras[3] = arrs[3];
        }

        PosCommand command = new PosCommand(0x22, 0x90, 0xA, paras);
        pos.sendCommand(command);
        PosResponse data = pos.receiveResponse(5);
        return data;
    }

    /**
     * Builds two bytes: a one-byte intToBytes result goes after a zero, and otherwise the first
     * two returned bytes are used in order.
     */
    private PosResponse sendAutoOffCommand(BasePosDevice pos, int timeout) {
        byte[] paras = new byte[2];
        byte[] arrs = ByteUtils.intToBytes(timeout);
        if (arrs.length > 1) {
            paras[0] = arrs[0];
            paras[1] = arrs[1];
        } else {
            paras[0] = 0x00;
            paras[1] = arrs[0];
        }
        PosCommand command = new PosCommand(0x20, 0xD0, 0x5,
                paras);
        pos.sendCommand(command);
        return pos.receiveResponse(5);
    }

    /**
     * Sends the data and, on a valid reply, only logs the payload hex and its length; it makes no
     * callback in either case.
     */
    protected void setManagementRsaPublicKey(BasePosDevice pos, String pinTransactionData) {
        PosResponse uc = sendManagementRsaCommand(pos, pinTransactionData);
        boolean success = qposService.isResponseValid(uc);
        if (success) {
            int len = uc.length();

            String ucString = ByteUtils.byteArray2Hex(uc.getBytes(0, len));
            Logger.trace("doSetManagementRsaPublicKey: " + ucString + len);
        }
    }
}
