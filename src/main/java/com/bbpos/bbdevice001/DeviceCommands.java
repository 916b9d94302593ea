/*
 * Builds tag-length-value payloads for a card device and sends them as ApduCommand objects over
 * one shared static CommLink, running most user-facing senders on a new thread. Most senders first
 * check that commLink exists and the device is connected; when Device.currentDevice is set they
 * hand the request to it instead of building bytes. Each sender that builds a command stores it in
 * pendingCommand and resets commandIndex to 0, so sendStatusByte can resend that command with a
 * status byte before it reports an error. Multi-step transfers keep their position in shared
 * static state: dataIndex over tagValues, retryCount over three parallel tag arrays, and a
 * caller-supplied chunk index over pendingData.
 */
package com.bbpos.bbdevice001;

import java.util.Arrays;
import java.util.Hashtable;

import com.bbpos.bbdevice001.Device.CardEntryMode;
import com.bbpos.bbdevice001.Device.ConnectionType2;
import com.bbpos.bbdevice001.Device.ErrorCode;

/**
 * Every field except state is static, so all instances and all sender threads share one link, one
 * pending command and one set of cursors; state alone is per instance.
 */
class DeviceCommands {

	protected static String deviceName = "";
	protected static String deviceAddress = "";
	protected static int activeIndex = -1;
	protected static String lastError = "";
	protected static boolean active = false;
	protected static boolean ready = false;

	private static Device device;
	/**
	 * Last command built by a sender; sendStatusByte resends copies of it, so it must be set
	 * before any status byte arrives.
	 */
	private static ApduCommand pendingCommand;
	private static ApduCommand pendingCommand2;
	/**
	 * Index into commandNames, altTagNames and errorNames, used only by sendTableCommand, which
	 * reads all three at this same position.
	 */
	private static int retryCount;
	private static String[] commandNames;
	private static String[] altTagNames;
	private static String[] errorNames;
	/**
	 * Position of the next entry of tagValues that sendNextDataEntry will send; nothing in this
	 * class resets it.
	 */
	private static int dataIndex;
	private static String[] tagValues;
	private static Hashtable<Integer, String> codeMessages;
	/**
	 * Firmware image that sendFirmwareChunk cuts into 512-byte chunks.
	 */
	private static byte[] pendingData;
	private static boolean cashbackPending = false;
	private static CommLink commLink;
	protected int state = 0;
	/**
	 * Counts resends of pendingCommand; it is reset to 0 whenever a new pendingCommand is built.
	 */
	private static int commandIndex;

	
	/**
	 * Same as the three-argument form with no tag bytes.
	 */
	protected void sendPacket(byte[] data, byte command) {
		sendPacket(data, command, null);
	}

	
	/**
	 * The command byte goes in the third ApduCommand argument, not the first. The result is not
	 * stored in pendingCommand, so sendStatusByte cannot resend it and instead resends whatever
	 * was built last.
	 */
	protected void sendPacket(byte[] data, byte command, byte[] tags) {
		ApduCommand cmd = new ApduCommand(data, (byte) 0, command, tags);
		commLink.send(cmd);
	}

	
	/**
	 * Example: after sendInitCommand sets commandIndex to 0, the first two calls resend with the
	 * status byte and raise commandIndex to 1 and then 2. A third call with status 0 or 15 reports
	 * CRC_ERROR, and any other value reports COMM_ERROR. With no pendingCommand, the first two
	 * calls do nothing and commandIndex does not move.
	 */
	protected void sendStatusByte(byte status) {
		if (commandIndex < 2) {
			// resend the pending command with the status byte appended, at most twice
			if (null != pendingCommand) {
				commandIndex++;
				// The status byte is appended to the result of copy() rather than to
				// pendingCommand itself, so each resend starts from the command as first built.
				ApduCommand c = pendingCommand.copy();
				c.append(status);
				commLink.send(c);
			}
		} else if (status == 0 || status == 15) {
			// report status checksum error
			device.reportError(ErrorCode.CRC_ERROR, "");
		} else {
			// report communication error
			device.reportError(ErrorCode.COMM_ERROR, "");
		}
	}

	
	/**
	 * Runs on the caller's thread and returns true once the command is handed to commLink. It
	 * returns false only when the device is not connected. Unlike the other senders it does not
	 * check commLink for null.
	 */
	protected boolean sendInitCommand() {
		boolean status = false;

		if (!device.isConnected()) {
			device.reportDisconnected();
			return status;
		}

		// DF39 carries the packet length that CommLink.packetLengths holds for the current link
		// mode; the mode must have an entry there.
		String tags = "" + BytesUtil2.encodeTagged(CommLink.packetLengths.get(commLink.getMode()), "DF39");

		// fill the rest of the link's packet length with DF45 padding
		byte[] arrayF = new byte[CommLink.packetLengths.get(commLink.getMode()) - 10 - tags.length() / 2];
		for (int i = 0; i < arrayF.length; i++) {
			// The padding counts upward and wraps after 255: 0, 1, 2, ..., 255, 0, 1, ...
			arrayF[i] = (byte) (i & 0xFF);
		}
		tags += BytesUtil2.encodeTagged(arrayF, "DF45");

		// For these two exact address strings verifyEnabled is turned off. The threaded senders
		// read that flag in their audio check, and nothing here turns it back on.
		if(deviceAddress.equalsIgnoreCase("9.00.13.21") || deviceAddress.equalsIgnoreCase("9.00.12.20")) {
			commLink.verifyEnabled = false;
		}
		
		// Resetting the count before storing the new command gives it its full two resends in
		// sendStatusByte.
		commandIndex = 0;
		pendingCommand = new ApduCommand(CommandCode.INIT_SESSION, (byte) 0, (byte) 0, BytesUtil2.fromHex(tags));
		commLink.send(pendingCommand);
		status = true;

		return status;
	}

	
	/**
	 * Sends one TABLE_UPDATE built from the entries at retryCount in the three parallel arrays, so
	 * each array must have at least retryCount + 1 elements. commLink is checked for null before
	 * the connection.
	 */
	protected void sendTableCommand() {
		if (commLink == null) {
			device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!device.isConnected()) {
				device.reportDisconnected();
			} else {
				String tags = "";
				String commandTag = commandNames[retryCount];
				String altTag = altTagNames[retryCount];
				String errorTag = errorNames[retryCount];

				// Each tag is the tag name, then the value's byte count (hex length / 2) as
				// produced by intToHex, then the value. Example: a value of "0102A0" gives a count
				// of 3.
				tags += "DF2E" + BytesUtil2.intToHex(commandTag.length() / 2) + commandTag;
				tags += "DF4F" + BytesUtil2.intToHex(altTag.length() / 2) + altTag;
				tags += "DF2B" + BytesUtil2.intToHex(errorTag.length() / 2) + errorTag;

				pendingCommand = new ApduCommand(CommandCode.TABLE_UPDATE, (byte) 0, (byte)(0x00), BytesUtil2.fromHex(tags));
				commandIndex = 0;
				commLink.send(pendingCommand);
			}
		}
	}

	
	/**
	 * Each call sends one entry of tagValues and advances dataIndex. With 3 entries, calls one to
	 * three send entries 0, 1 and 2, and the fourth call reports codeMessages. A null tagValues
	 * also goes straight to that report, even when commLink is null or the device is disconnected.
	 */
	protected void sendNextDataEntry() {
		if (tagValues == null || dataIndex >= tagValues.length) {
			device.reportMessages(codeMessages);
			return;
		}

		if (commLink == null) {
			device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
		} else {
			if (!device.isConnected()) {
				device.reportDisconnected();
			} else {
				String data = "";
				String dataBlock = tagValues[dataIndex];

				data += "DF2B" + BytesUtil2.intToHex(dataBlock.length() / 2) + dataBlock;

				// dataIndex is advanced before sending, so a later call moves on to the next entry
				// even if this one fails.
				dataIndex++;
				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.TABLE_UPDATE, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
				commLink.send(pendingCommand);
			}
		}
	}

	
    /**
     * index must be from 0 to the last chunk index. A larger index makes the chunk length negative
     * and the allocation throws.
     */
    protected void sendFirmwareChunk(int index) {
        if (commLink == null) {
        	device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else {
        	if (!device.isConnected()) {
        		device.reportDisconnected();
        	} else {
        		String data = "";
        		
        		// DF8223 holds the last chunk index, ceil(length / 512) - 1. Example: a 1300-byte
        		// image gives ceil(2.54) - 1 = 2, so chunks 0, 1 and 2 are valid. An empty image
        		// gives -1.
        		String lastChunkIndex = BytesUtil2.encodeValue((int) Math.ceil(pendingData.length / 512.0) - 1, Integer.class);
        		data += "DF8223" + BytesUtil2.intToHex(lastChunkIndex.length() / 2) + lastChunkIndex;
        		
        		String chunkIndex = BytesUtil2.encodeValue(index, Integer.class);
        		data += "DF8222" + BytesUtil2.intToHex(chunkIndex.length() / 2) + chunkIndex;
        		
        		// Every chunk is 512 bytes except the last. In the 1300-byte example chunk 2
        		// starts at offset 1024 and holds 1300 - 1024 = 276 bytes.
        		byte[] dataBlock = new byte[Math.min(512, pendingData.length - (index * 512))];
        		System.arraycopy(pendingData, index * 512, dataBlock, 0, dataBlock.length);
        		String dataBlockHex = BytesUtil2.encodeValue(dataBlock, byte[].class);
        		data += "DF1C" + BytesUtil2.intToHex(dataBlockHex.length() / 2) + dataBlockHex;

                commandIndex = 0;
                pendingCommand = new ApduCommand(CommandCode.FIRMWARE_CHUNK, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
                commLink.send(pendingCommand);
            }
        }
    }

	
	/**
	 * The work runs on a new thread, so the method returns before prepare or send run, and
	 * failures are reported only through device.
	 */
	protected void sendStartCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						// In audio mode, with verification off and no currentDevice, the link is
						// prepared first. If the flag is still off and no currentDevice has
						// appeared, the thread ends without sending anything or reporting an
						// error. Each threaded sender below repeats this check.
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						// A non-null currentDevice takes the request in place of the START
						// command.
						if (Device.currentDevice != null) {
							Device.currentDevice.start();
						} else {
							String data = "";

							// The value is empty, so DF28 goes out with a zero byte count and no
							// value bytes.
							data += "DF28" + BytesUtil2.intToHex("".length() / 2);

							commandIndex = 0;
							pendingCommand = new ApduCommand(CommandCode.START, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Runs on the caller's thread with no connection check. When there is no currentDevice and the
	 * calibrator is not running, it does nothing. Otherwise the link is stopped before the
	 * calibrator is cancelled.
	 */
	protected void stopSession() {
		
		if(Device.currentDevice != null) {
			Device.currentDevice.stop();
		} else if(AudioCalibrator.running) {
			commLink.stop();
			AudioCalibrator.cancel();
		}
	}

	
	/**
	 * Sends CANCEL naming CHECK_CARD as its target, or asks currentDevice to cancel its card
	 * check.
	 */
	protected void sendDisplayMessage() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							Device.currentDevice.cancelCheckCard();
						} else {
							String data = "";

							// DF59 carries the code of the command to cancel
							String tag = BytesUtil2.toHex(CommandCode.CHECK_CARD);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
							pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Sends CANCEL naming SECONDARY. With a currentDevice set, it reports CMD_NOT_SUPPORT instead
	 * and sends nothing.
	 */
	protected void sendSecondaryCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						} else {
							String data = "";

							String tag = BytesUtil2.toHex(CommandCode.SECONDARY);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	
	/**
	 * Sends CANCEL naming whichever start command applies, or asks currentDevice to cancel its
	 * start.
	 */
	protected void sendSelectionCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							Device.currentDevice.cancelStart();
						} else {
							String data = "";

							String tag;
							
							// ALTERNATE_START is the target only when pendingCommand2 exists and
							// its data equals that code byte for byte; in every other case,
							// including a null pendingCommand2, START is the target.
							if(pendingCommand2 != null && Arrays.equals(pendingCommand2.getData(), CommandCode.ALTERNATE_START)) {
								tag = BytesUtil2.toHex(CommandCode.ALTERNATE_START);
							} else {
								tag = BytesUtil2.toHex(CommandCode.START);
							}
							
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Sends CANCEL naming PROMPT, or asks currentDevice to cancel its prompt.
	 */
	protected void sendPromptCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							Device.currentDevice.cancelPrompt();
						} else {
							String data = "";

							String tag = BytesUtil2.toHex(CommandCode.PROMPT);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Sends CANCEL naming MESSAGE_PROMPT, or asks currentDevice to cancel its message prompt.
	 */
	protected void sendCancelPrompt() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							Device.currentDevice.cancelMessagePrompt();
						} else {
							String data = "";

							String tag = BytesUtil2.toHex(CommandCode.MESSAGE_PROMPT);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * With a currentDevice, the caller's table is changed in place, replacing the CardEntryMode
	 * under checkCardMode with its codec encoding before checkCard is called. Without one, the
	 * listed keys are turned into tags in a fixed order and sent as CHECK_CARD.
	 */
	protected void sendCheckCardRequest(final Hashtable<String, Object> data) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							// Any exception in this branch is reported as INPUT_INVALID. That
							// includes a null data table, or a checkCardMode value that is not a
							// CardEntryMode and so fails the cast.
							try {
								CardEntryMode checkCardMode = (CardEntryMode) data.get("checkCardMode");
								if(checkCardMode != null) {
									data.put("checkCardMode", CardEntryModeCodec.encode(checkCardMode));
								}
								Device.currentDevice.checkCard(data);
							} catch (Exception e) {
								device.reportError(ErrorCode.INPUT_INVALID, "");
							}

						} else {
							String updateData = "";

							// DF39 always comes first. With a null data table it is the only tag
							// sent.
							updateData += "" + BytesUtil2.encodeTagged(CommLink.packetLengths.get(commLink.getMode()), "DF39");

							// Keys with null values are skipped. A value that encodeTagged cannot
							// encode returns null, which stops the thread with INPUT_INVALID
							// before anything is sent, even if earlier tags were already built.
							if (data != null) {
								try {
									Object checkCardMode = data.get("checkCardMode");
									if (checkCardMode != null) {
										String tag = BytesUtil2.encodeTagged(checkCardMode, "DF0E");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object checkCardTimeout = data.get("checkCardTimeout");
									if (checkCardTimeout != null) {
										String tag = BytesUtil2.encodeTagged(checkCardTimeout, "DF60");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object orderID = data.get("orderID");
									if (orderID != null) {
										String tag = BytesUtil2.encodeTagged(orderID, "DF21");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object randomNumber = data.get("randomNumber");
									if (randomNumber != null) {
										// randomNumber goes under the short tag CA, unlike the
										// DF-prefixed tags around it.
										String tag = BytesUtil2.encodeTagged(randomNumber, "CA");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object encPinKey = data.get("encPinKey");
									if (encPinKey != null) {
										String tag = BytesUtil2.encodeTagged(encPinKey, "DF8254");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object encDataKey = data.get("encDataKey");
									if (encDataKey != null) {
										String tag = BytesUtil2.encodeTagged(encDataKey, "DF8255");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object encMacKey = data.get("encMacKey");
									if (encMacKey != null) {
										String tag = BytesUtil2.encodeTagged(encMacKey, "DF8256");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object amount = data.get("amount");
									if (amount != null) {
										// 9F02 is the EMV tag for the authorised amount.
										String tag = BytesUtil2.encodeTagged(amount, "9F02");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}

									Object userData = data.get("data");
									if (userData != null) {
										String tag = BytesUtil2.encodeTagged(userData, "DF8314");
										if (tag == null) {
											device.reportError(ErrorCode.INPUT_INVALID, "");
											return;
										} else {
											updateData += tag;
										}
									}
								} catch (Exception e) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							// The flag is cleared only when a CHECK_CARD is really about to be
							// sent, not on the currentDevice path or after a validation failure.
							cashbackPending = false;

							commandIndex = 0;
							pendingCommand = new ApduCommand(CommandCode.CHECK_CARD, (byte) 0, (byte) 0, BytesUtil2.fromHex(updateData));
							commLink.send(pendingCommand);

						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Sends CANCEL naming ACCOUNT_SELECTION. With a currentDevice set, it reports CMD_NOT_SUPPORT
	 * instead.
	 */
	protected void sendStatusCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						} else {
							String data = "";

							String tag = BytesUtil2.toHex(CommandCode.ACCOUNT_SELECTION);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Sends CANCEL naming SET_AMOUNT. With a currentDevice set, it reports CMD_NOT_SUPPORT
	 * instead.
	 */
	protected void sendAmountCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						} else {
							String data = "";

							String tag = BytesUtil2.toHex(CommandCode.SET_AMOUNT);
							data += "DF59" + BytesUtil2.intToHex(tag.length() / 2) + tag;

							commandIndex = 0;
              pendingCommand = new ApduCommand(CommandCode.CANCEL, (byte) 0, (byte) 0, BytesUtil2.fromHex(data));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Both the account type count and the selection timeout are required. Missing either one
	 * reports INPUT_INVALID and sends nothing.
	 */
	protected void sendAccountSelection(final Hashtable<String, Object> data) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						} else {
							String tags = "";
							Object accountTypeCount = data.get("numberOfAccountTypes");
                            // The count is looked up under a second key spelling when the first
                            // one has no value.
                            if (accountTypeCount == null) accountTypeCount = data.get("numberOfAccounTypes");
							if (accountTypeCount != null) {
								String tag = BytesUtil2.encodeTagged(accountTypeCount, "DF860D");
								if (tag == null) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									tags += tag;
								}
							} else {
								device.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}

							Object selectionTimeout = data.get("selectionTimeout");
							if (selectionTimeout != null) {
								String tag = BytesUtil2.encodeTagged(selectionTimeout, "DF860B");
								if (tag == null) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									tags += tag;
								}
							} else {
								device.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}

							commandIndex = 0;
							pendingCommand = new ApduCommand(CommandCode.ACCOUNT_SELECTION, (byte) 0, (byte) 0, BytesUtil2.fromHex(tags));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}

	
	/**
	 * Tags go out in the order DF32, 5F2A, DF65. Only currencyCode is required; the other two are
	 * added only when present.
	 */
	protected void sendCurrencySetup(final Hashtable<String, Object> data) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				} else {
					if (!device.isConnected()) {
						device.reportDisconnected();
					} else {
						if (commLink.getMode() == ConnectionType2.AUDIO && !commLink.verifyEnabled && Device.currentDevice == null) {
							commLink.prepare();
							if (!commLink.verifyEnabled && Device.currentDevice == null)
								return;
						}

						if (Device.currentDevice != null) {
							device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
						} else {
							String tags = "";

							Object currencyCharacters = data.get("currencyCharacters");
							if (currencyCharacters != null) {
								String tag = BytesUtil2.encodeTagged(currencyCharacters, "DF32");
								if (tag == null) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									tags += tag;
								}
							}

							Object currencyCode = data.get("currencyCode");
							if (currencyCode != null) {
								// 5F2A is the EMV transaction currency code tag; without a
								// currencyCode the thread reports INPUT_INVALID and sends nothing.
								String tag = BytesUtil2.encodeTagged(currencyCode, "5F2A");
								if (tag == null) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									tags += tag;
								}
							} else {
								device.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}

							Object setAmountTimeout = data.get("setAmountTimeout");
							if (setAmountTimeout != null) {
								String tag = BytesUtil2.encodeTagged(setAmountTimeout, "DF65");
								if (tag == null) {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								} else {
									tags += tag;
								}
							}

							commandIndex = 0;
							pendingCommand = new ApduCommand(CommandCode.SET_AMOUNT, (byte) 0, (byte) 0, BytesUtil2.fromHex(tags));
							commLink.send(pendingCommand);
						}
					}
				}
			}
		}).start();
	}
	
}
