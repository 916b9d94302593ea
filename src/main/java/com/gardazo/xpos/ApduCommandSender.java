/*
 * Builds hex command strings for card APDUs, sends them to a BasePosDevice as PosCommand frames,
 * and turns the replies into values or QPOSService callbacks. The two batch methods walk a
 * LinkedHashMap in insertion order. Each entry is validated, turned into one or more device
 * commands through sendApduForResponse, and its response hex is stored under the same key.
 * batchSendApdu reports through qposService callbacks, while batchSendApduForResult returns the
 * map, or null on any failure. The single-APDU and card power methods each send one command, wait
 * for one response and check it with qposService.checkResponse before reading fields by byte
 * offset.
 */
package com.gardazo.xpos;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApduCommandSender {

    /**
     * Receives every result and error callback and checks every device response for all methods,
     * so it must be supplied through the constructor before any call.
     */
    private QPOSService qposService;

    protected ApduCommandSender(QPOSService qposComService) {
        this.qposService = qposComService;
    }

    /**
     * 批量APDU 指令
     */
    protected void batchSendApdu(BasePosDevice pos, LinkedHashMap<Integer, String[]> batchAPDU) {

        // Responses are keyed like the input and kept in input order. On an APDU status failure
        // the partial map is still passed to onReturnBatchSendAPDUResult, but a format error or a
        // failed checkResponse returns with no result callback. An empty input map gives a
        // callback with an empty map.
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<Integer, String>();
        String[] apduS;
        Iterator iter = batchAPDU.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry m = (Map.Entry) iter.next();
            Integer key = (Integer) m.getKey();
            Logger.info("key: " + key);
            apduS = (String[]) m.getValue();
            // Each entry must be exactly {key type, time string, hex APDU}; one bad entry aborts
            // the whole batch, and commands already sent for earlier entries go unreported.
            if (apduS == null || apduS.length != 3) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String keyType = apduS[0];
            if (keyType == null || "".equals(keyType) || keyType.length() != 2) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String timeString = apduS[1];
            // The time string must be exactly 14 characters, because it is placed as is into every
            // hex command built for this entry.
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String apduStr = apduS[2];
            // An odd number of hex characters would split a byte; only the length is checked here,
            // not the characters themselves.
            if (apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            // Every command starts with the key type, the time string and hex 80, in that order.
            String str = keyType;
            str += timeString;
            str += "80";
            PosResponse response;
            boolean success;
            // Type FE sends the caller's APDU unchanged after the prefix and keeps the entire
            // response as hex, status bytes included.
            if ("FE".equals(keyType)) {
                //透传
                str += apduStr;
                response = sendApduForResponse(pos, str);
                success = qposService.checkResponse(response);
                if (success) {
                    String responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                    apduResponses.put(key, responseApdu);
                } else {
                    // A failed checkResponse stops the batch without calling
                    // onReturnBatchSendAPDUResult.
                    return;
                }
            }else if ("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
                // These types need whole 8-byte blocks, so the hex length must be a multiple of 16
                // characters.
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // Puts the fixed 80FA0000 header and the data's byte count in front of the data;
                // for example, 32 hex characters give intToBytes(16) rendered as hex.
                str += "80FA0000" + ByteUtils.byteArray2Hex(ByteUtils.intToBytes(apduStr.length() / 2));
                str += apduStr;
                response = sendApduForResponse(pos, str);
                success = qposService.checkResponse(response);
                if (success) {
                    // The last two response bytes are the status word, and only the bytes before
                    // it are kept as data.
                    String responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                    String sw12 = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                    if (("9000").equals(sw12)) {
                        apduResponses.put(key, responseApdu);
                    } else {
                        // A status other than 9000 stores data plus status for this key, then
                        // break leaves the loop so the partial map is still reported at the end.
                        qposService.onError(QPOSService.Error.APDU_ERROR);
                        apduResponses.put(key, responseApdu + sw12);
                        break;
                    }
                } else {
                    return;
                }
            }else if("15".equals(keyType)){
                //生成MAC
                if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0){
                    qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // Eight zero bytes (16 hex zeros) go in front of the data before chunking, so 32
                // input characters become 48 sent characters.
                apduStr = "0000000000000000" + apduStr;
                int sl = apduStr.length();
                int z = 256; //一次最多发送z个字符(128 个字节)。
                String sw12;
                String responseApdu = "";
                // Sends the padded hex in chunks of at most 256 characters; for example, 496 input
                // characters pad to 512 and go out as two 256-character commands with k 0 and then
                // 1. Here i is where the next chunk starts and sl counts the characters still
                // unsent.
                for (int i = 0,k = 0; sl > 0; k++) {
                    Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + k);
                    int s;
                    if (sl > z) {
                        s = z;
                        sl -= z;
                    } else {
                        s = sl;
                        sl = 0;
                    }
                    str = keyType;
                    str += timeString;
                    str += "80";
                    str += "80FA";
                    // Only the first chunk uses 05 in this position; every later chunk uses 01.
                    if (k == 0) {
                        str += "05";    //00000101
                    } else {
                        str += "01";    //00000001
                    }
                    str +="00";
                    String ssss = apduStr.substring(i, i + s);
                    // The length field is the chunk size in bytes, half its character count, so a
                    // full chunk carries intToBytes(128).
                    str += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(s / 2)) + ssss;
                    i += s;
                    Logger.debug(">>>>ssss:  " + ssss);
                    Logger.debug(">>>>str:  " + str);
                    response = sendApduForResponse(pos, str);
                    success = qposService.checkResponse(response);
                    if(success){
                        responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                        sw12 = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                        // A bad status on any chunk reports the partial map at once and returns,
                        // so the break path after the loop is not taken.
                        if (!"9000".equals(sw12)) {
                            qposService.onError(QPOSService.Error.APDU_ERROR);
                            apduResponses.put(key, responseApdu + sw12);
                            qposService.onReturnBatchSendAPDUResult(apduResponses);
                            return;
                        }
                    }else{
                        return;
                    }
                }
                // 最后一个发送的mac buff
                Logger.debug(">>>>res:  " + responseApdu);
                // Only the response to the last chunk counts: it must be exactly 8 bytes (16 hex
                // characters), and its first 4 bytes (8 characters) are stored.
                if(responseApdu != null && !"".equals(responseApdu) && responseApdu.length() == 16){
                    apduResponses.put(key,responseApdu.substring(0,8));
                }else{
                    qposService.onError(QPOSService.Error.APDU_ERROR);
                    apduResponses.put(key,responseApdu);
                    // A wrong final length stores the raw response and ends the loop, and the map
                    // is still reported after it.
                    break;
                }
            } else {
                // 暂无其它指令
                qposService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }

        }
        // Reached after all entries are processed or after a break.
        qposService.onReturnBatchSendAPDUResult(apduResponses);

    }

    /**
     * 返回批量APDU 命令
     */
    protected LinkedHashMap<Integer, String> batchSendApduForResult(BasePosDevice pos, LinkedHashMap<Integer, String[]> batchAPDU) {
        // Uses the same validation, framing and chunking as batchSendApdu but makes no callbacks.
        // Any invalid entry, failed check or non-9000 status sets the map to null and discards
        // results already collected. An empty input returns an empty map.
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<Integer, String>();
        String[] apduS;
        Iterator iter = batchAPDU.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry m = (Map.Entry) iter.next();
            Integer key = (Integer) m.getKey();
            Logger.info("key: " + key);
            apduS = (String[]) m.getValue();
            if (apduS == null || apduS.length != 3) {
                apduResponses = null;
                break;
            }
            String keyType = apduS[0];
            if (keyType == null || "".equals(keyType) || keyType.length() != 2) {
                apduResponses = null;
                break;
            }
            String timeString = apduS[1];
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                apduResponses = null;
                break;
            }
            String apduStr = apduS[2];
            if (apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
                apduResponses = null;
                break;
            }
            String str = keyType;
            str += timeString;
            str += "80";
            PosResponse response;
            boolean success;
            if ("FE".equals(keyType)) {
                //透传
                str += apduStr;
                response = sendApduForResponse(pos, str);
                success = qposService.checkResponse(response);
                if (success) {
                    String responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                    apduResponses.put(key, responseApdu);
                } else {
                    apduResponses = null;
                    break;
                }
            } else if ("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    apduResponses = null;
                    break;
                }
                str += "80FA0000" + ByteUtils.byteArray2Hex(ByteUtils.intToBytes(apduStr.length() / 2));
                str += apduStr;
                response = sendApduForResponse(pos, str);
                success = qposService.checkResponse(response);
                if (success) {
                    String responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                    String sw12 = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                    if (("9000").equals(sw12)) {
                        apduResponses.put(key, responseApdu);
                    } else {
                        apduResponses = null;
                        break;
                    }
                } else {
                    apduResponses = null;
                    break;
                }
            } else if ("15".equals(keyType)) {
                //生成MAC
                if(apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0){
                    apduResponses = null;
                    break;
                }
                apduStr = "0000000000000000" + apduStr;
                int sl = apduStr.length();
                int z = 256; //一次最多发送z个字符(128 个字节)。
                String sw12;
                String responseApdu = "";
                for (int i = 0,k = 0; sl > 0; k++) {
                    Logger.info(">>>>>>>>>>>>>>>>>>>>>>>>>: " + k);
                    int s;
                    if (sl > z) {
                        s = z;
                        sl -= z;
                    } else {
                        s = sl;
                        sl = 0;
                    }
                    str = keyType;
                    str += timeString;
                    str += "80";
                    str += "80FA";
                    if (k == 0) {
                        str += "05";    //00000101
                    } else {
                        str += "01";    //00000001
                    }
                    str +="00";
                    String ssss = apduStr.substring(i, i + s);
                    str += ByteUtils.byteArray2Hex(ByteUtils.intToBytes(s / 2)) + ssss;
                    i += s;
                    Logger.debug(">>>>ssss:  " + ssss);
                    Logger.debug(">>>>str:  " + str);
                    response = sendApduForResponse(pos, str);
                    success = qposService.checkResponse(response);
                    if(success){
                        responseApdu = ByteUtils.byteArray2Hex(response.getBytes(0, response.length() - 2));
                        sw12 = ByteUtils.byteArray2Hex(response.getBytes(response.length() - 2, 2));
                        if (!"9000".equals(sw12)) {
                            // A bad chunk status returns null at once, the same outcome the other
                            // failures reach through a null map.
                            return null;
                        }
                    }else{
                        return null;
                    }
                }

                // 最后一个发送的mac buff
                Logger.debug(">>>>res:  " + responseApdu);
                if(responseApdu != null && !"".equals(responseApdu) && responseApdu.length() == 16){
                    apduResponses.put(key,responseApdu.substring(0,8));
                }else{
                    apduResponses = null;
                    break;
                }
            } else {
                // 暂无其它指令
                apduResponses = null;
                break;
            }

        }
        // Either the full map in input order or null, never a partial map.
        return apduResponses;
    }

    /**
     * Converts the hex string to bytes, sends it as command 22/192 with a timeout value of 10 and
     * waits with the same value for one response. The response comes back unchecked, so callers
     * run checkResponse themselves.
     */
    private PosResponse sendApduForResponse(BasePosDevice pos, String apduString) {
        PosCommand posCommand = new PosCommand(22, 192, 10, ByteUtils.hexToBytes(apduString));
        pos.sendCommand(posCommand);
        return pos.receiveResponse(10);
    }

    /**
     * 发送APDU
     */
    protected void sendApduAndReturnResult(BasePosDevice pos, String apduString) {
        // The reply starts with three single bytes (a status flag, the sent length and the
        // response length), and the data follows from offset 3. Because each length is one byte,
        // status 0x11 adds 255 to both lengths and 0x12 adds it only to the response length; for
        // example, 0x12 with a length byte of 16 reads 271 data bytes.
        PosCommand posCommand = new PosCommand(22, 112, 30, ByteUtils.hexToBytes(apduString));
        pos.sendCommand(posCommand);
        PosResponse res = pos.receiveResponse(30);
        boolean success = qposService.checkResponse(res);
        // If checkResponse fails, this method makes no onReturnApduResult callback.
        if (success) {
            int index = 0;
            int sw = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});
            // Status 0 reports failure with no data.
            if (sw == 0) {
                qposService.onReturnApduResult(false, null, 0);
                return;
            }
            int sendApduLength = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});//发送的data长度
            int dataLength = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});//响应的data长度
            if (sw == 0x11) {
                sendApduLength += 255;
                dataLength += 255;
            } else if (sw == 0x12) {
                dataLength += 255;
            }
            String dataHexString = ByteUtils.byteArray2Hex(res.getBytes(index, dataLength));
            qposService.onReturnApduResult(true, dataHexString, sendApduLength);
        }

    }

    /**
     * 发送APDU
     */
    protected String sendApduForString(BasePosDevice pos, String apduString,int timeout) {
        // Uses the same reply layout as sendApduAndReturnResult but returns the hex data instead
        // of reporting it; null means a failed check or status 0.
        PosCommand posCommand = new PosCommand(22, 112, timeout, ByteUtils.hexToBytes(apduString));
        pos.sendCommand(posCommand);
        // The wait is never shorter than 30, even when a smaller timeout is passed in the command.
        PosResponse res = pos.receiveResponse(Math.max(timeout, 30));
        boolean success = qposService.checkResponse(res);
        if (success) {
            int index = 0;
            int sw = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});
            if (sw == 0) {
                return null;
            }
            int sendApduLength = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});//发送的data长度
            int dataLength = ByteUtils.bytesToInt(new byte[]{res.getByte(index++)});//响应的data长度
            if (sw == 0x11) {
                sendApduLength += 255;
                dataLength += 255;
            } else if (sw == 0x12) {
                dataLength += 255;
            }
            String dataHexString = ByteUtils.byteArray2Hex(res.getBytes(index, dataLength));
            Logger.debug("sendApdu ----3");
            return dataHexString;
        }
        return null;
    }

    /**
     * Power off icc
     */
    protected void powerOffIcc(BasePosDevice pos) {
        // Only success is reported; a failed checkResponse leaves onReturnPowerOffIccResult
        // uncalled.
        PosCommand posCommand = new PosCommand(22, 128, 10);
        pos.sendCommand(posCommand);
        PosResponse res = pos.receiveResponse(10);
        boolean success = qposService.checkResponse(res);
        if (success) {
            qposService.onReturnPowerOffIccResult(true);
        }
    }

    /**
     * power on IC
     */
    protected void powerOnIcc(BasePosDevice pos) {
        PosCommand posCommand = new PosCommand(22, 96, 30);
        pos.sendCommand(posCommand);
        PosResponse res = pos.receiveResponse(30);
        boolean success = qposService.checkResponse(res);
        if (success) {
            int index = 0;
            // The reply holds one status byte, 10 ksn bytes, the ATR length byte, a second length
            // byte that sets how many ATR bytes are read, and then the ATR. Status 0 reports
            // failure with no data.
            int errCode = res.getByte(index++);
            if (errCode == 0) {
                qposService.onReturnPowerOnIccResult(false, null, null, 0);
                return;
            }
            //电源开启成功
            String ksn = ByteUtils.byteArray2Hex(res.getBytes(index, 10));
            index += 10;
            int atrLen = res.getByte(index++);
            int atrMaskLen = res.getByte(index++);
            String atrDatas = ByteUtils.byteArray2Hex(res.getBytes(index, atrMaskLen));
            // The callback gets atrLen from the reply, while atrMaskLen decides how many bytes end
            // up in atrDatas.
            qposService.onReturnPowerOnIccResult(true, ksn, atrDatas, atrLen);

        }
    }
}
