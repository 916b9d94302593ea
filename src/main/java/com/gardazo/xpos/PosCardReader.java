/*
 * Builds Mifare-card commands for a POS device, sends them, and turns the replies into calls on a
 * QPOSService. A caller passes a hex parameter string whose first two characters pick the
 * operation. sendCommand appends the block address and data it reads from the service, then sends
 * the result. processResponse checks that reply through the service and parses it according to the
 * same prefix. Every parsed reply updates the shared status field. A "01" reply also stores the
 * card UID and its length, which a later "02" command embeds, so "02" relies on an earlier "01"
 * call on the same instance.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PosCardReader {
    /**
     * Holds the hex text of the last status parsed. In single-operation replies it is "0" plus the
     * hex of byte 1, so "00" means success. Batch replies store the final record's status code
     * here.
     */
    private String status = "";
    /**
     * Holds the card-type byte from the last "01" reply as hex without zero padding, not as a
     * CardType constant.
     */
    private String cardType = "";
    /**
     * Holds the UID byte count from the last "01" reply and stays 0 until then. It is written into
     * "02" commands as "0" followed by its decimal value.
     */
    private int cardUidLen = 0;
    /**
     * Holds the UID hex from the last "01" reply and is empty before the first poll, so an early
     * "02" command carries no UID.
     */
    private String cardUid = "";
    /**
     * Holds the block data hex from the last successful "03" read.
     */
    private String cardData = "";
    private ArrayList<String> dataList = new ArrayList<String>();
    /**
     * Supplies the block address, data and data length for every command and receives every error
     * and result callback.
     */
    private QPOSService service;

    /**
     * Returns status as last set by processResponse or parseStatus; it is empty before any reply
     * has been parsed.
     */
    public String getStatus() {
        return status;
    }
    //构造，保存服务
    protected PosCardReader(QPOSService service) {
        this.service = service;
    }


    public enum CardType{
        NFC_CARD_BEGIN, //卡的开始类别
        NFC_CARD_MIFARE_DESFIRE_CL1, //MF DESFIREC L1
        NFC_CARD_MIFARE_DESFIRE_CL2, //MF DESFIRE CL2
        NFC_CARD_MIFARE_ULTRALIGHT,//MF UL
        NFC_CARD_MIFARE_MINI, //MIFARE MINI卡
        NFC_CARD_MIFARE_MINI_CL2, //MIFARE MINI CL2卡
        NFC_CARD_MIFARE_CLASSIC_1K, //MIFARE 1K卡
        NFC_CARD_MIFARE_CLASSIC_4K, //MIFARE 4K卡
        NFC_CARD_MIFARE_CLASSIC_1K_CL2, //MIFARE 1K CL2卡
        NFC_CARD_MIFARE_CLASSIC_4K_CL2, //MIFARE 4K CL2卡
        NFC_CARD_MIFARE_PLUS_2K, //MIFARE PLUS 2K
        NFC_CARD_MIFARE_PLUS_4K, //MIFARE PLUS 4K
        NFC_CARD_MIFARE_PLUS_CL2_2K, //MIFARE PLUS CL2 2K
        NFC_CARD_MIFARE_PLUS_CL2_4K, //MIFARE PLUS CL2 4K
        NFC_CARD_MIFARE_SMART_MX_1K, //SMART MX 1K
        NFC_CARD_MIFARE_SMART_MX_4K, //SMART MX 4K
        NFC_CARD_MIFARE_SMART_MX_CL2, // SMART MX CL2
        NFC_CARD_MIFARE_TNP3xxx,
        NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K, //1K+2K card
        NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K, //4K+4K card
        NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K,
        NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K,
        NFC_CARD_QUICK_PASS,
        NFC_CARD_END //卡类别的结尾处理
    }

    /**
     * Parses data as a decimal int and the service's block address as hex. Integer.parseInt throws
     * NumberFormatException for non-digits or values outside int range. It then joins value,
     * ~value and value again, each written as eight hex digits and passed through
     * ByteUtils.splitHexBytes and ByteUtils.reverseArray, and follows them with addr, ~addr, addr,
     * ~addr. For data "100" and block "04", valueO is "00000064", valueS is "ffffff9b", addValue
     * is "fb" and addrBlo is "04fb04fb".
     */
    public String encodeValueBlock(String data) {
        //Value 块为: value+~value+value+addr+~addr+addr+~addr
        int da = Integer.parseInt(data);
        // toHexString drops leading zeros for non-negative values, so 100 yields "64" and is
        // padded below. A negative value already yields all eight digits of its two's complement.
        String valueO = Integer.toHexString(da);
        // len is captured before the loop because valueO grows inside it. A bound based on the
        // current length would stop the padding early.
        int len = valueO.length();
        if (valueO.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueO = "0" + valueO;
            }
        }
        Logger.debug("valueO:" + valueO);
        // For any non-negative da the complement is negative, so its hex string already has eight
        // digits: ~100 is -101, which is ffffff9b.
        int da2 = ~da;
        String valueS = Integer.toHexString(da2);
        len = valueS.length();
        if (valueS.length() < 8) {
            for (int i = 0; i < 8 - len; i++) {
                valueS = "0" + valueS;
            }
        }
        Logger.debug("valueS:" + valueS);
        // sendCommand rejects addresses longer than two hex characters before this runs, so a lies
        // between 0 and 255.
        String blockadd = service.getMifareBlockAddr();
        int a = Integer.parseInt(blockadd, 16);
        Logger.info("a:" + a);
        int addr2 = ~a;
        Logger.debug("addr2:" + addr2);
        int aa = 0xFF;
        // Masking keeps only the low byte of the complement: for address 0x04, ~4 is -5, and -5 &
        // 0xFF is 0xFB.
        addr2 = addr2 & aa;
        String addValue = Integer.toHexString(addr2);
        Logger.debug("addr2:" + addr2);
        len = addValue.length();
        // Pads the complement byte to two digits: address 0xF0 gives 0x0F, whose hex "f" becomes
        // "0f".
        if (len < 2) {
            for (int i = 0; i < 2 - len; i++) {
                addValue = "0" + addValue;
            }
        }
        String parData = "";
        // The address text is taken again from the service, so the address bytes keep the caller's
        // spelling and case. toHexString makes the complement bytes lowercase.
        String addrBlo = service.getMifareBlockAddr() + addValue + service.getMifareBlockAddr() + addValue;
        String[] valueOArr = ByteUtils.splitHexBytes(valueO);
        String[] reverseArr = ByteUtils.reverseArray(valueOArr);
        String[] valueSArr = ByteUtils.splitHexBytes(valueS);
        String[] reverseArr2 = ByteUtils.reverseArray(valueSArr);
        // The three loops emit the value, then the inverted value, then the value again, before
        // the address bytes are appended.
        for (int i = 0; i < reverseArr.length; i++) {
            parData = parData + reverseArr[i];
        }
        for (int j = 0; j < reverseArr2.length; j++) {
            parData = parData + reverseArr2[j];
        }
        for (int i = 0; i < reverseArr.length; i++) {
            parData = parData + reverseArr[i];
        }
        parData = parData + addrBlo;
        return parData;
    }
    /**
     * Appends fields to paras according to its two-character prefix, converts the hex to bytes,
     * sends it and returns the device's reply. On an address over two characters, "02" or "0D"
     * data that is too long, or a "0F" length over eight hex digits, it reports INPUT_INVALID
     * through service.onError and returns null. Prefixes with no branch here, such as "01", "06",
     * "0E", "10" and "11", are sent exactly as passed.
     */
    private PosResponse sendCommand(BasePosDevice pos, String paras, int timeout) {
        String data = service.getMifareData();
        // This check runs before the prefix tests, so commands that never append the address are
        // also rejected when the address is too long.
        if (service.getMifareBlockAddr().length() > 2) {
            service.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        if (paras.startsWith("02")) {
            // Accepts at most 12 hex characters of data for "02".
            if (data.length() > 12) {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            } else {
                if (data.length() < 12) {
                    // Data is shorter than 12 here, so remainder equals its length. Empty data
                    // gives 0 and stays empty. "A0A1" is lower-cased and padded with f to
                    // "a0a1ffffffff".
                    int remainder = data.length() % 12;
                    if (remainder != 0) {
                        for (int i1 = 0; i1 < 12 - remainder; i1++) {
                            data = data.toLowerCase() + "F".toLowerCase();
                            Logger.debug("da:" + data);
                        }
                    }
                }
            }
            // Appends the block address, "0" plus the decimal UID length, the UID from the last
            // "01" reply, and the padded data. For block "04", a 4-byte UID 11223344 and data
            // "a0a1ffffffff", the string gains "0404" + "11223344a0a1ffffffff". The "0" prefix
            // gives a two-digit length only for lengths 0 to 9.
            if (cardUidLen < 16 && cardUidLen > 0) {
                paras = paras + service.getMifareBlockAddr() + "0" + cardUidLen + cardUid + data;
            } else {
                paras = paras + service.getMifareBlockAddr() + "0" + cardUidLen + cardUid + data;
            }
            Logger.debug("pa2:" + paras);

        } else if (paras.startsWith("03")) {
            // Only the block address is added for "03"; the reply's address, length and data are
            // read in processResponse.
            paras = paras + service.getMifareBlockAddr();
            Logger.debug("pa3:" + paras);

        } else if (paras.startsWith("04")) {
            Logger.debug("04");
            String parData = "";
            Logger.debug("04 data:" + data);
            // Digits shorter than a whole block are a value and encoded as a value block. Anything
            // else is taken as raw hex for one 16-byte block.
            if (ByteUtils.isNumeric(data) && data.length() < 32) {
                Logger.debug("04 data1:" + data);
                // A decimal amount such as "100" becomes a 16-byte value block built by
                // encodeValueBlock, placed after the block address.
                parData = encodeValueBlock(data);
                paras = paras + service.getMifareBlockAddr() + parData;
            } else {
                Logger.debug("04 data2:" + data);
                // Non-numeric data, or digit strings of 32 or more characters, land here. Shorter
                // text is lower-cased and padded with f to 32 characters, so "abcd" gains 28 f.
                // Text of 32 or more characters is sent unchanged.
                int remainder = data.length() % 32;
                if (data.length() < 32) {
                    if (remainder != 0) {
                        for (int i1 = 0; i1 < 32 - remainder; i1++) {
                            data = data.toLowerCase() + "F".toLowerCase();
                            Logger.debug("da:" + data);
                        }
                    }
                }
                paras = paras + service.getMifareBlockAddr() + data;
            }
            Logger.debug("parData:" + parData);
            Logger.debug("pa4:" + paras);

        } else if (paras.startsWith("05")) {
            Logger.debug("05 data:" + data);
            // The "05" data follows the address with no padding or length check.
            paras = paras + service.getMifareBlockAddr() + data;
        } else if (paras.startsWith("07")) {
            // Sends "07" with only the block address appended.
            paras = paras + service.getMifareBlockAddr();

        } else if (paras.startsWith("08")) {
            // For "08" the data comes before the block address, the reverse of the other branches.
            paras = paras + service.getMifareData() + service.getMifareBlockAddr();
        } else if (paras.startsWith("0B")) {
            // "0B" pads data to eight hex characters. Because remainder equals the length here,
            // empty data becomes eight f characters and "12" becomes "12ffffff". Longer data is
            // not checked and goes out unchanged.
            if (data.length() < 8) {
                int remainder = data.length() % 8;
                for (int i1 = 0; i1 < 8 - remainder; i1++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Logger.debug("da:" + data);
                }
            }
            paras = paras + service.getMifareBlockAddr() + data;
        } else if (paras.startsWith("0D")) {
            // "0D" rejects more than eight characters and pads shorter data the same way as "0B".
            // Unlike the other branches, it appends no block address.
            if (data.length() > 8) {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            } else if (data.length() < 8) {
                int remainder = data.length() % 8;
                for (int i1 = 0; i1 < 8 - remainder; i1++) {
                    data = data.toLowerCase() + "F".toLowerCase();
                    Logger.debug("da:" + data);
                }
            }
            paras = paras + data;
        } else if (paras.startsWith("0F")) {
            // Writes the data length as a 32-bit field: 300 gives "12c", which is padded to
            // "0000012c" and then passed through ByteUtils.reverseHexBytes. The raw data follows.
            // The "0F" reply reads its length back lowest byte first.
            String strlen = Integer.toHexString(service.getMifareDataLen());
            int len = strlen.length();
            if (len < 8) {
                for (int i1 = 0; i1 < 8 - len; i1++) {
                    strlen = "0" + strlen;
                }
            } else if ((len - 8) > 0) {
                service.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            strlen = ByteUtils.reverseHexBytes(strlen);
            paras = paras + strlen + service.getMifareData();

        }
        // The caller's timeout goes only into the command. The reply is awaited with the fixed
        // argument 30.
        PosCommand command = new PosCommand(23, 128, timeout, ByteUtils.hexToBytes(paras));

        pos.sendCommand(command);
        PosResponse response = pos.receiveResponse(30);
        return response;
    }

    /**
     * Sends paras through sendCommand and lets service.checkResponse decide whether the reply is
     * usable; if not, nothing is reported. Otherwise it decodes the reply by the same prefix and
     * calls the matching service callback. It passes null or false when the device result code is
     * non-zero or the status is not "00". "10" and "11" are tested separately first, and the other
     * prefixes form one chain.
     */
    protected void processResponse(BasePosDevice pos, String paras, int timeout) {

        PosResponse response = sendCommand(pos, paras, timeout);
        boolean success = service.checkResponse(response);

        if (success) {
            Hashtable<String, String> deviceInfoData;
            String statusCodeName = null;
            if (response != null) {
                String s = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                Logger.debug("commandCode:" + s);
                // Sets status before the branch parsing below, which may then recompute or
                // overwrite it.
                parseStatus(response, paras);

            }
            // Single-operation replies skip byte 0, read their status from byte 1 and take further
            // fields from index 2 onward.
            int index = 1;


            //handle batch write data and batch read data
            if (paras.startsWith("11")) {
                // Batch-write replies are read from byte 0 as address and status byte pairs, each
                // stored as "addr:status". Bytes 04 00 05 00 give "04:00" and "05:00", status "00"
                // and the first argument "SUCCESS:04000500". If no pair ends exactly at the last
                // byte, statusCodeName stays null and String.valueOf renders it as "null".
                if (response.getResultCode() == 0) {
                    String s = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                    int le = s.length() / 2;
                    Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();
                    int index1 = 0;
                    List<String> datas = new ArrayList<String>();
                    while (index1 < le) {
                        String addr = ByteUtils.byteArray2Hex(response.getBytes(index1, 1));
                        index1++;
                        String statusCod = ByteUtils.byteArray2Hex(response.getBytes(index1, 1));
                        index1++;
                        datas.add(addr.concat(":").concat(statusCod));
                        if (index1 == le) {
                            status = statusCod;
                            statusCodeName = statusCodeToName(statusCod);
                        }
                    }
                    table.put("data", datas);
                    service.onBatchWriteMifareCardResult(String.valueOf(statusCodeName).concat(":").concat(s), table);

                } else
                    service.onBatchWriteMifareCardResult(null, null);
            }

            if (paras.startsWith("10")) {
                // Batch-read records are 18 bytes each: an address, a status and 16 data bytes,
                // stored as "addr:status:data". A two-record reply is 36 bytes, so index1 runs 0,
                // 18, 36, and the second record's status sets status and the name.
                if (response.getResultCode() == 0) {
                    String s = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                    int le = s.length() / 2;
                    Hashtable<String, List<String>> table = new Hashtable<String, List<String>>();
                    int index1 = 0;
                    List<String> datas = new ArrayList<String>();
                    while (index1 < le) {
                        String add = ByteUtils.byteArray2Hex(response.getBytes(index1, 1));
                        index1++;
                        String statusCod = ByteUtils.byteArray2Hex(response.getBytes(index1, 1));
                        index1++;
                        String data = ByteUtils.byteArray2Hex(response.getBytes(index1, 16));
                        String concat = add.concat(":").concat(statusCod).concat(":").concat(data);
                        datas.add(concat);
                        index1 += 16;
                        if (index1 == le) {
                            status = statusCod;
                            statusCodeName = statusCodeToName(statusCod);
                        }
                    }
                    table.put("data", datas);
                    service.onBatchReadMifareCardResult(String.valueOf(statusCodeName).concat(":").concat(s), table);
                } else
                    service.onBatchReadMifareCardResult(null, null);
            }


            if (paras.startsWith("01")) {
                // Reads the reply from byte 1 in this order: status, card type, two ATQA bytes,
                // SAK, UID length, UID, ATS length, ATS. The UID length and UID are kept for later
                // "02" commands. A table is reported even when the status is not "00", with its
                // status text marking the failure.
                if (response.getResultCode() == 0) {
                    // Prefixing "0" gives "00" for 0 and "05" for 5 but three characters for 16 or
                    // more, so only a zero byte compares equal to "00". The other branches build
                    // status the same way.
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index++;
                    cardType = Integer.toHexString(response.getByte(index));
                    index += 1;
                    String atqa = ByteUtils.byteArray2Hex(response.getBytes(index, 2));
                    index += 2;
                    String SAK = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                    Logger.debug("status+:" + status + "type:" + cardType + "atqa" + atqa + "sak:" + SAK);
                    index++;
                    // With a 4-byte UID, the UID occupies bytes 7 to 10 and the ATS length is read
                    // from byte 11.
                    cardUidLen = response.getByte(index);
                    index++;
                    cardUid = ByteUtils.byteArray2Hex(response.getBytes(index, cardUidLen));
                    index  += cardUidLen;
                    int cardAtsLen = response.getByte(index);
                    index += 1;
                    String cardAts = "";
                    // An ATS length of zero leaves cardAts empty; both branches below then store
                    // the same two keys.
                    if (cardAtsLen != 0) {
                        cardAts = ByteUtils.byteArray2Hex(response.getBytes(index, cardAtsLen));
                    }
                    Logger.debug("cardlen:" + cardUidLen + " cad:" + cardUid);
                    deviceInfoData = new Hashtable<String, String>();
                    if (status.equals("00"))
                        deviceInfoData.put("status", "poll card success!");
                    else
                        deviceInfoData.put("status", "poll card fail!");
                    deviceInfoData.put("cardType", cardType);
                    deviceInfoData.put("ATQA", atqa);
                    deviceInfoData.put("SAK", SAK);
                    deviceInfoData.put("cardUidLen", cardUidLen + "");
                    deviceInfoData.put("cardUid", cardUid);
                    if (cardAtsLen != 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    } else if (cardAtsLen == 0) {
                        deviceInfoData.put("cardAtsLen", cardAtsLen + "");
                        deviceInfoData.put("cardAts", cardAts);
                    }
                    service.onSearchMifareCardResult(deviceInfoData);
                } else
                    service.onSearchMifareCardResult(null);
            } else if (paras.startsWith("0E")) {
                if (response.getResultCode() == 0) {
                    // Finishing reports true only when the status byte is zero.
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        service.onFinishMifareCardResult(true);
                    } else
                        service.onFinishMifareCardResult(false);
                } else
                    service.onFinishMifareCardResult(false);
            } else if (paras.startsWith("02")) {
                if (response.getResultCode() == 0) {
                    // Verification reports true only when the status byte is zero; the command
                    // carried the UID stored by the last poll.
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        service.onVerifyMifareCardResult(true);
                    } else
                        service.onVerifyMifareCardResult(false);
                } else
                    service.onVerifyMifareCardResult(false);
            } else if (paras.startsWith("03")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // A "03" reply holds the address at byte 2, the data length at byte 3,
                        // then that many data bytes, which are also kept in the cardData field.
                        String addr = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        index = index + 1;
                        int cardDataLen = response.getByte(index);
                        index = index + 1;
                        cardData = ByteUtils.byteArray2Hex(response.getBytes(index, cardDataLen));
                        Logger.debug("cardDa:" + cardData);
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        data.put("addr", addr);
                        data.put("cardDataLen", cardDataLen + "");
                        data.put("cardData", cardData);
                        service.onReadMifareCardResult(data);
                    } else
                        service.onReadMifareCardResult(null);
                } else
                    service.onReadMifareCardResult(null);
            } else if (paras.startsWith("04")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        service.onWriteMifareCardResult(true);
                    } else
                        service.onWriteMifareCardResult(false);
                } else
                    service.onWriteMifareCardResult(false);
            } else if (paras.startsWith("05")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // A "05" reply echoes bytes 2 and 3 back as "Cmd" and "blockAddr".
                        String cmd1 = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        Logger.debug("05 cmd2:" + cmd1);
                        index++;
                        String block = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        Logger.debug("05 block:" + block);
                        deviceInfoData = new Hashtable<String, String>();
                        deviceInfoData.put("Cmd", cmd1);
                        deviceInfoData.put("blockAddr", block);
                        service.onOperateMifareCardResult(deviceInfoData);
                    } else
                        service.onOperateMifareCardResult(null);
                } else
                    service.onOperateMifareCardResult(null);
            } else if (paras.startsWith("06")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // A "06" reply holds the version length at byte 2, followed by the version
                        // bytes.
                        int versionLen = response.getByte(index);
                        index += 1;
                        String cardVersion = ByteUtils.byteArray2Hex(response.getBytes(index, versionLen));

                        deviceInfoData = new Hashtable<String, String>();
                        deviceInfoData.put("versionLen", versionLen + "");
                        deviceInfoData.put("cardVersion", cardVersion);
                        service.getMifareCardVersion(deviceInfoData);

                    } else
                        service.getMifareCardVersion(null);
                } else
                    service.getMifareCardVersion(null);

            } else if (paras.startsWith("07")) {

                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        String blockAddr = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        index += 1;
                        int dataLen = response.getByte(index);
                        index += 1;
                        // This local cardData shadows the field, so a "07" read leaves the value
                        // from the last "03" read in place.
                        String cardData = ByteUtils.byteArray2Hex(response.getBytes(index, dataLen));
                        deviceInfoData = new Hashtable<String, String>();
                        deviceInfoData.put("blockAddr", blockAddr);
                        deviceInfoData.put("dataLen", dataLen + "");
                        deviceInfoData.put("cardData", cardData);
                        service.getMifareReadData(deviceInfoData);
                    } else
                        service.getMifareReadData(null);
                } else
                    service.getMifareReadData(null);

            } else if (paras.startsWith("08")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // An "08" reply holds the start address, end address and data length at
                        // bytes 2, 3 and 4, followed by the data.
                        String startAddr = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        index += 1;
                        String endAddr = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        index += 1;
                        int dataLen = response.getByte(index);
                        index += 1;
                        String cardData = ByteUtils.byteArray2Hex(response.getBytes(index, dataLen));
                        deviceInfoData = new Hashtable<String, String>();
                        deviceInfoData.put("startAddr", startAddr);
                        deviceInfoData.put("endAddr", endAddr);
                        deviceInfoData.put("dataLen", dataLen + "");
                        deviceInfoData.put("cardData", cardData);
                        service.getMifareFastReadData(deviceInfoData);
                    } else
                        service.getMifareFastReadData(null);
                } else
                    service.getMifareFastReadData(null);
            } else if (paras.startsWith("0B")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // Only the address byte at index 2 is passed on after a successful "0B"
                        // write.
                        String addr = ByteUtils.byteArray2Hex(response.getBytes(index, 1));
                        service.writeMifareULData(addr);
                    } else
                        service.writeMifareULData(null);
                } else
                    service.writeMifareULData(null);
            } else if (paras.startsWith("0D")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        int dataLen = response.getByte(index);
                        index += 1;
                        String pack = ByteUtils.byteArray2Hex(response.getBytes(index, dataLen));
                        Hashtable<String, String> data = new Hashtable<String, String>();
                        // dataLen is stored as "0x" followed by its decimal value, so a length of
                        // 4 gives "0x4".
                        data.put("dataLen", "0x" + dataLen);
                        data.put("pack", pack);
                        service.verifyMifareULData(data);
                    } else
                        service.verifyMifareULData(null);
                } else
                    service.verifyMifareULData(null);
            } else if (paras.startsWith("0F")) {
                if (response.getResultCode() == 0) {
                    status = "0" + Integer.toHexString(response.getByte(index));
                    index += 1;
                    if (status.equals("00")) {
                        // Bytes 2 to 5 hold the length, lowest byte first: 2C 01 00 00 gives
                        // 0x0000012C, which is 300. Masking each byte with 0xFF before shifting
                        // keeps sign extension out of the upper bits.
                        byte[] result = response.getBytes(index, 4);
                        Logger.debug("result:" + ByteUtils.byteArray2Hex(result) + "==" + result.length);
                        // little-endian 4-byte length
                        int responseLen = (int) ((result[3] & 0xFF) << 24 & 0xFF000000 | (result[2] & 0xFF) << 16 & 0x00FF0000
                                | (result[1] & 0xFF) << 8 & 0x0000FF00 | (result[0] & 0xFF) & 0x000000FF);
                        Logger.debug("0f=========responseLen:" + responseLen);
                        index += 4;
                        String responseData = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                        // Dropping 12 hex characters skips the six bytes before the payload: byte
                        // 0, the status byte and the four length bytes.
                        responseData = responseData.substring(12);
                        service.transferMifareData("len:" + responseLen + "\n" + "data:" + responseData);
                    } else
                        service.transferMifareData(null);
                } else
                    service.transferMifareData(null);
            }
        }
    }

    /**
     * For "10" and "11" it sets status to the hex of the reply's last byte. For other prefixes it
     * sets "0" plus the hex of byte 1, the same value the single-operation branches recompute.
     */
    private void parseStatus(PosResponse response, String paras) {
        if (paras.startsWith("11") || paras.startsWith("10")) {
            String s = ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
            int le = s.length() / 2;
            // le counts bytes, taken as half the hex length, so le - 1 indexes the last byte.
            status = ByteUtils.byteArray2Hex(response.getBytes(le - 1, 1));
        } else
            status = "0" + Integer.toHexString(response.getByte(1));
        Logger.debug("statusCode:" + status);

    }

    /**
     * Maps a two-character status code to a name and returns null for any code not listed. The
     * switch reads the field status rather than statusCod; both callers assign status the same
     * code just before calling, so the two agree.
     */
    private String statusCodeToName(String statusCod) {
        String staCode = null;
        switch (status) {
            case "00":
                staCode = "SUCCESS";
                break;
            case "01":
                staCode = "NFC_MIFARE_PARAM_ERROR";
                break;
            case "02":
                staCode = "NFC_MIFARE_TIMEOUT_ERROR";
                break;
            case "03":
                staCode = "NFC_MIFARE_CRC_ERROR";
                break;
            case "04":
                staCode = "NFC_MIFARE_NACK_ERROR";
                break;
            case "05":
                staCode = "NFC_MIFARE_POLL_ERROR";
                break;
            case "06":
                staCode = "NFC_MIFARE_OPERATION_ERROR";
                break;
            case "07":
                staCode = "NFC_MIFARE_ERROR_END";
                break;
            case "0E":
                staCode = "NFC_ERR_ERROR";
                break;
            case "0F":
                staCode = "NFC_ERR_BLOCK_ADDR";
                break;
            case "10":
                staCode = "NFC_ERR_READ_FAIL";
                break;
            case "FF":
                staCode = "NFC_ERR_WRITE_FAIL";
                break;
        }
        return staCode;
    }


}
