/*
 * Builds card-trade commands for a POS card reader, sends them through a BasePosDevice, and turns
 * the reader's replies into string tables handed to trade callbacks. doTrade, doDspTrade,
 * sendTradeCommand and sendTradeCommandWithType each pair a builder with handleTradeResult. The
 * builder lays out a length-prefixed payload, most of them ending in an 8-byte MAC from
 * DataPacket. handleTradeResult reads any follow-up responses, then uses the first two payload
 * bytes to choose between ICC handling, a bad-swipe retry loop, or one of the card-data parsers.
 * doTradeForResult follows a similar route through pollCardResult but returns a status table, and
 * only the parseSwipeCardTable branch puts card data into that table. Either a QPOSService or a
 * PosTradeManager is held, depending on the constructor; encryMode is shared state written during
 * result handling and later passed to ByteUtils.parseTagData by the parsers.
 */
package com.gardazo.xpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class TradeProcessor {
    /**
     * Set only by the QPOSService constructor; wherever both targets are tested, a non-null
     * posService wins and receives the response checks and callbacks.
     */
    private QPOSService posService;
    /**
     * Set only by the PosTradeManager constructor; it is used only on branches that first find
     * posService to be null.
     */
    private PosTradeManager posDevice;
    private final byte[] padBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Holds the second payload byte of the last response that reached one of the assignments in
     * pollCardResult or handleTradeResult; it starts at 0, and parseCheckCardResult and
     * parseNfcCardResult pass whatever value it holds at that moment to ByteUtils.parseTagData.
     */
    private int encryMode = 0;
    /**
     * Reset and then set by parseNfcCardResult; nfcLog is added to the decoded table only when
     * this flag and hasC2Tag are both 1 after parsing.
     */
    private int hasC0Tag = 0;
    private int hasC2Tag = 0;

    /**
     * With this constructor posDevice stays null, so every branch that tests posService takes the
     * QPOSService side.
     */
    protected TradeProcessor(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * With this constructor posService stays null. pollCardResult, buildTradeCommand,
     * buildTradeCommandNoType, buildStartTradeCommand, buildDspCardTradeCommand, requestPin and
     * the final callback in parseNfcCardResult call posService without a null test, so they
     * require an instance built with the other constructor.
     */
    protected TradeProcessor(PosTradeManager posDevice) {
        this.posDevice = posDevice;
    }

    /**
     * Sends the full card-trade command built by buildCardTradeCommand and returns
     * handleTradeResult's verdict. false means the card was routed to ICC handling, or the
     * bad-swipe retry loop ended because the trade stopped running. true covers failed checks,
     * error reports and finished card-data parses.
     */
    protected boolean doTrade(BasePosDevice pos, String tradeAmount,
                              int timeout, String amountIcon,
                              String subTime, String random, String extra, int keyIndex,
                              QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode,
                              String customDisplayString) {
        PosResponse sendResponse = buildCardTradeCommand(pos, tradeAmount,
                timeout, amountIcon, subTime, random, extra, keyIndex, cardTradeMode,
                tradeType, currencyCode, customDisplayString);
        boolean f = handleTradeResult(pos, sendResponse);

        return f;

    }

    /**
     * Same flow as doTrade, but the command comes from buildDspCardTradeCommand. That builder maps
     * DspCardTradeMode values and omits the format ID, batch, decimal point, save-log, return-PAN
     * and salt fields.
     */
    protected boolean doDspTrade(BasePosDevice pos, String tradeAmount,
                                 int timeout, String amountIcon,
                                 String subTime, String random, String extra, int keyIndex,
                                 DspFingerPrint.DspCardTradeMode cardTradeMode, String tradeType, String currencyCode,
                                 String customDisplayString) {
        PosResponse sendResponse = buildDspCardTradeCommand(pos, tradeAmount,
                timeout, amountIcon, subTime, random, extra, keyIndex, cardTradeMode,
                tradeType, currencyCode, customDisplayString);
        boolean f = handleTradeResult(pos, sendResponse);

        return f;

    }

    /**
     * Sends the start-trade command, which carries no MAC, and polls for the card result with
     * pollCardResult. Instead of a boolean it returns a table with "code" and "result" entries,
     * plus "DoTradeResult" and "content" where a branch supplies them.
     */
    protected Hashtable<String, Object> doTradeForResult(BasePosDevice pos, String tradeAmount,
                                                         int timeout, String amountIcon,
                                                         String subTime, String random, String extra, int keyIndex,
                                                         QPOSService.CardTradeMode cardTradeMode) {
        PosResponse sendResponse = buildStartTradeCommand(pos, tradeAmount,
                timeout, amountIcon, subTime, random, extra, keyIndex, cardTradeMode);
        Hashtable<String, Object> resultMap = pollCardResult(pos, sendResponse);
        return resultMap;

    }

    /**
     * Walks the same response states as handleTradeResult but records the outcome in a table and
     * reports only through posService. "result" true ends the poll with either an error or a parse
     * already delivered. "result" false comes with ICC detection, or with the retry loop ending
     * because the trade is no longer running.
     */
    private Hashtable<String, Object> pollCardResult(BasePosDevice pos, PosResponse response) {
        // "code" stays false unless a card type is reported in this table: the ICC branches set it
        // to true, and the parseSwipeCardTable branch returns that method's own table, in which it
        // is true.
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("code", false);

        // The map is passed to verifyResponse alongside the response. Any failed verification in
        // this method ends the poll at once with "result" true.
        boolean f = posService.verifyResponse(response, map);
        if (!f) {
            map.put("result", true);
            return map;
        } else {
            // When the command code is 0x42 the next response replaces this one. The 0x41 test
            // then runs on whichever response is current, so a 0x42 reply followed by a 0x41 reply
            // causes two more reads before the payload is examined.
            if (response.getCommandCode() == 0x42) {
                response = posService.readResponse(pos);
                f = posService.verifyResponse(response, map);
                if (!f) {
                    map.put("result", true);
                    return map;
                }
            }
            if (response.getCommandCode() == 0x41) {
                response = posService.readResponse(pos);
                f = posService.verifyResponse(response, map);
                if (!f) {
                    map.put("result", true);
                    return map;
                }
            }
            // Payload decoding only happens for result code 0x00; any other code is logged and
            // reported as a TIMEOUT error in the else branch below.
            if (response.getResultCode() == 0x00) {
                ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                Logger.debug("poll card result:" + map);
                // First payload byte 0x01 reports a chip card. No card fields are parsed; the
                // caller gets DoTradeResult ICC with "code" true and "result" false.
                if (response.getBytes(0, 1)[0] == 0x01) {
                    map.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                    map.put("code", true);
                    map.put("result", false);

                    return map;
                }
                // Runs once on the current response and again after each bad-swipe re-read, but
                // only while posService still reports the trade as running.
                do {
                    // A second payload byte of 0x02 skips this whole block and drops to the
                    // bad-swipe handling after it; every other value is decided inside and
                    // returns.
                    if (response.getBytes(1, 1)[0] != 0x02) {
                        if (response.getResultCode() == 0x00) {
                            if (response.getBytes(0, 1)[0] == 0x01) {
                                map.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                                map.put("code", true);
                                map.put("result", false);
                                return map;
                            }
                            // Second byte 0x03 is handed to parseCheckCardResult with result NONE,
                            // so the card data goes out through the onDoTradeResult callback
                            // rather than into this table.
                            if (response.getBytes(1, 1)[0] == 0x03) {
                                parseCheckCardResult(QPOSService.DoTradeResult.NONE, response);
                                map.put("result", true);
                                return map;
                            }
                            Logger.debug("uc.getBytes(1, 1)[0] error = " + ByteUtils.byteArray2Hex(response.getBytes(1, 1)));

                            if (response == null || response.length() == 0) {
                                return new Hashtable<String, Object>();
                            }
                            // Recording the mode here also leaves it in the field, where the
                            // tag-data parsing in parseCheckCardResult and parseNfcCardResult
                            // picks it up later.
                            encryMode = response.getBytes(1, 1)[0];
                            Logger.debug(">>>encryMode: " + encryMode);
                            // Modes 0x11, 0x17 and 0x01 take the MAC-checked layout and 0x20 the
                            // encrypted-block layout; both deliver their fields by callback. Any
                            // other mode falls to parseSwipeCardTable.
                            if (encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01) {
                                parseMacVerifiedCardInfo(QPOSService.DoTradeResult.MCR, response);
                            } else if (encryMode == 0x20) {
                                parseEncryptedCardInfo(QPOSService.DoTradeResult.MCR, response);
                            } else {
                                map.put("result", true);
                                // Only this branch returns the card data inside the table itself,
                                // under "content", because parseSwipeCardTable builds a table
                                // instead of calling back; the map built so far is discarded for
                                // its result.
                                map = parseSwipeCardTable(QPOSService.DoTradeResult.MCR, response);
                                return map;
                            }
                            map.put("result", true);
                            return map;
                        } else {
                            Logger.debug("uc.result() error = " + ByteUtils.byteArray2Hex(new byte[]{response.getResultCode()}));
                            posService.onError(QPOSService.Error.TIMEOUT);
                            map.put("result", true);
                            return map;
                        }
                    }
                    // bad swipe: report it and read the track again
                    parseCheckCardResult(QPOSService.DoTradeResult.BAD_SWIPE, response);
                    // After the bad swipe is reported, a fresh command is sent and the reply
                    // awaited with a 30 timeout. That reply becomes the response the loop
                    // condition and the next pass examine.
                    PosCommand command = new PosCommand(34, 0, 0, 30);
                    pos.sendCommand(command);
                    response = pos.receiveResponse(30);
                    f = posService.verifyResponse(response, map);
                    if (!f) {
                        map.put("result", true);
                        return map;
                    }
                } while (posService.isTradeRunning());
                map.put("result", false);
                return map;
            } else {
                Logger.debug("uc.result() error = " + ByteUtils.byteArray2Hex(new byte[]{response.getResultCode()}));
                // The TIMEOUT error is raised for any non-zero result code, and control falls
                // through to the shared "result" true return below.
                posService.onError(QPOSService.Error.TIMEOUT);
            }
        }
        map.put("result", true);
        return map;
    }

    /**
     * Same as sendTradeCommand, but the payload built by buildTradeCommand carries an extra
     * trade-type byte before its MAC.
     */
    protected boolean sendTradeCommandWithType(int tradeMode, String randomString,
                                               String tradeAmount, String extraString, int timeout, String tradeType,
                                               BasePosDevice pos) {
        PosResponse sendResponse = buildTradeCommand(tradeMode, randomString, tradeAmount, extraString, timeout, tradeType, pos);
        boolean f = handleTradeResult(pos, sendResponse);

        return f;
    }

    /**
     * Builds the typed-less trade payload, sends it and waits for the reply, then interprets that
     * reply with handleTradeResult; the boolean has the meaning described on doTrade.
     */
    protected boolean sendTradeCommand(int tradeMode, String randomString,
                                       String tradeAmount, String extraString, int timeout,
                                       BasePosDevice pos) {
        PosResponse sendResponse = buildTradeCommandNoType(tradeMode, randomString, tradeAmount, extraString,
                timeout, pos);
        boolean f = handleTradeResult(pos, sendResponse);

        return f;
    }


    /**
     * Interprets a trade reply for whichever of posService or posDevice is present. It returns
     * false only when a chip card is reported or the bad-swipe loop ends with the trade stopped.
     * Every other path returns true, including failed checks, errors, empty payloads and completed
     * parses. Card data reaches the callbacks through the parse methods, never through the return
     * value.
     */
    protected boolean handleTradeResult(BasePosDevice pos, PosResponse response) {

        // This null test picks the check target, and the same test is repeated for every read,
        // check and callback below, so a posDevice-only instance never touches posService on these
        // calls.
        boolean f = posService != null ? posService.checkResponse(response) : posDevice.checkResponse(response);
        if (f) {
            // Up to three follow-up reads happen in a fixed order: 0x42, then 0x52, then 0x41,
            // each test looking at the response left by the previous one. Any failed check returns
            // true without decoding anything.
            if (response.getCommandCode() == 0x42) {
                response = posService != null ? posService.readResponse(pos) : posDevice.readResponse(pos);
                f = posService != null ? posService.checkResponse(response) : posDevice.checkResponse(response);
                if (!f) {
                    return true;
                }
            }
            if (response.getCommandCode() == 0x52) {
                response = posService != null ? posService.readResponse(pos) : posDevice.readResponse(pos);
                f = posService != null ? posService.checkResponse(response) : posDevice.checkResponse(response);
                if (!f) {
                    return true;
                }
            }
            if (response.getCommandCode() == 0x41) {
                response = posService != null ? posService.readResponse(pos) : posDevice.readResponse(pos);
                f = posService != null ? posService.checkResponse(response) : posDevice.checkResponse(response);
                if (!f) {
                    return true;
                }
            }
            if (response.getResultCode() == 0x00) {
                // MCR is the default outcome; it changes only when the first payload byte is 0x03,
                // 0x04 or 0x05.
                QPOSService.DoTradeResult doTra = QPOSService.DoTradeResult.MCR;
                // An empty payload is reported as DEVICE_ERROR to a QPOSService, unless the
                // command code is 0x20. Either way the method then reaches the final return true.
                if (response.length() == 0) {
                    if (response.getCommandCode() != 0x20) {
                        ByteUtils.parseTagData(0, new byte[]{});
                        if (posService != null) {
                            posService.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                        }
                    }
                } else {
                    ByteUtils.byteArray2Hex(response.getBytes(0, response.length()));
                    if (response.getBytes(0, 1)[0] == 0x01) {// ic卡
                        // The ICC mode is recorded only on the QPOSService side, as 1 for second
                        // byte 0x04 and 2 for 0x05; any other second byte leaves it unchanged. A
                        // PosTradeManager gets only the ICC callback.
                        if (posService != null) {
                            if (response.getBytes(1, 1)[0] == 0x04) {// 仅ic
                                posService.setIccMode(1);
                            } else if (response.getBytes(1, 1)[0] == 0x05) {// ic支持fallback
                                posService.setIccMode(2);
                            }
                            posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                        } else {
                            posDevice.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                        }
                        // false tells callers such as doTrade that a chip card was detected; no
                        // payload fields are parsed on this path.
                        return false;
                    } else {
                        // The first byte picks the result: 0x03 gives NFC_ONLINE, 0x04 NFC_OFFLINE
                        // and 0x05 NFC_DECLINED. For example, a payload starting 0x04 is later
                        // parsed and reported as NFC_OFFLINE, and any other first byte keeps MCR.
                        if (response.getBytes(0, 1)[0] == 0x03) {
                            doTra = QPOSService.DoTradeResult.NFC_ONLINE;
                        } else if (response.getBytes(0, 1)[0] == 0x04) {
                            doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
                        } else if (response.getBytes(0, 1)[0] == 0x05) {
                            doTra = QPOSService.DoTradeResult.NFC_DECLINED;
                        }
                        // The retry test needs both conditions. The first byte is compared as a
                        // signed value below 0x03, so NFC results from 0x03 to 0x05 are never
                        // treated as bad swipes even when their second byte is 0x02.
                        do {
                            if (response.getBytes(1, 1)[0] == 0x02 && response.getBytes(0, 1)[0] < 0x03) {// 当卡未插好时,上报刷卡失败,并进入刷卡模式
                                parseCheckCardResult(QPOSService.DoTradeResult.BAD_SWIPE, response);
                                PosCommand command = new PosCommand(34, 0, 0, 30);
                                pos.sendCommand(command);
                                response = pos.receiveResponse(30);
                                f = posService != null ? posService.checkResponse(response) : posDevice.checkResponse(response);
                                if (!f) {
                                    return true;
                                }
                                // continue jumps to the while condition, so the re-read response
                                // is examined only if the trade is still running; otherwise the
                                // loop ends and false is returned.
                                continue;
                            }
                            if (response.getResultCode() == 0x00) {
                                // A re-read response can now report a chip card, so the ICC test
                                // is repeated with the same mode handling as the first check.
                                if (response.getBytes(0, 1)[0] == 0x01) {
                                    if (posService != null) {
                                        if (response.getBytes(1, 1)[0] == 0x04) {// 仅ic
                                            posService.setIccMode(1);
                                        } else if (response.getBytes(1, 1)[0] == 0x05) {// ic支持fallback
                                            posService.setIccMode(2);
                                        }
                                        posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                                    } else {
                                        posDevice.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                                    }
                                    return false;
                                } else {
                                    // The result type is derived again from the re-read response,
                                    // because the value chosen before the loop belonged to the
                                    // earlier response.
                                    if (response.getBytes(0, 1)[0] == 0x03) {
                                        doTra = QPOSService.DoTradeResult.NFC_ONLINE;
                                    } else if (response.getBytes(0, 1)[0] == 0x04) {
                                        doTra = QPOSService.DoTradeResult.NFC_OFFLINE;
                                    } else if (response.getBytes(0, 1)[0] == 0x05) {
                                        doTra = QPOSService.DoTradeResult.NFC_DECLINED;
                                    }
                                }
                                // Second byte 0x03 reports the card through parseCheckCardResult
                                // with result NONE; that parser sees encryMode as left by any
                                // earlier assignment, since it has not yet been updated from this
                                // response.
                                if (response.getBytes(1, 1)[0] == 0x03) {
                                    parseCheckCardResult(QPOSService.DoTradeResult.NONE, response);
                                    return true;
                                }
                                // The mode dispatch matches pollCardResult: 0x11, 0x17 or 0x01 use
                                // the MAC-checked parser and 0x20 the encrypted-block parser. Here
                                // the result type derived above (MCR or an NFC variant) is passed
                                // along instead of always MCR.
                                encryMode = response.getBytes(1, 1)[0];
                                if (encryMode == 0x11 || encryMode == 0x17 || encryMode == 0x01) {
                                    parseMacVerifiedCardInfo(doTra, response);
                                    return true;
                                }
                                if (encryMode == 0x20) {
                                    parseEncryptedCardInfo(doTra, response);
                                    return true;
                                }
                                // Every other mode is decoded with the generic length-prefixed
                                // layout in parseCheckCardResult, under the derived result type.
                                parseCheckCardResult(doTra, response);
                                return true;
                            } else {
                                Logger.debug("uc.result() error = " + ByteUtils.byteArray2Hex(new byte[]{response.getResultCode()}));
                                // A non-zero result code inside the loop is reported as TIMEOUT.
                                // The QPOSService side raises onError, while a PosTradeManager is
                                // passed the TIMEOUT value through getErrorMessage.
                                if (posService != null) {
                                    posService.onError(QPOSService.Error.TIMEOUT);
                                } else if (posDevice != null) {
                                    posDevice.getErrorMessage(PosTradeManager.TradeError.TIMEOUT);
                                }
                                return true;
                            }
                        } while (posService != null ? posService.isTradeRunning() : posDevice.isTradeRunning());
                        // Reached only when the loop condition fails after a bad-swipe retry,
                        // meaning the trade is no longer running.
                        return false;
                    }
                }
            } else {
                // A non-zero result code on the first examined response is reported as TIMEOUT.
                // The method then falls through to return true.
                Logger.debug("uc.result() error = " + ByteUtils.byteArray2Hex(new byte[]{response.getResultCode()}));
                if (posService != null) {
                    posService.onError(QPOSService.Error.TIMEOUT);
                } else if (posDevice != null) {
                    posDevice.getErrorMessage(PosTradeManager.TradeError.TIMEOUT);
                }
            }
        }
        return true;
    }

    /**
     * Decodes the layout used for mode 0x20. Byte 2 holds a length L; the track block is the L-4
     * bytes at offset 3, and the 4 bytes ending at offset L+2 are the track random number. Fixed
     * 10-byte posId, 8-byte psamId and 8-byte macblock follow, then a length-prefixed pin block,
     * five length-prefixed text fields, and optionally three track-length bytes.
     */
    private void parseEncryptedCardInfo(QPOSService.DoTradeResult result, PosResponse uc) {
        Logger.debug("doCheckCardResult_hh");
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int countLen = uc.length();
        String trackblock, psamId, posId, pinblock, macblock, cardholderName;
        int index = 2;
        // trackblock
        int trackblockLen = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(index++)});
        // For example, with L = 32 the track block is bytes 3 to 30 (28 bytes) and the random
        // number is bytes 31 to 34. index becomes 35, so posId is bytes 35 to 44, psamId 45 to 52,
        // macblock 53 to 60, and the pin-block length sits at byte 61.
        trackblock = ByteUtils.byteArray2Hex(uc.getBytes(index, trackblockLen - 4));
        index = trackblockLen + 3;
        // the last 4 bytes of the track block
        String trackRandomNumber = ByteUtils
                .byteArray2Hex(uc.getBytes(index - 4, 4));
        posId = ByteUtils.byteArray2Hex(uc.getBytes(index, 10));
        index += 10;
        psamId = ByteUtils.byteArray2Hex(uc.getBytes(index, 8));
        index += 8;
        macblock = ByteUtils.byteArray2Hex(uc.getBytes(index, 8));
        index += 8;
        // pinblock
        int pinblockLen = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(index++)});
        pinblock = ByteUtils.byteArray2Hex(uc.getBytes(index, pinblockLen));
        index += pinblockLen;
        int formatIDLen = uc.getByte(index++);
        // Text fields are decoded with the platform default charset. Their length bytes come from
        // getByte without masking, so a length above 0x7F would be read as a negative number.
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;

        String track1Len = "";
        String track2Len = "";
        String track3Len = "";
        // The three track lengths are read only when bytes remain after the cardholder name;
        // otherwise they go out as empty strings.
        if (index < countLen) {
            track1Len = uc.getByte(index++) + "";
            track2Len = uc.getByte(index++) + "";
            track3Len = uc.getByte(index++) + "";
        }

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("trackblock", trackblock);
        decodeData.put("psamId", psamId);
        decodeData.put("posId", posId);
        decodeData.put("pinblock", pinblock);
        decodeData.put("macblock", macblock);
        decodeData.put("track1Length", track1Len);
        decodeData.put("track2Length", track2Len);
        decodeData.put("track3Length", track3Len);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        // The decoded table goes to exactly one callback target, preferring posService; all
        // fourteen keys are always present.
        if (posService != null) {
            posService.onDoTradeResult(result, decodeData);
        } else {
            posDevice.onDoTradeResult(result, decodeData);
        }
    }

    /**
     * Decodes the layout used for modes 0x11, 0x17 and 0x01 after checking its MAC. The MAC covers
     * every byte except the last 8 and is compared against those 8 bytes. On a mismatch, a
     * QPOSService receives MAC_ERROR and nothing is decoded; a PosTradeManager receives no
     * callback at all.
     */
    private void parseMacVerifiedCardInfo(QPOSService.DoTradeResult result, PosResponse uc) {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int index = 0;
        int countLen = uc.length();

        //mac校验
        byte[] macSrc = uc.getBytes(index, uc.length() - 8);
        byte[] macdes = DataPacket.calculateMac(macSrc, macSrc.length);
        byte[] mymac = uc.getBytes(uc.length() - 8, 8);
        Logger.debug("my mac:" + ByteUtils.byteArray2Hex(mymac));
        // The comparison runs over the length of the computed MAC and stops at the first differing
        // byte.
        for (int i = 0; i < macdes.length; i++) {
            if (mymac[i] != macdes[i]) {
                if (posService != null) {
                    posService.onError(QPOSService.Error.MAC_ERROR);
                }
                return;
            }
        }

        String trackblock, psamId, posId, pinblock, macblock, activateCode = "";

        // trackblock
        int trackBlockLen = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(2)});
        // Unlike parseEncryptedCardInfo, the hex track block starts at the length byte itself and
        // spans L+1 bytes. For example, L = 16 covers bytes 2 to 18, and index then moves to 19,
        // just past the track data.
        trackblock = ByteUtils.byteArray2Hex(uc.getBytes(2, trackBlockLen + 1));
        index = trackBlockLen + 3;

        // The fixed fields come in a different order from the 0x20 layout: a 12-byte pin block,
        // then 8-byte psamId, 10-byte posId and 8-byte macblock.
        pinblock = ByteUtils.byteArray2Hex(uc.getBytes(index, 12));
        index += 12;
        psamId = ByteUtils.byteArray2Hex(uc.getBytes(index, 8));
        index += 8;
        posId = ByteUtils.byteArray2Hex(uc.getBytes(index, 10));
        index += 10;
        macblock = ByteUtils.byteArray2Hex(uc.getBytes(index, 8));
        index += 8;

        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;
        Logger.debug("countLen: " + countLen + ", index: " + index);
        // The last 8 bytes are the MAC checked above, so an activation code is read only when more
        // than those 8 bytes remain; otherwise activateCode stays empty.
        if (index < countLen - 8) {
            int cActivateCodeLen = uc.getByte(index++);
            activateCode = ByteUtils.byteArray2Hex(uc.getBytes(index, cActivateCodeLen));
            index += cActivateCodeLen;
        }

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("trackblock", trackblock);
        decodeData.put("psamId", psamId);
        decodeData.put("posId", posId);
        decodeData.put("pinblock", pinblock);
        decodeData.put("macblock", macblock);
        decodeData.put("activateCode", activateCode);
        if (posService != null) {
            posService.onDoTradeResult(result, decodeData);
        } else {
            posDevice.onDoTradeResult(result, decodeData);
        }
    }

    /**
     * Decodes the generic swipe layout from offset 2 and returns it instead of calling back. The
     * fixed part is three encrypted tracks, five text fields, pin block, track KSN and pin KSN,
     * each behind its own length byte. Trailing fields are read one by one only while bytes
     * remain: track random, pin random, psamNo, three track-length bytes, then encPAN. Missing
     * ones stay empty.
     */
    private Hashtable<String, Object> parseSwipeCardTable(QPOSService.DoTradeResult result, PosResponse uc) {
        Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
        resultTable.put("code", false);

        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int countLen = uc.length();
        int index = 2;
        // trackblock
        int encTrack1Len = uc.getByte(index++);
        String encTrack1 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack1Len));
        index += encTrack1Len;
        int encTrack2Len = uc.getByte(index++);
        String encTrack2 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack2Len));
        index += encTrack2Len;
        int encTrack3Len = uc.getByte(index++);
        String encTrack3 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack3Len));
        index += encTrack3Len;

        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;

        int pinBlockLen = uc.getByte(index++);
        String pinBlock = ByteUtils.byteArray2Hex(uc.getBytes(index, pinBlockLen));
        index += pinBlockLen;
        int trackksnLen = uc.getByte(index++);
        String trackksn = ByteUtils.byteArray2Hex(uc.getBytes(index, trackksnLen));
        index += trackksnLen;

        int pinKsnLen = uc.getByte(index++);
        String pinKsn = ByteUtils.byteArray2Hex(uc.getBytes(index, pinKsnLen));
        index += pinKsnLen;
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (index < countLen) {
            int trackRandomNumberLen = uc.getByte(index++);
            trackRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
            index += trackRandomNumberLen;
        }

        if (index < countLen) {
            int pinRandomNumberLen = uc.getByte(index++);
            pinRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
            index += pinRandomNumberLen;
        }

        String psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc.getByte(index++);
            psamNo = new String(uc.getBytes(index, psamNoLen));
            index += psamNoLen;
        }

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        if (index < countLen) {
            track1Length = uc.getByte(index++) + "";
            track2Length = uc.getByte(index++) + "";
            track3Length = uc.getByte(index++) + "";
        }

        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc.getByte(index++);
            encPAN = ByteUtils.byteArray2Hex(uc.getBytes(index, encPANLen));
            index += encPANLen;
        }

        String newPin = "";
        String newPinTmp = ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));
        // newPin is found by searching the hex of the whole payload for "C908", not by continuing
        // from index.
        int tagPos = newPinTmp == null ? -1 : newPinTmp.lastIndexOf("C908");
        // A match is accepted only at an even hex offset, so it lines up with a byte boundary, and
        // only with 16 hex characters after it; otherwise the search steps back. For example, in a
        // 40-character string, a match at 30 needs 50 characters and is rejected. A match at 10
        // fits, giving substring 14 to 30.
        while (tagPos >= 0 && (tagPos % 2 != 0 || tagPos + "C908".length() + 16 > newPinTmp.length())) {
            tagPos = newPinTmp.lastIndexOf("C908", tagPos - 1);
        }
        if (tagPos >= 0) {
            int startIndex = tagPos + "C908".length();
            int endIndex = startIndex + 16;// 固定长度为16
            newPin = newPinTmp.substring(startIndex, endIndex);
        }

        // encTracks joins tracks 2 and 3 only; track 1 is reported separately under encTrack1, and
        // partialTrack is always empty.
        String encTracks = encTrack2 + encTrack3;
        String partialTrack = "";

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("track1Length", track1Length);
        decodeData.put("track2Length", track2Length);
        decodeData.put("track3Length", track3Length);
        decodeData.put("encTracks", encTracks.trim());
        decodeData.put("encTrack1", encTrack1);
        decodeData.put("encTrack2", encTrack2);
        decodeData.put("encTrack3", encTrack3);
        decodeData.put("partialTrack", partialTrack);
        decodeData.put("pinBlock", pinBlock);
        decodeData.put("pinKsn", pinKsn);
        decodeData.put("trackksn", trackksn);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        decodeData.put("pinRandomNumber", pinRandomNumber);
        decodeData.put("psamNo", psamNo);
        decodeData.put("encPAN", encPAN);
        decodeData.put("newPin", newPin);
        Logger.debug("SWIPE_CARD_OK:"
                + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
        // Success is marked both ways, and the decoded fields are placed under "content" for
        // pollCardResult to return.
        resultTable.put("result", true);
        resultTable.put("code", true);
        resultTable.put("DoTradeResult", result);
        resultTable.put("content", decodeData);
        return resultTable;
    }

    /**
     * Decodes the generic length-prefixed layout from offset 2, the same fields as
     * parseSwipeCardTable up to encPAN, and delivers them by callback. After encPAN it may also
     * read a C9-tagged value into newPin, a length-prefixed hashPan and, from any remaining bytes,
     * a posID. Those remaining bytes are parsed by ByteUtils.parseTagData using the current
     * encryMode.
     */
    private void parseCheckCardResult(QPOSService.DoTradeResult result, PosResponse uc) {
        Logger.info("doCheckCardResult=====" + result);
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int countLen = uc.length();
        int encTrack1Len;
        // trackblock
        int index = 2;
        // Only the first track length is masked to unsigned, so a length byte of 0x90 gives 144
        // rather than -112; every later length is used as a signed value.
        if (uc.getByte(index) < 0) {

            encTrack1Len = uc.getByte(index++) & 0xFF;
        } else {

            encTrack1Len = uc.getByte(index++);
        }

        String encTrack1 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack1Len));
        index += encTrack1Len;
        int encTrack2Len = uc.getByte(index++);
        String encTrack2 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack2Len));
        index += encTrack2Len;
        int encTrack3Len = uc.getByte(index++);
        String encTrack3 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack3Len));
        index += encTrack3Len;

        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;

        int pinBlockLen = uc.getByte(index++);
        String pinBlock = ByteUtils.byteArray2Hex(uc.getBytes(index, pinBlockLen));
        index += pinBlockLen;
        int trackksnLen = uc.getByte(index++);
        String trackksn = ByteUtils.byteArray2Hex(uc.getBytes(index, trackksnLen));
        index += trackksnLen;

        int pinKsnLen = uc.getByte(index++);
        String pinKsn = ByteUtils.byteArray2Hex(uc.getBytes(index, pinKsnLen));
        index += pinKsnLen;
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (index < countLen) {
            int trackRandomNumberLen = uc.getByte(index++);
            trackRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
            index += trackRandomNumberLen;
        }

        if (index < countLen) {
            int pinRandomNumberLen = uc.getByte(index++);
            pinRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
            index += pinRandomNumberLen;
        }

        String psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc.getByte(index++);
            psamNo = new String(uc.getBytes(index, psamNoLen));
            index += psamNoLen;
        }

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        // The three track lengths go through ByteUtils.byteArrayToInt rather than raw getByte, and
        // are reported as decimal strings.
        if (index < countLen) {
            int track1Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            int track2Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            int track3Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            track1Length = track1Len + "";
            track2Length = track2Len + "";
            track3Length = track3Len + "";
        }

        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc.getByte(index++);
            encPAN = ByteUtils.byteArray2Hex(uc.getBytes(index, encPANLen));
            index += encPANLen;
        }

        Logger.info("test==" + ByteUtils.byteArray2Hex(uc.getBytes(index, 1)) + " index:" + index);
        String newPin = "";
        // The C9 tag is recognised only at the current index. For example, C9 08 followed by 8
        // bytes yields a 16-character newPin, and index advances 10 bytes in all. A zero or
        // negative length after C9 skips only the tag and length byte.
        if (index < countLen && ByteUtils.byteArray2Hex(uc.getBytes(index, 1)).equals("C9")) {
            ++index;
            int pinLen = uc.getByte(index);
            if (pinLen > 0) {
                newPin = ByteUtils.byteArray2Hex(uc.getBytes(index + 1, pinLen));
                index += pinLen + 1;
            } else {
                index += 1;
            }
        }

        String hashPan = "";
        // hashPan is optional, and the tag-data parse runs only if bytes still remain after it.
        // From that parse only posID is kept, and index then equals countLen.
        if (index < countLen) {
            int hashPanLen = uc.getByte(index++);
            hashPan = ByteUtils.byteArray2Hex(uc.getBytes(index, hashPanLen));
            index += hashPanLen;
            Logger.info("hashPan==" + hashPan);
            if (index < countLen) {
                Hashtable<String, String> resHash = ByteUtils.parseTagData(encryMode,
                        uc.getBytes(index, countLen - index));
                index += countLen - index;
                decodeData.put("posID", resHash.get("posID"));
            }

        }


        // As in parseSwipeCardTable, encTracks joins tracks 2 and 3 and partialTrack is always
        // empty.
        String encTracks = encTrack2 + encTrack3;
        String partialTrack = "";

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("newPin", newPin);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("track1Length", track1Length);
        decodeData.put("track2Length", track2Length);
        decodeData.put("track3Length", track3Length);
        decodeData.put("encTracks", encTracks.trim());
        decodeData.put("encTrack1", encTrack1);
        decodeData.put("encTrack2", encTrack2);
        decodeData.put("encTrack3", encTrack3);
        decodeData.put("partialTrack", partialTrack);
        decodeData.put("pinBlock", pinBlock);
        decodeData.put("pinKsn", pinKsn);
        decodeData.put("trackksn", trackksn);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        decodeData.put("pinRandomNumber", pinRandomNumber);
        decodeData.put("psamNo", psamNo);
        decodeData.put("encPAN", encPAN);
        decodeData.put("hashPan", hashPan);


        if (posService != null) {
            posService.onDoTradeResult(result, decodeData);
        } else {
            posDevice.onDoTradeResult(result, decodeData);
        }
    }

    /**
     * Decodes a contactless result whose fields start at offset 3, one byte later than the
     * magstripe layouts. Both tag flags are cleared first so they describe only this payload.
     * After the shared fields, optional C0 and C2 tags, a batch ID and trailing tag data are read
     * in that order. The callback always goes to posService, even on an instance built with the
     * PosTradeManager constructor.
     */
    protected void parseNfcCardResult(QPOSService.DoTradeResult result, PosResponse uc) {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        int index = 0;
        int countLen = uc.length();
        Logger.debug("countLen" + countLen);
        hasC0Tag = 0;
        hasC2Tag = 0;
        // trackblock
        index += 3;
        int encTrack1Len = uc.getByte(index++);
        String encTrack1 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack1Len));//encTrack1的实际16进制值，直接转成string输出的
        index += encTrack1Len;
        int encTrack2Len = uc.getByte(index++);
        String encTrack2 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack2Len));
        index += encTrack2Len;
        int encTrack3Len = uc.getByte(index++);
        String encTrack3 = ByteUtils.byteArray2Hex(uc.getBytes(index, encTrack3Len));
        index += encTrack3Len;

        int formatIDLen = uc.getByte(index++);
        String formatID = new String(uc.getBytes(index, formatIDLen));
        index += formatIDLen;
        int maskedPANLen = uc.getByte(index++);
        String maskedPAN = new String(uc.getBytes(index, maskedPANLen));
        index += maskedPANLen;
        int expiryDateLen = uc.getByte(index++);
        String expiryDate = new String(uc.getBytes(index, expiryDateLen));
        index += expiryDateLen;
        int serviceCodeLen = uc.getByte(index++);
        String serviceCode = new String(uc.getBytes(index, serviceCodeLen));
        index += serviceCodeLen;
        int cardHolderNameLen = uc.getByte(index++);
        String cardholderName = new String(uc.getBytes(index, cardHolderNameLen));
        index += cardHolderNameLen;

        int pinBlockLen = uc.getByte(index++);
        String pinBlock = ByteUtils.byteArray2Hex(uc.getBytes(index, pinBlockLen));
        index += pinBlockLen;
        int trackksnLen = uc.getByte(index++);
        String trackksn = ByteUtils.byteArray2Hex(uc.getBytes(index, trackksnLen));
        index += trackksnLen;

        int pinKsnLen = uc.getByte(index++);
        String pinKsn = ByteUtils.byteArray2Hex(uc.getBytes(index, pinKsnLen));
        index += pinKsnLen;
        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (index < countLen) {
            int trackRandomNumberLen = uc.getByte(index++);
            trackRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, trackRandomNumberLen));
            index += trackRandomNumberLen;
        }

        if (index < countLen) {
            int pinRandomNumberLen = uc.getByte(index++);
            pinRandomNumber = ByteUtils.byteArray2Hex(uc.getBytes(index, pinRandomNumberLen));
            index += pinRandomNumberLen;
        }

        String psamNo = "";
        if (index < countLen) {
            int psamNoLen = uc.getByte(index++);
            psamNo = new String(uc.getBytes(index, psamNoLen));
            index += psamNoLen;
        }

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        if (index < countLen) {
            int track1Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            int track2Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            int track3Len = ByteUtils.byteArrayToInt(new byte[]{uc
                    .getByte(index++)});
            track1Length = track1Len + "";
            track2Length = track2Len + "";
            track3Length = track3Len + "";
        }

        String encPAN = "";
        if (index < countLen) {
            int encPANLen = uc.getByte(index++);
            encPAN = ByteUtils.byteArray2Hex(uc.getBytes(index, encPANLen));
            index += encPANLen;
        }

        String ucStr = ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));//字符串长度为2的倍数
        String c0TagLog = "";
        if (index < countLen) {
            // Tag checks work on the hex string, so byte offset index corresponds to string offset
            // index*2, and each byte is two characters.
            String c0Hex = ucStr.substring(index * 2, index * 2 + 2);
            if (c0Hex.equals("C0")) {
                // nfcLog keeps the hex from the C0 tag to the end of the payload, including
                // everything after it, not just the C0 value.
                c0TagLog = ucStr.substring(index * 2, ucStr.length());
                int c0len = Integer.parseInt(ucStr.substring(index * 2 + 2, index * 2 + 4), 16);
                // The C0 length is a single byte; skipping 2 + length passes the tag byte, the
                // length byte and the value.
                index += 2 + c0len;
                hasC0Tag = 1;
            }
        }

        if (index < countLen) {
            String c2Hex = ucStr.substring(index * 2, index * 2 + 2);
            if (c2Hex.equals("C2")) {
                String c2len = ucStr.substring(index * 2 + 2, index * 2 + 4);
                int c2Len = 0;
                // The C2 length uses the BER short and long forms. 0x81 means one following length
                // byte, so C2 81 A0 gives 160 and index moves 3 + 160. 0x82 means two, so C2 82 01
                // 2C gives 300 and index moves 4 + 300. Otherwise the byte itself is the length.
                if (c2len.equals("81")) {
                    c2Len = Integer.parseInt(ucStr.substring(index * 2 + 4, index * 2 + 6), 16);
                    index = 3 + c2Len + index;
                } else if (c2len.equals("82")) {
                    c2Len = Integer.parseInt(ucStr.substring(index * 2 + 4, index * 2 + 8), 16);
                    index = 4 + c2Len + index;
                } else {
                    c2Len = Integer.parseInt(c2len, 16);
                    index = 2 + c2Len + index;
                }
                Logger.debug("c0ken2" + c2len);
                hasC2Tag = 1;
            }
        }

        String bachId = "";
        // The batch ID is length-prefixed; its hex is later passed through
        // ByteUtils.decodeHexString and reported as orderId.
        if (index < countLen) {
            int batchLen = uc.getByte(index++);
            Logger.debug("+++++ba:" + batchLen);
            bachId = ByteUtils.byteArray2Hex(uc.getBytes(index, batchLen));
            index += batchLen;
        }

        if (index < countLen) {
            // Whatever follows is parsed as tag data with the current encryMode, and only posID is
            // kept. Afterwards index equals countLen.
            Hashtable<String, String> resHash = ByteUtils.parseTagData(encryMode, uc.getBytes(index, countLen - index));
            index += countLen - index;
            decodeData.put("posID", resHash.get("posID"));
        }


        String newPin = "";
        String newPinTmp = ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length()));
        // Unlike parseSwipeCardTable, newPin here is everything after the last "C908" in the hex,
        // with no alignment or length limit.
        if (newPinTmp != null && newPinTmp.contains("C908")) {
            int startIndex = newPinTmp.lastIndexOf("C908") + "C908".length();
            newPin = newPinTmp.substring(startIndex);
        }

        bachId = ByteUtils.decodeHexString(bachId);

        String encTracks = encTrack2 + encTrack3;
        String partialTrack = "";

        Logger.debug("batchid=====" + bachId);
        decodeData.put("orderId", bachId);
        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("newPin", newPin);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("track1Length", track1Length);
        decodeData.put("track2Length", track2Length);
        decodeData.put("track3Length", track3Length);
        decodeData.put("encTracks", encTracks.trim());
        decodeData.put("encTrack1", encTrack1);
        decodeData.put("encTrack2", encTrack2);
        decodeData.put("encTrack3", encTrack3);
        decodeData.put("partialTrack", partialTrack);
        decodeData.put("pinBlock", pinBlock);
        decodeData.put("pinKsn", pinKsn);
        decodeData.put("trackksn", trackksn);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        decodeData.put("pinRandomNumber", pinRandomNumber);
        decodeData.put("psamNo", psamNo);
        decodeData.put("encPAN", encPAN);
        // nfcLog is published only when both tags were found; a C0 tag without a C2 tag leaves it
        // out.
        if (hasC0Tag == 1 && hasC2Tag == 1) {
            decodeData.put("nfcLog", c0TagLog);
        }
        Logger.debug("SWIPE_CARD_OK:"
                + ByteUtils.byteArray2Hex(uc.getBytes(0, uc.length())));
        posService.onDoTradeResult(result, decodeData);
    }

    /**
     * Lays out the typed trade payload as mode, length-prefixed random, amount and extra (all
     * default-charset bytes), a length-prefixed format ID from posService, one trade-type byte,
     * then an 8-byte MAC. random and extraString must not be null; an empty or null amount is sent
     * as length 0. Lengths are cast to a byte, so they wrap above 255.
     */
    private PosResponse buildTradeCommand(int type, String random, String amountString, String extraString,
                                          int timeout, String tradeType, BasePosDevice pos) {
        Logger.debug(">>>random: " + random);
        byte[] mode = new byte[]{(byte) type};
        byte[] r = random.getBytes();
        byte[] m = new byte[0];
        byte[] formatArr = new byte[0];
        if (amountString != null && !"".equals(amountString)) {
            m = amountString.getBytes();
        }
        byte[] e = extraString.getBytes();
        int len = mode.length + r.length + m.length + e.length;
        Logger.debug("r leng: " + r.length);
        int formatIDLen = 0;
        String formatIdStr = posService.getFormatId();
        if (formatIdStr != null && !"".equals(formatIdStr)) {
            formatArr = ByteUtils.hexStringToByteArray(formatIdStr.trim());
            formatIDLen = formatArr.length;
        }
        // mode, three length bytes, format id length, trade type and an 8 byte mac
        byte[] xpara = new byte[len + 8 + 3 + 1 + 1 + formatIDLen];
        int k = 0;
        System.arraycopy(mode, 0, xpara, k, mode.length);
        k += mode.length;
        xpara[k++] = (byte) r.length;
        System.arraycopy(r, 0, xpara, k, r.length);
        k += r.length;
        xpara[k++] = (byte) m.length;
        System.arraycopy(m, 0, xpara, k, m.length);
        k += m.length;
        xpara[k++] = (byte) e.length;
        System.arraycopy(e, 0, xpara, k, e.length);
        k += e.length;
        xpara[k++] = (byte) formatIDLen;
        System.arraycopy(formatArr, 0, xpara, k, formatArr.length);
        k += formatArr.length;
        // An empty or null trade type defaults to "01". Only the first byte of the hex conversion
        // is used, so "0A0B" sends 0x0A.
        String tradeTypeString = tradeType == null || "".equals(tradeType) ? "01" : tradeType;
        xpara[k++] = ByteUtils.hexStringToByteArray(tradeTypeString)[0];
        Logger.debug("x \u4e4b\u524d");
        // Before the MAC, k already equals xpara.length - 8. For example, with 8 random bytes, 3
        // amount bytes, no extra and no format ID, len is 12, the array is 25 bytes, and the MAC
        // covers bytes 0 to 16 and fills 17 to 24.
        byte[] mac = DataPacket.calculateMac(xpara, xpara.length - 8);
        Logger.debug("x \u4e4b\u540e");
        System.arraycopy(mac, 0, xpara, k, 8);

        // onRequestWaitingUser is fired after the command is sent but before blocking on the
        // reply, which is awaited for up to timeout.
        PosCommand command = new PosCommand(16, 16, timeout, xpara);
        pos.sendCommand(command);
        posService.onRequestWaitingUser();
        return pos.receiveResponse(timeout);
    }

    /**
     * Same payload as buildTradeCommand without the trade-type byte, so the array is one byte
     * shorter and the MAC still lands in its last 8 bytes.
     */
    private PosResponse buildTradeCommandNoType(int type, String random, String amountString, String extraString,
                                                int timeout, BasePosDevice pos) {
        Logger.debug(">>>random: " + random);
        byte[] mode = new byte[]{(byte) type};
        byte[] r = random.getBytes();
        byte[] m = new byte[0];
        byte[] formatArr = new byte[0];
        if (amountString != null && !"".equals(amountString)) {
            m = amountString.getBytes();
        }
        byte[] e = extraString.getBytes();
        int len = mode.length + r.length + m.length + e.length;
        Logger.debug("r leng: " + r.length);
        int formatIDLen = 0;
        String formatIdStr = posService.getFormatId();
        if (formatIdStr != null && !"".equals(formatIdStr)) {
            formatArr = ByteUtils.hexStringToByteArray(formatIdStr.trim());
            formatIDLen = formatArr.length;
        }
        // mode, three length bytes, format id length and an 8 byte mac
        byte[] xpara = new byte[len + 8 + 3 + 1 + formatIDLen];
        int k = 0;
        System.arraycopy(mode, 0, xpara, k, mode.length);
        k += mode.length;
        xpara[k++] = (byte) r.length;
        System.arraycopy(r, 0, xpara, k, r.length);
        k += r.length;
        xpara[k++] = (byte) m.length;
        System.arraycopy(m, 0, xpara, k, m.length);
        k += m.length;
        xpara[k++] = (byte) e.length;
        System.arraycopy(e, 0, xpara, k, e.length);
        k += e.length;
        xpara[k++] = (byte) formatIDLen;
        System.arraycopy(formatArr, 0, xpara, k, formatArr.length);
        k += formatArr.length;
        Logger.debug("x \u4e4b\u524d");
        byte[] mac = DataPacket.calculateMac(xpara, xpara.length - 8);
        Logger.debug("x \u4e4b\u540e");
        System.arraycopy(mac, 0, xpara, k, 8);

        PosCommand command = new PosCommand(16, 16, timeout, xpara);
        pos.sendCommand(command);
        posService.onRequestWaitingUser();
        return pos.receiveResponse(timeout);
    }

    /**
     * Builds the start-trade payload, which has no MAC. Amount and extra are sent as
     * default-charset bytes; icon, subTime, random and format ID are hex strings converted to
     * bytes. Each field follows its own length byte, and null or empty inputs become length 0. For
     * example, amount "100" is written as 0x03 followed by the characters '1', '0', '0'.
     */
    private PosResponse buildStartTradeCommand(BasePosDevice pos, String tradeAmount,
                                               int timeout, String amountIcon,
                                               String subTime, String random, String extra, int keyIndex,
                                               QPOSService.CardTradeMode cardTradeMode) {
        // 开始做交易
        byte[] amountIconArr = new byte[0];
        byte[] amountArr = new byte[0];
        byte[] subTimeArr = new byte[0];
        byte[] randomArr = new byte[0];
        byte[] extraArr = new byte[0];
        byte[] formatArr = new byte[0];
        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconArr = ByteUtils.hexStringToByteArray(amountIcon
                    .trim());
            amountIconLen = amountIconArr.length;
        }

        int amountLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            amountArr = tradeAmount.trim().getBytes();
            amountLen = amountArr.length;
        }
        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeArr = ByteUtils.hexStringToByteArray(subTime
                    .trim());
            subTimeLen = subTimeArr.length;
        }
        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomArr = ByteUtils.hexStringToByteArray(random
                    .trim());
            randomLen = randomArr.length;
        }
        int formatIDLen = 0;
        String formatIdStr = posService.getFormatId();
        if (formatIdStr != null && !"".equals(formatIdStr)) {
            formatArr = ByteUtils.hexStringToByteArray(formatIdStr.trim());
            formatIDLen = formatArr.length;
        }
        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraArr = extra.trim().getBytes();
            extraLen = extraArr.length;
        }

        byte[] xpara = new byte[amountLen + 1 + 1 + 1
                + amountIconLen + 1 + 1
                + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1 + 1 + 2 + 1 + formatIDLen];
        int k = 0;
        xpara[k++] = (byte) amountLen;

        System.arraycopy(amountArr, 0, xpara, k, amountLen);
        k += amountLen;

        // The card-trade mode becomes one byte; null or any unlisted mode sends 0x03, the same as
        // SWIPE_TAP_INSERT_CARD.
        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            xpara[k++] = 0x01;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            xpara[k++] = 0x02;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            xpara[k++] = 0x03;
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            xpara[k++] = 0x04;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
            xpara[k++] = 0x0e;
        } else {
            xpara[k++] = 0x03;
        }


        xpara[k++] = (byte) amountIconLen;

        System.arraycopy(amountIconArr, 0, xpara, k, amountIconLen);
        k += amountIconLen;

        // The posService trade mode adds one byte: 0x01 for CHECK_CARD_NO_IPNUT_PIN, 0x03 for
        // IS_DEBIT_OR_CREDIT, and 0x00 for anything else.
        if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            xpara[k++] = 0x01;
        } else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            xpara[k++] = 0x03;
        } else {
            xpara[k++] = 0x00;
        }

        xpara[k++] = (byte) subTimeLen;

        System.arraycopy(subTimeArr, 0, xpara, k, subTimeLen);
        k += subTimeLen;

        xpara[k++] = (byte) randomLen;

        System.arraycopy(randomArr, 0, xpara, k, randomLen);
        k += randomLen;

        xpara[k++] = (byte) extraLen;

        System.arraycopy(extraArr, 0, xpara, k, extraLen);

        k += extraLen;

        // keyIndex is cast to a single byte, so only its low 8 bits are sent.
        xpara[k++] = (byte) keyIndex;

        if (posService.getPosInputAmountFlag()) {
            xpara[k++] = 0x01;
        } else {
            xpara[k++] = 0x00;
        }

        // The input-amount flag is cleared once used and the display-amount flag is reset to true
        // below, so a value set on posService affects only the next command built.
        posService.setPosInputAmountFlag(false);

        if (posService.getPosDisplayAmountFlag()) {
            xpara[k++] = 0x01;
        } else {
            xpara[k++] = 0x00;
        }

        posService.setPosDisplayAmountFlag(true);

        xpara[k++] = (byte) formatIDLen;
        System.arraycopy(formatArr, 0, xpara, k, formatArr.length);

        PosCommand command = new PosCommand(22, 32, timeout,
                xpara);
        pos.sendCommand(command);
        return pos.receiveResponse(timeout);


    }

    /**
     * Extends the start-trade layout with a trade-type byte, a two-byte currency, a custom display
     * block, format ID, batch ID, decimal point, save-log flag, return-PAN flag and salt, each
     * length-prefixed, then an 8-byte MAC. It works without a QPOSService by using fixed defaults
     * for the values that would come from it. The reply is awaited for up to timeout.
     */
    private PosResponse buildCardTradeCommand(BasePosDevice pos, String tradeAmount,
                                              int timeout, String amountIcon,
                                              String subTime, String random, String extra, int keyIndex,
                                              QPOSService.CardTradeMode cardTradeMode, String tradeType,
                                              String currencyCode, String customDisplayString) {
        // 开始做交易
        byte[] amountIconArr = new byte[0];
        byte[] amountArr = new byte[0];
        byte[] subTimeArr = new byte[0];
        byte[] randomArr = new byte[0];
        byte[] extraArr = new byte[0];
        byte[] cusDispayBuf = new byte[0];
        byte[] formatArr = new byte[0];
        byte[] batchIdArr = new byte[0];
        byte[] decPointArr = new byte[0];
        byte[] isSaveLogArr = new byte[0];
        byte[] isReturnPanArr = new byte[0];
        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconArr = ByteUtils.hexStringToByteArray(amountIcon
                    .trim());
            amountIconLen = amountIconArr.length;
        }

        int amountLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            amountArr = tradeAmount.trim().getBytes();
            amountLen = amountArr.length;
        }
        // A missing subTime becomes the current local time as 14 digits, which the hex conversion
        // below packs into 7 bytes, one byte per digit pair.
        if (subTime == null || "".equals(subTime)) {
            subTime = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
        }
        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeArr = ByteUtils.hexStringToByteArray(subTime
                    .trim());
            subTimeLen = subTimeArr.length;
        }
        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomArr = ByteUtils.hexStringToByteArray(random
                    .trim());
            randomLen = randomArr.length;
        }
        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraArr = extra.trim().getBytes();
            extraLen = extraArr.length;
        }

        int cusDispayLen = 0;
        if (customDisplayString != null && !"".equals(customDisplayString)) {
            cusDispayBuf = ByteUtils.hexStringToByteArray(customDisplayString.trim());
            cusDispayLen = cusDispayBuf.length;
        }

        int formatIDLen = 0;
        String formatIdStr = "";
        if (posService != null) {
            formatIdStr = posService.getFormatId();
        }
        if (formatIdStr != null && !"".equals(formatIdStr)) {
            formatArr = ByteUtils.hexStringToByteArray(formatIdStr.trim());
            formatIDLen = formatArr.length;
        }

        int batchIdLen = 0;
        String batchId = "";
        if (posService != null) {
            batchId = posService.getBatchId();
        }
        if (batchId != null && !"".equals(batchId)) {
            batchIdArr = ByteUtils.hexStringToByteArray(batchId.trim());
            batchIdLen = batchIdArr.length;
        }

        int decPointLen = 0;
        String pointId = "";
        if (posService != null) {
            pointId = posService.getDecimalPoint();
        }
        if (pointId != null && !"".equals(pointId)) {
            decPointArr = ByteUtils.hexStringToByteArray(pointId.trim());
            decPointLen = decPointArr.length;
        }

        int isSaveLogLen = 0;
        boolean isSavelog = false;
        if (posService != null) {
            isSavelog = posService.getIsSaveLog();
        }
        String saveLogFlag;
        // The sent flag is the inverse of getIsSaveLog: false sends "01" and true sends "00".
        // Since saveLogFlag is never empty, this field is always one byte long.
        if (isSavelog == false) {
            saveLogFlag = "01";
        } else {
            saveLogFlag = "00";
        }

        if (saveLogFlag != null && !"".equals(saveLogFlag)) {
            isSaveLogArr = ByteUtils.hexStringToByteArray(saveLogFlag.trim());
            isSaveLogLen = isSaveLogArr.length;
        }

        int panLen = 0;
        String panStr = posService != null ? posService.getReturnPanFlag() : "";
        if (panStr != null && !"".equals(panStr)) {
            isReturnPanArr = ByteUtils.hexStringToByteArray(panStr
                    .trim());
            panLen = isReturnPanArr.length;
        }

        // The salt is a fixed hex string converted once to bytes and sent length-prefixed just
        // before the MAC.
        String salt = "<PAN_SALT_HEX>";
        byte[] panSalt = ByteUtils.hexStringToByteArray(salt);
        int saltLen = panSalt.length;

        // The constant terms add up to the 20 single bytes written below plus 8 for the MAC. After
        // the salt, k therefore ends exactly 8 bytes short of the end, where the MAC is copied.
        byte[] xpara = new byte[amountLen + 1 + 1 + 1
                + amountIconLen + 1 + 1
                + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1 + 1 + 1 + 2 + 1 + cusDispayLen + 8
                + 1 + formatIDLen + 1 + batchIdLen + 1 + decPointLen + 1 + isSaveLogLen + 1 + panLen + 1 + saltLen];
        int k = 0;
        xpara[k++] = (byte) amountLen;

        System.arraycopy(amountArr, 0, xpara, k, amountLen);
        k += amountLen;

        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            xpara[k++] = 0x01;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            xpara[k++] = 0x02;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD) {
            xpara[k++] = 0x03;
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            xpara[k++] = 0x04;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            xpara[k++] = 0x05;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
            xpara[k++] = 0x06;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
            xpara[k++] = 0x07;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD_QF) {
            xpara[k++] = 0x0e;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP) {
            xpara[k++] = 0x08;
        } else {
            xpara[k++] = 0x03;
        }


        xpara[k++] = (byte) amountIconLen;

        System.arraycopy(amountIconArr, 0, xpara, k, amountIconLen);
        k += amountIconLen;

        // Without a QPOSService the three mode-dependent bytes default to 0x00 for trade mode,
        // 0x00 for input-amount and 0x01 for display-amount.
        if (posService != null) {
            if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
                xpara[k++] = 0x01;
            } else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
                xpara[k++] = 0x03;
            } else {
                xpara[k++] = 0x00;
            }
        } else {
            xpara[k++] = 0x00;
        }


        xpara[k++] = (byte) subTimeLen;

        System.arraycopy(subTimeArr, 0, xpara, k, subTimeLen);
        k += subTimeLen;

        xpara[k++] = (byte) randomLen;

        System.arraycopy(randomArr, 0, xpara, k, randomLen);
        k += randomLen;

        xpara[k++] = (byte) extraLen;

        System.arraycopy(extraArr, 0, xpara, k, extraLen);

        k += extraLen;

        xpara[k++] = (byte) keyIndex;

        if (posService != null) {
            if (posService.getPosInputAmountFlag()) {
                xpara[k++] = 0x01;
            } else {
                xpara[k++] = 0x00;
            }
            posService.setPosInputAmountFlag(false);
        } else {
            xpara[k++] = 0x00;
        }

        if (posService != null) {
            if (posService.getPosDisplayAmountFlag()) {
                xpara[k++] = 0x01;
            } else {
                xpara[k++] = 0x00;
            }
            posService.setPosDisplayAmountFlag(true);
        } else {
            xpara[k++] = 0x01;
        }

        String tradeTypeString = tradeType;
        if (tradeTypeString == null || "".equals(tradeTypeString)) {
            tradeTypeString = "01";
        }
        xpara[k++] = ByteUtils.hexStringToByteArray(tradeTypeString)[0];
        // An empty currency defaults to "0156", and a 3-digit code gets a leading zero. For
        // example, "840" becomes "0840" and is sent as 0x08, 0x40. Only the first two converted
        // bytes are used, so longer codes are cut and shorter ones need at least four hex digits.
        if (currencyCode == null || "".equals(currencyCode)) {
            currencyCode = "0156";
        }
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }
        xpara[k++] = ByteUtils.hexStringToByteArray(currencyCode)[0];
        xpara[k++] = ByteUtils.hexStringToByteArray(currencyCode)[1];
        xpara[k++] = (byte) cusDispayLen;
        System.arraycopy(cusDispayBuf, 0, xpara, k, cusDispayLen);
        k += cusDispayLen;

        xpara[k++] = (byte) formatIDLen;
        System.arraycopy(formatArr, 0, xpara, k, formatArr.length);
        k += formatIDLen;

        xpara[k++] = (byte) batchIdLen;
        System.arraycopy(batchIdArr, 0, xpara, k, batchIdArr.length);
        k += batchIdLen;

        xpara[k++] = (byte) decPointLen;
        System.arraycopy(decPointArr, 0, xpara, k, decPointArr.length);
        k += decPointLen;

        xpara[k++] = (byte) isSaveLogLen;
        System.arraycopy(isSaveLogArr, 0, xpara, k, isSaveLogArr.length);
        k += isSaveLogLen;

        xpara[k++] = (byte) panLen;
        System.arraycopy(isReturnPanArr, 0, xpara, k, isReturnPanArr.length);
        k += panLen;

        xpara[k++] = (byte) saltLen;
        System.arraycopy(panSalt, 0, xpara, k, panSalt.length);
        k += saltLen;

        // The MAC covers every byte before the last 8 and fills those final 8 bytes.
        byte[] mac = DataPacket.calculateMac(xpara, xpara.length - 8);
        System.arraycopy(mac, 0, xpara, k, 8);


        PosCommand command = new PosCommand(22, 32, timeout,
                xpara);
        pos.sendCommand(command);
        // Whichever target is present is told the device is waiting for the user before the reply
        // is awaited.
        if (posService != null) {
            posService.onRequestWaitingUser();
        } else {
            posDevice.onRequestWaitingUser();
        }
        return pos.receiveResponse(timeout);


    }


    /**
     * A reduced version of buildCardTradeCommand for DspCardTradeMode, ending at the custom
     * display block plus the MAC, with no format ID, batch, decimal point, save-log, return-PAN or
     * salt fields. Its DSP mode mapping has no QF or NOTUP entries, and unlisted or null modes
     * send 0x03. posService is read and updated directly, so this builder requires a QPOSService.
     */
    private PosResponse buildDspCardTradeCommand(BasePosDevice pos, String tradeAmount,
                                                 int timeout, String amountIcon,
                                                 String subTime, String random, String extra, int keyIndex,
                                                 DspFingerPrint.DspCardTradeMode cardTradeMode, String tradeType,
                                                 String currencyCode, String customDisplayString) {
        // 开始做交易
        byte[] amountIconArr = new byte[0];
        byte[] amountArr = new byte[0];
        byte[] subTimeArr = new byte[0];
        byte[] randomArr = new byte[0];
        byte[] extraArr = new byte[0];
        byte[] cusDispayBuf = new byte[0];
        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconArr = ByteUtils.hexStringToByteArray(amountIcon
                    .trim());
            amountIconLen = amountIconArr.length;
        }

        int amountLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            amountArr = tradeAmount.trim().getBytes();
            amountLen = amountArr.length;
        }
        if (subTime == null || "".equals(subTime)) {
            subTime = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
        }
        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeArr = ByteUtils.hexStringToByteArray(subTime
                    .trim());
            subTimeLen = subTimeArr.length;
        }
        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomArr = ByteUtils.hexStringToByteArray(random
                    .trim());
            randomLen = randomArr.length;
        }
        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraArr = extra.trim().getBytes();
            extraLen = extraArr.length;
        }

        int cusDispayLen = 0;
        if (customDisplayString != null && !"".equals(customDisplayString)) {
            cusDispayBuf = ByteUtils.hexStringToByteArray(customDisplayString.trim());
            cusDispayLen = cusDispayBuf.length;
        }

        // The constant terms add up to the 14 single bytes written below plus 8 for the MAC, so k
        // reaches xpara.length - 8 just before the MAC copy.
        byte[] xpara = new byte[amountLen + 1 + 1 + 1
                + amountIconLen + 1 + 1
                + subTimeLen + 1 + randomLen + 1 + extraLen + 1 + 1 + 1 + 1 + 2 + 1 + cusDispayLen + 8];
        int k = 0;
        xpara[k++] = (byte) amountLen;

        System.arraycopy(amountArr, 0, xpara, k, amountLen);
        k += amountLen;

        if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_INSERT_CARD) {
            xpara[k++] = 0x01;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_SWIPE_CARD) {
            xpara[k++] = 0x02;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD) {
            xpara[k++] = 0x03;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.UNALLOWED_LOW_TRADE) {
            xpara[k++] = 0x04;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_INSERT_CARD) {
            xpara[k++] = 0x05;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE) {
            xpara[k++] = 0x06;
        } else if (cardTradeMode == DspFingerPrint.DspCardTradeMode.ONLY_TAP_CARD) {
            xpara[k++] = 0x07;
        } else {
            xpara[k++] = 0x03;
        }

        xpara[k++] = (byte) amountIconLen;

        System.arraycopy(amountIconArr, 0, xpara, k, amountIconLen);
        k += amountIconLen;

        if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            xpara[k++] = 0x01;
        } else if (posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            xpara[k++] = 0x03;
        } else {
            xpara[k++] = 0x00;
        }

        xpara[k++] = (byte) subTimeLen;

        System.arraycopy(subTimeArr, 0, xpara, k, subTimeLen);
        k += subTimeLen;

        xpara[k++] = (byte) randomLen;

        System.arraycopy(randomArr, 0, xpara, k, randomLen);
        k += randomLen;

        xpara[k++] = (byte) extraLen;

        System.arraycopy(extraArr, 0, xpara, k, extraLen);

        k += extraLen;

        xpara[k++] = (byte) keyIndex;

        if (posService.getPosInputAmountFlag()) {
            xpara[k++] = 0x01;
        } else {
            xpara[k++] = 0x00;
        }

        // As in the other builders, the input-amount flag is cleared and the display-amount flag
        // restored to true after use, so overrides last for one command only.
        posService.setPosInputAmountFlag(false);

        if (posService.getPosDisplayAmountFlag()) {
            xpara[k++] = 0x01;
        } else {
            xpara[k++] = 0x00;
        }

        posService.setPosDisplayAmountFlag(true);

        String tradeTypeString = tradeType;
        if (tradeTypeString == null || "".equals(tradeTypeString)) {
            tradeTypeString = "01";
        }
        xpara[k++] = ByteUtils.hexStringToByteArray(tradeTypeString)[0];
        if (currencyCode == null || "".equals(currencyCode)) {
            currencyCode = "0156";
        }
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }
        xpara[k++] = ByteUtils.hexStringToByteArray(currencyCode)[0];
        xpara[k++] = ByteUtils.hexStringToByteArray(currencyCode)[1];
        xpara[k++] = (byte) cusDispayLen;
        System.arraycopy(cusDispayBuf, 0, xpara, k, cusDispayLen);
        k += cusDispayLen;

        byte[] mac = DataPacket.calculateMac(xpara, xpara.length - 8);
        System.arraycopy(mac, 0, xpara, k, 8);


        PosCommand command = new PosCommand(22, 32, timeout,
                xpara);
        pos.sendCommand(command);
        posService.onRequestWaitingUser();
        return pos.receiveResponse(timeout);


    }


    /**
     * Sends the PIN request and keeps reading while the command code is 0x41, which can mean
     * several extra reads, unlike the single reads in handleTradeResult. Any failed check returns
     * silently with no callback. The final payload holds a length-prefixed PIN KSN and a
     * length-prefixed pin block, both reported as hex through onReturnGetPinResult.
     */
    protected void requestPin(BasePosDevice pos, String pinTransactionData, String pinLen) {
        PosResponse response = buildPinCommand(pos, pinTransactionData, pinLen);
        boolean f = posService.checkResponse(response);
        if (!f) {
            return;
        }
        while (response.getCommandCode() == 0x41) {
            response = posService.readResponse(pos);
            f = posService.checkResponse(response);
            if (!f) {
                return;
            }
        }
        int index = 0;
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        // the first byte is skipped
        response.getByte(index++);
        // The two length bytes are used signed, so lengths above 0x7F would come out negative.
        int pinKsnLen = response.getByte(index++);
        String pinKsn = ByteUtils
                .byteArray2Hex(response.getBytes(index, pinKsnLen));
        index += pinKsnLen;
        int dataLen = response.getByte(index++);
        String data = ByteUtils.byteArray2Hex(response.getBytes(index, dataLen));
        decodeData.put("pinKsn", pinKsn);
        decodeData.put("pinBlock", data);

        posService.onReturnGetPinResult(decodeData);
    }

    /**
     * Assembles the hex text as pinLen, then the hex of ByteUtils.intToByteArray applied to the
     * data length, then the hex of the data's default-charset bytes, then "00", and converts it to
     * bytes. The length counts characters, which matches the byte count only for single-byte
     * characters. The reply is awaited with a fixed 60 timeout.
     */
    private PosResponse buildPinCommand(BasePosDevice pos, String pinTransactionData, String pinLen) {
        int pinTransactionDataLen = 0;
        String dataHex = "";
        if (pinTransactionData != null && !"".equals(pinTransactionData)) {
            pinTransactionDataLen = pinTransactionData.length();
            dataHex = ByteUtils.byteArray2Hex(pinTransactionData
                    .getBytes());
        }

        byte[] lens = ByteUtils.intToByteArray(pinTransactionDataLen);
        // pinLen is spliced in as raw hex text with no length byte of its own, so it must already
        // be whole hex byte pairs.
        String rawData = pinLen + ByteUtils.byteArray2Hex(lens)
                + dataHex + "00";
        byte[] rawArray = ByteUtils.hexStringToByteArray(rawData);
        PosCommand command = new PosCommand(16, 112,
                60, rawArray);
        pos.sendCommand(command);
        return pos.receiveResponse(60);
    }
}
