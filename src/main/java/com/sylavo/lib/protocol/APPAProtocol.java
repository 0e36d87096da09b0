/*
 * Builds command frames for a serial meter protocol and decodes the frames it sends back. Static
 * builders either clone fixed templates or fill parameter fields in little-endian order, and
 * finish with a one-byte additive checksum. Incoming chunks are appended with
 * pushDataToReceivingBuffer. analyzeReceivingBuffer then finds the 0x55 0x55 start pair, waits for
 * a whole frame and checks its checksum. Only while mWaitingForResponse is set does it decode the
 * frame by control code into instance state: device info, main and sub readings, harmonics,
 * specified data, or the EEPROM ring buffer. A caller sets waiting, sends a command, feeds bytes
 * and re-runs analysis until the status leaves STATUS_RECEIVING, then reads results through the
 * getters and pop methods.
 */
package com.sylavo.lib.protocol;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each instance keeps one receiving buffer and one set of decoded results, so bytes from two
 * streams fed to the same instance would mix in one buffer.
 */
public class APPAProtocol {

    static private final String TAG = APPAProtocol.class.getSimpleName();

    /**
     * Capacity of the receiving buffer; a push that would go past it discards everything buffered.
     */
    private static final int RECEIVING_BUFFER_LENGTH = 512;

    /**
     * Every frame starts with two of these bytes in a row, and the analyzer resynchronizes by
     * searching for that pair.
     */
    private static final byte APPACMD_START_CODE = 0x55;
    /**
     * Frame layout used by the offsets below: start codes at 0 and 1, control code at 2, parameter
     * length at 3, parameters from 4, checksum last.
     */
    public static final int APPACMD_CONTROL_CODE_INDEX = 2;
    /**
     * Holds the parameter count N, so a frame is N + 5 bytes long; for example N = 52 gives a
     * 57-byte frame.
     */
    private static final int APPACMD_PARAMETER_LENGTH_INDEX = 3;
    /**
     * Two start bytes, control code, length byte and checksum: the smallest possible frame, and
     * the fixed overhead added to N.
     */
    private static final int APPACMD_MINI_COMMAND_LENGTH = 5;
    private static final int APPACMD_PARAMETER_INDEX = 4;
    /**
     * Size of one stored reading as popEEPROMBuffer decodes it: three value bytes, a unit/scale
     * byte and a function/overload byte.
     */
    private static final int APPACMD_READING_FORMAT_LENGTH = 5;
    private static final int APPACMD_0D0A_LENGTH = 0;

    // Control Code: 8 bits
    // Command
    public static final byte    APPACMD_CONTROL_CODE_INFORMATION = 0x00,
                                APPACMD_CONTROL_CODE_READING = 0x01,
                                APPACMD_CONTROL_CODE_GET_PROTOCOL_VERSION = (byte) 0x03,
                                APPACMD_CONTROL_CODE_READ_EEPROM = (byte) 0x1A,
                                APPACMD_CONTROL_CODE_HARMONICS = (byte) 0x1B,
                                APPACMD_CONTROL_CODE_CALIBRATION = (byte) 0x10;
                                
    // Response
    public static final byte    APPACMD_CONTROL_CODE_COMMAND_ACCEPTED = (byte) 0x7F,
                                APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED = (byte) 0x70;

    // Read Specified Data
    public static final byte APPACMD_CONTROL_CODE_READ_SPECIFIED_DATA = 0x20;

    // AP6001
    public static final byte APPACMD_CONTROL_CODE_READ_AP6001_DATA = (byte) 0xB6;

    // OTA
    public static final byte APPACMD_CONTROL_CODE_ENTER_OTA_MODE = (byte) 0xA0;
    public static final byte APPACMD_CONTROL_CODE_SEND_OTA_INFO = (byte) 0xA1;
    public static final byte APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE = (byte) 0xA2;
    public static final byte APPACMD_CONTROL_CODE_START_UPGRADE = (byte) 0xA3;

    // OTA
    public static final int APPACMD_MAX_OTA_PACKAGE_LENGTH = 64;

    // OTA Target
    public static final byte OTA_TARGET_BLE = 0;
    public static final byte OTA_TARGET_MCU = 1;
    public static final byte OTA_TARGET_EEPROM = 2;

    // Model ID
    public static final int MODELID_APPA_150 = 0x01;
    public static final int MODELID_APPA_150B = 0x02;
    public static final int MODELID_APPA_208 = 0x03;
    public static final int MODELID_APPA_208B = 0x04;
    public static final int MODELID_APPA_506 = 0x05;
    public static final int MODELID_APPA_506B = 0x06;

    public static final int MODELID_APPA_503 = 0x0015;
    public static final int MODELID_APPA_505 = 0x0016;
    public static final int MODELID_APPA_AP0011 = 0x0009;
    public static final int MODELID_APPA_AP0112 = 0x0017;

    public static final int MODELID_AP6001 = 0x2700;

    public static final int MODELID_APPA_AP0012 = 0x000A;
    public static final int MODELID_APPA_AP0013 = 0x000B;

    public static final int MODELID_APPA_AP004 = 0x0012;
    public static final int MODELID_APPA_AP006 = 0x0013;

    public static final int MODELID_APPA_AP0021 = 0x000C;
    public static final int MODELID_APPA_AP0022 = 0x000D;
    public static final int MODELID_APPA_AP0023 = 0x000E;
    public static final int MODELID_APPA_AP0024 = 0x000F;
    public static final int MODELID_APPA_AP0025 = 0x0014;
    public static final int MODELID_APPA_AP0026 = 0x001C;

    public static final int MODELID_APPA_AP0031 = 0x0010;
    public static final int MODELID_APPA_AP0032 = 0x0011;

    public static final int MODELID_KPS_DC5001A = 0x0018;
    public static final int MODELID_KPS_DC5001B = 0x0019;

    // Error Data
    public static final int MODELID_APPA_506B_WRONG_CODE = 0x0600;

    /**
     * Passed to popEEPROMBuffer_AP0112 and getFunctionIndex_AP0112 to pick the reading type and
     * function index of a stored record.
     */
    public static final int   RECORDING_TYPE_DATA_LOG = 0x00,
                                        RECORDING_TYPE_MEMORY_LOG = 0x01,
                                        RECORDING_TYPE_MEMORY_LOG_VOLTAGE = 0x02,
                                        RECORDING_TYPE_MEMORY_LOG_CAPACITANCE = 0x03,
                                        RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE = 0x04,
                                        RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE = 0x05,
                                        RECORDING_TYPE_MEMORY_LOG_PI = 0x06,
                                        RECORDING_TYPE_MEMORY_LOG_DAR = 0x07;

    // Communication Status
    public static final int     STATUS_IDEAL = -1,
                                        STATUS_RECEIVED = 0,
                                        STATUS_SENT = 1,
                                        STATUS_RECEIVING = 2,
                                        STATUS_WRONG_START_CODE = 3,
                                        STATUS_WRONG_DATA_LENGTH = 4,
                                        STATUS_WRONG_CONTROL_CODE = 5,
                                        STATUS_GET_EXTRA_DATA = 6,
                                        STATUS_ACCEPTED = 7,
                                        STATUS_NOT_ACCEPTED = 8,
                                        STATUS_WRONG_FORMAT = 9;

    // format 1
    // Start Code | Start Code | Control Code | Parameter Length | Parameter
    // 0x55         0x55
    private static final byte[] APPACMD_READ_INFORMATION = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_INFORMATION, 0x00, (byte) 0xAA};
    /**
     * The last byte of each fixed template is its checksum; here 0x55 + 0x55 + 0x01 + 0x00 = 0xAB.
     */
    private static final byte[] APPACMD_READ_READING = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_READING, 0x00, (byte)0xAB};
    /**
     * Has four parameter slots and a zero checksum placeholder; createEEPROMCMD fills both on a
     * copy.
     */
    private static final byte[] APPACMD_READ_EEPROM = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_READ_EEPROM, 4, 0x00, 0x00, 0x00, 0x00, 0};
    private static final byte[] APPACMD_READ_HARMONICS = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_HARMONICS, 0x00, (byte)0xC5};

    /**
     * Count of 16-bit values decoded from a harmonics reply; getTHD and getHarmonics treat index 0
     * as the fundamental.
     */
    public static final int MAX_HARMONICS_ORDER = 25;

    // Read Specified Data
    private static final byte[] APPACMD_READ_SPECIFIED_DATA = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_READ_SPECIFIED_DATA, 0x00, (byte) 0xCA};

    // AP6001
    private static final byte[] APPACMD_READ_AP6001_DATA = {APPACMD_START_CODE, APPACMD_START_CODE, (byte) 0xB5, 0x03, 0x4A, (byte) 0xFC, 0x01, 0x00, (byte) 0xA9};

    // OTA
    private static final byte[] APPACMD_ENTER_OTA_MODE = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_ENTER_OTA_MODE, 0x00, 0x4A};
    /**
     * Parameter length 0x0D = 13 covers one target byte plus three 4-byte fields, which makes an
     * 18-byte frame; createOTAInfoCMD fills a copy.
     */
    private static final byte[] APPACMD_SEND_OTA_INFO = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_SEND_OTA_INFO, 0x0D,
            0x00, /*ota target*/
            0, 0, 0, 0, /*ota file length*/
            0, 0, 0, 0, /*ota file crc*/
            0, 0, 0, 0, /*ota package start address*/
            0 /*checksum*/};
    /**
     * Only the three-byte header; createSendFirmwarePackageCMD adds the length, parameters and
     * checksum, since the frame size depends on the data.
     */
    private static final byte[] APPACMD_SEND_FIRMWARE_PACKAGE = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_SEND_FIRMWARE_PACKAGE};
    private static final byte[] APPACMD_START_UPGRADE = {APPACMD_START_CODE, APPACMD_START_CODE, APPACMD_CONTROL_CODE_START_UPGRADE, 0x01, 0x01, 0x4F};

    /**
     * The same two objects are overwritten by every reading reply, so a reference returned by the
     * getters shows later updates.
     */
    private final ReadingInfo mMainReading = new ReadingInfo();
    private final ReadingInfo mSubReading = new ReadingInfo();
    
    /**
     * Number of valid bytes at the front of mReceivingBuffer, which is also where the next push
     * writes.
     */
    private int mBufferPtr;
	private final byte[] mReceivingBuffer = new byte[RECEIVING_BUFFER_LENGTH];
	/**
	 * Status of the most recently processed frame, one of the STATUS_ values.
	 */
	private int mCommunicationStatus;
	/**
	 * Set by callers and by a valid AP6001 reply; a rejected command clears harmonics only when
	 * this holds the harmonics code.
	 */
	private byte mLastControlCode;
    private String mStrModelName;
    private int mModelID;
    private String mStrSerialNumber;
    private String mStrFirmwareRevision;
    private int mFunctionIndex;
    private int mRangeIndex;

    /**
     * Ring buffer filled by EEPROM replies. createEEPROMBuffer must run before such a reply is
     * parsed, because pushEEPROMBuffer dereferences this array.
     */
    private byte[] mEEPROMBuffer = null;
    /**
     * Read index of the ring; mEEPROMEnd is the write index, and equal indexes mean the ring is
     * empty.
     */
    private int mEEPROMPtr;
    private int mEEPROMEnd;

    /**
     * Stays null until the first harmonics reply, and becomes null again when a harmonics command
     * is rejected.
     */
    private int[] mHarmonics = null;

    /**
     * Holds 12 bytes from a specified-data reply or 15 bytes from an AP6001 reply; the AP6001
     * getters index into whichever was stored last.
     */
    private byte[] mSpecifiedDataBuffer = null;

    /**
     * Exact copy of the last frame decoded while a response was awaited; it is null before the
     * first one.
     */
    private byte[] mReceivedPacket;

    /**
     * Frames are decoded only while this is true, and decoding one frame clears it, so each
     * request consumes one reply.
     */
    private boolean mWaitingForResponse;

	public APPAProtocol() {

		// Sets the initial status and empty strings; the harmonics, EEPROM and specified-data
		// buffers are not allocated here.
		reset();

	}

    /**
     * Returns a copy so a caller that writes into the result cannot alter the shared template; the
     * other getters below do the same.
     */
    public static byte[] getReadInformationCMD() {
        return APPACMD_READ_INFORMATION.clone();
    }

    public static byte[] getReadReadingCMD() { return APPACMD_READ_READING.clone(); }

    public static byte[] getReadHarmonicsCMD() { return APPACMD_READ_HARMONICS.clone(); }

    public static byte[] getReadSpecifiedDataCMD() { return APPACMD_READ_SPECIFIED_DATA.clone(); }

    public static byte[] getReadAP6001DataCMD() {
        return APPACMD_READ_AP6001_DATA.clone();
    }

    /**
     * Fills the four parameters: a number byte, a 16-bit start address low byte first, and a
     * count. For example, start 0x1234 becomes 0x34 then 0x12, and bits above 16 are dropped.
     */
    static byte[] createEEPROMCMD(byte number, int start, byte count) {

        byte[] packet = APPACMD_READ_EEPROM.clone();

        packet[APPACMD_PARAMETER_INDEX] = number;
        packet[APPACMD_PARAMETER_INDEX + 1] = (byte) (start & 0xFF);
        packet[APPACMD_PARAMETER_INDEX + 2] = (byte) ((start >> 8) & 0xFF);
        packet[APPACMD_PARAMETER_INDEX + 3] = count;
        // The checksum covers the first eight bytes, header and parameters, and goes in the ninth.
        packet[packet.length - 1] = APPAProtocol.calculateChecksum(packet, packet.length - 1);

        return packet;

    }

    public static byte[] getEnterOTAModeCMD() {
        return APPACMD_ENTER_OTA_MODE.clone();
    }

    public static byte[] getStartUpgradeCMD() {
        return APPACMD_START_UPGRADE.clone();
    }

    /**
     * Writes the target byte, then size, crc and address as 4-byte little-endian fields. For
     * example, size 70000 = 0x00011170 is written as 0x70, 0x11, 0x01, 0x00.
     */
    static byte[] createOTAInfoCMD(byte targetMCU, int size, int crc, int address) {

        byte[] packet = APPACMD_SEND_OTA_INFO.clone();

        int index = APPACMD_PARAMETER_INDEX;

        packet[index] = targetMCU;
        index++;
        packet[index] = (byte) (size & 0xFF);
        index++;
        packet[index] = (byte) ((size >> 8) & 0xFF);
        index++;
        packet[index] = (byte) ((size >> 16) & 0xFF);
        index++;
        packet[index] = (byte) ((size >> 24) & 0xFF);
        index++;

        packet[index] = (byte) (crc & 0xFF);
        index++;
        packet[index] = (byte) ((crc >> 8) & 0xFF);
        index++;
        packet[index] = (byte) ((crc >> 16) & 0xFF);
        index++;
        packet[index] = (byte) ((crc >> 24) & 0xFF);
        index++;

        packet[index] = (byte) (address & 0xFF);
        index++;
        packet[index] = (byte) ((address >> 8) & 0xFF);
        index++;
        packet[index] = (byte) ((address >> 16) & 0xFF);
        index++;
        packet[index] = (byte) ((address >> 24) & 0xFF);

        // The checksum covers bytes 0 through 16, after all fields are in place.
        packet[packet.length - 1] = APPAProtocol.calculateChecksum(packet, packet.length - 1);

        return packet;

    }

    /**
     * Frame size is 3 header + 1 length + 1 target + 4 position + data + 1 checksum = 10 +
     * data.length. The 64-byte limit keeps the length byte at most 69; a full package gives a
     * 74-byte frame.
     */
    static byte[] createSendFirmwarePackageCMD(byte targetMCU, int position, byte[] data) throws
            IllegalArgumentException {

        // Oversized data is rejected before any allocation; a null array fails here on
        // data.length.
        if (data.length > APPACMD_MAX_OTA_PACKAGE_LENGTH) {
            throw new IllegalArgumentException();
        }

        int index = APPACMD_PARAMETER_INDEX;
        byte[] packet = new byte[10 + data.length];

        System.arraycopy(APPACMD_SEND_FIRMWARE_PACKAGE, 0, packet, 0, APPACMD_SEND_FIRMWARE_PACKAGE.length);
        // Length byte = total minus the 5 bytes of overhead, i.e. 5 + data.length, which counts
        // the target and position bytes as parameters.
        packet[APPACMD_PARAMETER_LENGTH_INDEX] = (byte) (packet.length - APPACMD_MINI_COMMAND_LENGTH);

        packet[index] = targetMCU;
        index++;

        packet[index] = (byte) (position & 0xFF);
        index++;
        packet[index] = (byte) ((position >> 8) & 0xFF);
        index++;
        packet[index] = (byte) ((position >> 16) & 0xFF);
        index++;
        packet[index] = (byte) ((position >> 24) & 0xFF);
        index++;

        // Data follows the position field, starting at byte 9.
        System.arraycopy(data, 0, packet, index, data.length);

        packet[packet.length - 1] = APPAProtocol.calculateChecksum(packet, packet.length - 1);

        return packet;

    }

	/**
	 * Sums the first length bytes as unsigned values and keeps the low eight bits. For example,
	 * 0x55 + 0x55 + 0x1B + 0x00 = 0xC5, which is the last byte of the harmonics template.
	 */
	public static byte calculateChecksum(byte[] packet, int length) {
		int checksum = 0;

		for (int i = 0; i < length; i++) {
			checksum += (packet[i] & 0xFF);
		}

		return (byte)(checksum & 0xFF);
	}

	/**
	 * Clears the receive count, status and device info only. Harmonics, EEPROM contents, specified
	 * data, the last packet and both readings keep their values.
	 */
	public void reset() {
		mBufferPtr = 0;
		mCommunicationStatus = STATUS_IDEAL;
		// No control code defined here equals 0xFF, so -1 means that no command has been recorded.
		mLastControlCode = -1;
        mStrModelName = "";
        mModelID = 0;
        mStrSerialNumber = "";
        mStrFirmwareRevision = "";
        mFunctionIndex = 0;
        mRangeIndex = 0;
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;
        mWaitingForResponse = false;
	}

    public byte getLastControlCode() {
        return mLastControlCode;
    }

    public void setLastControlCode(byte lastControlCode) {
        mLastControlCode = lastControlCode;
    }

    public final String getModelName() {
        return mStrModelName;
    }

    public final String getSerialNumber() {
        return mStrSerialNumber;
    }

    public final String getFirmwareRevision() {
        return mStrFirmwareRevision;
    }

    public final int getModelID() {
        return mModelID;
    }

    /**
     * Drops bit 7 and falls back to 0 when the index is past
     * ReadingInfo.APPACMD_FUNCTION_RESOURCE. For example, 0x85 becomes 5, and the result is 0 to
     * 127 before the range check.
     */
    public void setFunctionIndex(byte functionIndex) {

        functionIndex &= 0x7F;

        if (functionIndex >= ReadingInfo.APPACMD_FUNCTION_RESOURCE.length) {
            functionIndex = 0;
        }

        mFunctionIndex = functionIndex;
        mMainReading.setFunctionIndex(functionIndex);
        // Main and sub readings always share one function index.
        mSubReading.setFunctionIndex(mFunctionIndex);

    }

    public int getRange() {
        return mRangeIndex;
    }

    public ReadingInfo getMainReadingInfo() {
        return mMainReading;
    }

    public ReadingInfo getSubReadingInfo() {
        return mSubReading;
    }

    public boolean isWaitingForResponse() {
        return mWaitingForResponse;
    }

    public void setWaitingForResponse(boolean waitingForResponse) {
        mWaitingForResponse = waitingForResponse;
    }

    /**
     * Only resets the count; old bytes stay in the array but are ignored and overwritten.
     */
    public void clearReceivingBuffer() {
		mBufferPtr = 0;
	}

	/**
	 * Appends a chunk. If it would overflow, the buffered bytes and the new chunk are both
	 * discarded: 500 buffered plus 20 new exceeds 512, which leaves an empty buffer.
	 */
	public void pushDataToReceivingBuffer(byte[] data) {
		if (data.length + mBufferPtr > RECEIVING_BUFFER_LENGTH) {
            Log.e(TAG, "Receiving Buffer overflow.");
            clearReceivingBuffer();
        }
        else {
			System.arraycopy(data, 0, mReceivingBuffer, mBufferPtr, data.length);
			mBufferPtr += data.length;
		}
	}

	/**
	 * Processes as many complete frames as the buffer holds in one call and returns the status of
	 * the last one, so earlier statuses from the same call are overwritten.
	 */
	public int analyzeReceivingBuffer() {

        Log.i(TAG, "Received Buffer Length: " + mBufferPtr);

		// Exists at least Start Code(2), Control Code(1), Length(1) and Checksum(1)
		if (mBufferPtr < APPACMD_MINI_COMMAND_LENGTH) {
			// Fewer than five bytes cannot hold even an empty frame.
			mCommunicationStatus = STATUS_RECEIVING;
			return mCommunicationStatus;
		}

		// Runs while at least five bytes remain; a shorter tail waits for the next call, and the
		// status from the last frame is kept.
		while (mBufferPtr >= APPACMD_MINI_COMMAND_LENGTH) {

            // Check Start Code
            boolean found = false;

            // Looks for the first adjacent 0x55 0x55 pair, stopping one byte early so that i + 1
            // stays in range.
            for (int i = 0; i < mBufferPtr - 1; i++) {
                if (mReceivingBuffer[i] == APPACMD_START_CODE &&
                        mReceivingBuffer[i + 1] == APPACMD_START_CODE) {

                    found = true;

                    // Start Code Found, move out the bytes before Start Code;
                    if (i != 0) {
                        // Shifts the frame to index 0 so the fixed offsets below apply.
                        System.arraycopy(mReceivingBuffer, i, mReceivingBuffer, 0, mBufferPtr - i);
                        mBufferPtr -= i;
                    }

                    break;

                }
            }

            // With no pair found, a trailing 0x55 is kept, because it may be the first start byte
            // of a frame split across chunks.
            if (found == false) {

                if (mReceivingBuffer[mBufferPtr - 1] == APPACMD_START_CODE) {
                    mReceivingBuffer[0] = APPACMD_START_CODE;
                    mBufferPtr = 1;
                }
                else {
                    clearReceivingBuffer();
                }

                Log.e(TAG, "Wrong Start Code.");
                mCommunicationStatus = STATUS_WRONG_START_CODE;
                return mCommunicationStatus;

            }

            // Check length
            int commandLength = (mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] & 0xFF) + APPACMD_MINI_COMMAND_LENGTH;

            // AP6001 data packets carry one extra byte
            if (mReceivingBuffer[APPACMD_CONTROL_CODE_INDEX] == APPACMD_CONTROL_CODE_READ_AP6001_DATA) {
                // For example, an AP6001 frame with length byte 3 is read as 3 + 5 + 1 = 9 bytes.
                commandLength += 1;
            }

            // Incomplete frame: it already starts at index 0, so later pushes extend it in place.
            if (mBufferPtr < commandLength) {
                mCommunicationStatus = STATUS_RECEIVING;
                return mCommunicationStatus;
            }

            // Bytes to drop from the buffer; only the start code on a bad checksum
            int skipLength = 2;

            // Check Checksum
            byte checksum = calculateChecksum(mReceivingBuffer,
                    commandLength - 1);

            // A bad checksum drops only the two start bytes, so the next scan still finds a real
            // frame that begins inside the rejected bytes.
            if (checksum != mReceivingBuffer[commandLength - 1]) {
                Log.e(TAG, "Wrong Checksum, Calculated checksum: "
                        + Integer.toHexString(calculateChecksum(mReceivingBuffer,
                        commandLength - 1))
                        + ", Received Checksum: "
                        + Integer.toHexString(mReceivingBuffer[commandLength - 1]));

            } else {

                // Frames arriving while no response is awaited are checked and consumed but not
                // decoded.
                if (mWaitingForResponse) {

                    byte controlCode = mReceivingBuffer[APPACMD_CONTROL_CODE_INDEX];

                    switch (controlCode) {

                        // APPACMD_CONTROL_CODE_INFORMATION
                        case APPACMD_CONTROL_CODE_INFORMATION:
                            // Layout: model name in 32 bytes from offset 4, serial number in 16
                            // from 36, model ID and firmware as 16-bit little-endian values at 52
                            // and 54. Strings use the platform default charset; firmware bytes
                            // 0x2C 0x01 give 300, shown as "300".
                            mStrModelName = new String(mReceivingBuffer, 4, 32).trim();
                            mStrSerialNumber = new String(mReceivingBuffer, 36, 16).trim();

                            byte[] bytes = new byte[]{mReceivingBuffer[52], mReceivingBuffer[53], 0, 0};
                            mModelID = byteArrayToInt(bytes);
                            bytes = new byte[]{mReceivingBuffer[54], mReceivingBuffer[55], 0, 0};
                            mStrFirmwareRevision = Integer.toString(byteArrayToInt(bytes));
                            mCommunicationStatus = STATUS_RECEIVED;

                            Log.i(TAG, "Firmware Version: " + mStrFirmwareRevision);
                            break;

                        // APPACMD_CONTROL_CODE_READING
                        case APPACMD_CONTROL_CODE_READING:

                            // Byte 4 is the function and byte 5 the range, which is stored as a
                            // signed byte.
                            setFunctionIndex(mReceivingBuffer[4]);

                            mRangeIndex = mReceivingBuffer[5];

                            byte[] b = new byte[4];

                            // Main
                            if ((mReceivingBuffer[10] & 0x1F) != ReadingInfo.TYPE_INVALID_VALUE_CAL_OFFSET) {

                                // Main value is three little-endian bytes at 6 to 8. Byte 9 holds
                                // the unit in its top five bits and the scale in its low three;
                                // for example, 0x1A gives unit 3 and scale 2. Byte 10 holds the
                                // type in its low five bits, plus relative 0x20, hold 0x40 and
                                // overload 0x80.
                                b[0] = mReceivingBuffer[6];
                                b[1] = mReceivingBuffer[7];
                                b[2] = mReceivingBuffer[8];
                                // Sign-extends the 24-bit value, so 0xFF 0xFF 0xFF gives -1 and
                                // 0x40 0x42 0x0F gives 1000000.
                                b[3] = (b[2] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
                                // mModelID is whatever the last information reply set, or 0 if
                                // none has been decoded since reset.
                                mMainReading.setReading(byteArrayToInt(b), mModelID);

                                // The overload flag is applied only when getReading reports a
                                // value below 0x700000.
                                if ((mReceivingBuffer[10] & 0x80) != 0 &&
                                        mMainReading.getReading() < 0x700000) {
                                    mMainReading.setReadingOL();
                                }

                                mMainReading.setUnitIndex((mReceivingBuffer[9] >> 3) & 0x1F);
                                mMainReading.setScale(mReceivingBuffer[9] & 0x07);
                                mMainReading.setReadingType(mReceivingBuffer[10] & 0x1F);
                                mMainReading.setReadingIsHold((mReceivingBuffer[10] & 0x40) == 0x40);
                                mMainReading.setReadingIsRelative((mReceivingBuffer[10] & 0x20) == 0x20);

                            }

                            // Sub reading uses the same layout at bytes 11 to 15; when its type is
                            // the invalid marker, the previous sub values are left as they were.
                            if ((mReceivingBuffer[15] & 0x1F) != ReadingInfo.TYPE_INVALID_VALUE_CAL_OFFSET) {

                                // Sub
                                b[0] = mReceivingBuffer[11];
                                b[1] = mReceivingBuffer[12];
                                b[2] = mReceivingBuffer[13];
                                b[3] = (b[2] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
                                mSubReading.setReading(byteArrayToInt(b), mModelID);

                                if ((mReceivingBuffer[15] & 0x80) != 0 &&
                                        mSubReading.getReading() < 0x700000) {
                                    mSubReading.setReadingOL();
                                }

                                mSubReading.setUnitIndex((mReceivingBuffer[14] >> 3) & 0x1F);
                                mSubReading.setScale(mReceivingBuffer[14] & 0x07);
                                mSubReading.setReadingType(mReceivingBuffer[15] & 0x1F);
                                mSubReading.setReadingIsHold((mReceivingBuffer[15] & 0x40) == 0x40);
                                mSubReading.setReadingIsRelative((mReceivingBuffer[15] & 0x20) == 0x20);

                            }

                            mCommunicationStatus = STATUS_RECEIVED;
                            break;

                        // READ_SPECIFIED_DATA
                        case APPACMD_CONTROL_CODE_READ_SPECIFIED_DATA:

                            // Copies 12 bytes from offset 4, including the 0x01 marker, only when
                            // that marker is present. Otherwise the old buffer stays, yet the
                            // status is still STATUS_RECEIVED.
                            if (mReceivingBuffer[4] == 0x01) {
                                mSpecifiedDataBuffer = new byte[12];
                                System.arraycopy(mReceivingBuffer, 4, mSpecifiedDataBuffer, 0, 12);
                            }

                            mCommunicationStatus = STATUS_RECEIVED;
                            break;

                        // APPACMD_CONTROL_CODE_READ_EEPROM
                        case APPACMD_CONTROL_CODE_READ_EEPROM:
                            // Stores all parameter bytes in the ring. The status becomes
                            // STATUS_RECEIVED whether or not pushEEPROMBuffer had room for them.
                            pushEEPROMBuffer(mReceivingBuffer, APPACMD_PARAMETER_INDEX, mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX]);
                            mCommunicationStatus = STATUS_RECEIVED;
                            break;

                        case APPACMD_CONTROL_CODE_READ_AP6001_DATA:

                            // a + b == -1 holds only when b is the bitwise complement of a. So
                            // byte 4 must complement the control code (0xB6 needs 0x49, since -74
                            // + 73 = -1), byte 5 must complement the length byte, and bytes 6 and
                            // 7 must be 0x01 and 0xFE.
                            if (controlCode + mReceivingBuffer[4] == -1 &&
                                    mReceivingBuffer[APPACMD_PARAMETER_LENGTH_INDEX] + mReceivingBuffer[5] == -1 &&
                                        mReceivingBuffer[6] == 0x01 && mReceivingBuffer[7] == (byte)0xFE) {

                                mLastControlCode = APPACMD_CONTROL_CODE_READ_AP6001_DATA;
                                mSpecifiedDataBuffer = new byte[15];
                                // Payload from byte 8 becomes the 15-byte buffer that the AP6001
                                // getters read.
                                System.arraycopy(mReceivingBuffer, 8, mSpecifiedDataBuffer, 0, 15);
                                mCommunicationStatus = STATUS_RECEIVED;
                            } else {
                                mCommunicationStatus = STATUS_WRONG_FORMAT;
                            }

                            break;

                        // APPACMD_CONTROL_CODE_HARMONICS
                        case APPACMD_CONTROL_CODE_HARMONICS:

                            // Reuses the existing array when it already has 25 slots.
                            if (mHarmonics == null || mHarmonics.length != MAX_HARMONICS_ORDER) {
                                mHarmonics = new int[MAX_HARMONICS_ORDER];
                            }

                            int j = 0;
                            // Reads 25 unsigned 16-bit little-endian values from bytes 4 to 53,
                            // with j advancing two bytes per order.
                            for (int i = 0; i < MAX_HARMONICS_ORDER; i++, j+=2) {

                                b = new byte[]{mReceivingBuffer[j + 4], mReceivingBuffer[j + 5], 0, 0};
                                mHarmonics[i] = byteArrayToInt(b);

                            }

                            mCommunicationStatus = STATUS_RECEIVED;

                            break;

                        // Command Accepted
                        case APPACMD_CONTROL_CODE_COMMAND_ACCEPTED:
                            mCommunicationStatus = STATUS_ACCEPTED;
                            break;

                        case APPACMD_CONTROL_CODE_COMMAND_NOT_ACCEPTED:

                            // A rejected harmonics request clears old results, so getTHD returns
                            // -1 and getHarmonics returns null.
                            if (mLastControlCode == APPACMD_CONTROL_CODE_HARMONICS && mHarmonics != null) {
                                mHarmonics = null;
                            }

                            mCommunicationStatus = STATUS_NOT_ACCEPTED;
                            break;

                        // An unknown code still consumes the frame, records it and clears the
                        // waiting flag.
                        default:
                            Log.e(TAG, "Wrong Control Code.");
                            mCommunicationStatus = STATUS_WRONG_CONTROL_CODE;
                            break;
                    }

                    // Copies exactly one frame, for every control code handled in this branch.
                    mReceivedPacket = Arrays.copyOf(mReceivingBuffer, commandLength);
                    mWaitingForResponse = false;
                }
                else {
                    // The frame is still dropped below, since skipLength becomes the frame length.
                    Log.e(TAG, "Get extra data!!!!");
                    mCommunicationStatus = STATUS_GET_EXTRA_DATA;
                }

                // A valid frame is removed whole, whether it was decoded or not.
                skipLength = commandLength;
                
			}

			// Move Data Forward
			if (mBufferPtr > skipLength) {
				// Shifts the unconsumed bytes to the front; when nothing follows, the copy is
				// skipped and the count becomes zero.
				System.arraycopy(mReceivingBuffer, skipLength, mReceivingBuffer, 0,
						mBufferPtr - skipLength);
			}

			mBufferPtr -= skipLength;

		}

		return mCommunicationStatus;
	}

    /**
     * Throws NullPointerException when no frame has been decoded yet, because mReceivedPacket is
     * still null.
     */
    public byte[] getReceivedPacket() {
        return mReceivedPacket.clone();
    }

    /**
     * THD is the square root of the summed squares of indexes 1 to 24, divided by the fundamental
     * at index 0. For example, fundamental 1000 with harmonics 30 and 40 gives sqrt(2500) / 1000 =
     * 0.05. The sum is a long because one 16-bit square can reach 65535², which is past int range.
     */
    public float getTHD() {

        if (mHarmonics == null) {
            return -1.0f;
        }

        long result = 0;

        for (int i = 1; i < mHarmonics.length; i++) {
            result += (long) mHarmonics[i] * mHarmonics[i];
        }

        float ret = (float)(Math.sqrt(result) / mHarmonics[0]);

        // Values above 1 are reported as 0.99; exactly 1.0 is returned unchanged.
        if (ret > 1.0f) {
            return 0.99f;
        }

        return ret;

    }

    /**
     * Returns a new array of each order relative to the fundamental; element 0 is 1.0 whenever the
     * fundamental is non-zero.
     */
    public float[] getHarmonics() {

        if (mHarmonics == null) {
            return null;
        }

        float[] result = new float[mHarmonics.length];

        for (int i = 0; i < mHarmonics.length; i++) {
            result[i] = (float)mHarmonics[i] / mHarmonics[0];
        }

        return result;

    }

    /**
     * Allocates length + 1 slots because one slot stays empty to tell full from empty. The array
     * is reused when the size matches, and resetting both indexes discards any unread bytes.
     */
    public void createEEPROMBuffer(int length) {

	    if (mEEPROMBuffer == null || (mEEPROMBuffer != null && mEEPROMBuffer.length != length + 1)) {
            mEEPROMBuffer = new byte[length + 1];
        }
        mEEPROMPtr = 0;
        mEEPROMEnd = 0;

    }

    /**
     * Counts unread bytes across the wrap point. For example, 11 slots with read index 8 and write
     * index 3 hold 11 - 8 + 3 = 6 bytes.
     */
    private int getEEPROMBufferLength() {

        if (mEEPROMEnd < mEEPROMPtr) {
            return mEEPROMBuffer.length - mEEPROMPtr + mEEPROMEnd;
        }

        return mEEPROMEnd - mEEPROMPtr;

    }

    /**
     * Returns false, storing nothing, when the source range runs past data or the free space
     * (capacity minus one minus used) is smaller than length.
     */
    private boolean pushEEPROMBuffer(byte[] data, int start, int length) {

	    if (start + length > data.length) {
            Log.e(TAG, "length is more than the total length of Buffer:" + length);
	        return false;
        }

	    // One slot always stays empty, so that a full buffer is not read as empty.
	    if (mEEPROMBuffer.length - 1 - getEEPROMBufferLength() < length) {
            Log.e(TAG, "There is no enough room of EEPROM buffer, buffer size:" + (mEEPROMBuffer.length - 1 - getEEPROMBufferLength()) + "Data length: " + length);
	        return false;
        }

	    for (int i = start; i < start + length; i++) {

	        if (mEEPROMPtr == mEEPROMEnd + 1) {
                Log.e(TAG, "Buffer is full, mEEPROMPtr:" + mEEPROMPtr + ", mEEPROMEnd: " + mEEPROMEnd);
	            return false;
            }

            mEEPROMBuffer[mEEPROMEnd++] = data[i];

            // Wraps the write index back to slot 0 at the end of the array.
            if (mEEPROMEnd == mEEPROMBuffer.length) {
                mEEPROMEnd = 0;
            }

            // Only logs; the byte is already stored and the loop continues.
            if (getEEPROMBufferLength() > 70) {

                Log.e(TAG, "data is too long: " + getEEPROMBufferLength());
            }

        }

        Log.d(TAG, "Buffer Length: " + getEEPROMBufferLength());
        return true;

    }

    /**
     * Removes length bytes in arrival order. It returns null and consumes nothing when fewer are
     * available.
     */
    public byte[] popEEPROMBuffer(int length) {

	    if (getEEPROMBufferLength() < length) {
	        return null;
        }

        byte[] result = new byte[length];

	    for (int i = 0; i < length; i++) {

	        result[i] = mEEPROMBuffer[mEEPROMPtr++];

	        if (mEEPROMPtr == mEEPROMBuffer.length) {
	            mEEPROMPtr = 0;
            }

        }

        return result;

    }

    /**
     * Reads 1 to 4 bytes little-endian and sign-extends from the highest byte read. For example,
     * length 2 with 0xFE 0xFF gives -2. It returns null when length is out of range or the ring
     * holds too few bytes.
     */
    public Integer popEEPROMBuffer_Integer(int length) {

	    if (length > 4 || length < 1) {
            return null;
        }

	    byte[] buffer = popEEPROMBuffer(length);

	    if (buffer == null) {
	        return null;
        }

        byte[] data = new byte[4];

        data[0] = buffer[0];

        if (length < 2) {
            data[1] = (data[0] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
        } else {
            data[1] = buffer[1];
        }

        if (length < 3) {
            data[2] = (data[1] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
        } else {
            data[2] = buffer[2];
        }

        if (length < 4) {
            data[3] = (data[2] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
        } else {
            data[3] = buffer[3];
        }

        return byteArrayToInt(data);

    }

    /**
     * Reads two bytes with the first as the high byte, unsigned: 0x01 0x02 gives 258.
     */
    public Integer popEEPROMBuffer_uint16_Reverse() {

        byte[] buffer = popEEPROMBuffer(2);

        if (buffer == null) {
            return null;
        }

        return byteArrayToInt(new byte[]{buffer[1], buffer[0], 0, 0});

    }


    /**
     * Decodes one 5-byte stored reading in the same bit layout as a live reading. Type, hold and
     * relative are not set, and the function comes from the low seven bits of the byte that also
     * carries the overload bit.
     */
    public ReadingInfo popEEPROMBuffer() {

	    byte[] buffer = popEEPROMBuffer(APPACMD_READING_FORMAT_LENGTH);

	    if (buffer == null) {
	        return null;
        }

        ReadingInfo readingInfo = new ReadingInfo();
        byte[] bytes = new byte[4];

        bytes[0] = buffer[0];
        bytes[1] = buffer[1];
        bytes[2] = buffer[2];
        bytes[3] = (bytes[2] & 0x80) != 0 ? (byte) 0xFF : (byte)0;

        // Uses the one-argument setReading, unlike live readings, which also pass the model ID.
        readingInfo.setReading(byteArrayToInt(bytes));

        if ((buffer[4] & 0x80) != 0 && readingInfo.getReading() < 0x700000) {
            readingInfo.setReadingOL();
        }

        readingInfo.setUnitIndex((buffer[3] >> 3) & 0x1F);
        readingInfo.setScale(buffer[3] & 0x07);
        readingInfo.setFunctionIndex(buffer[4] & 0x7F);

        return readingInfo;

    }

    /**
     * Layout: value in bytes 0 to 2; byte 4 holds the scale in its low two bits and the DAR
     * 30-second flag at 0x40; byte 5 holds overload at 0x80 and the unit code in its low seven
     * bits.
     */
    public ReadingInfo popEEPROMBuffer_AP0112(int recordingType) {

	    byte[] buffer = popEEPROMBuffer(AutoSaveReceiver_AP0112.READING_FORMAT_LENGTH);

        if (buffer == null) {
            return null;
        }

        ReadingInfo readingInfo = new ReadingInfo();
        byte[] bytes = new byte[4];

        bytes[0] = buffer[0];
        bytes[1] = buffer[1];
        bytes[2] = buffer[2];
        bytes[3] = (bytes[2] & 0x80) != 0 ? (byte) 0xFF : (byte)0;

        readingInfo.setReading(byteArrayToInt(bytes));

        // Scale
        readingInfo.setScale(buffer[4] & 0x03);

        // Overload
        if ((buffer[5] & 0x80) != 0 && readingInfo.getReading() < 0x700000) {
            readingInfo.setReadingOL();
        }

        // Unit
        readingInfo.setUnitIndex(getUnitIndex_AP0112(buffer[5] & 0x7F));


        // Reading type
        if (recordingType == RECORDING_TYPE_MEMORY_LOG_PI) {
            // The reading type is set only for PI and DAR records; other types keep whatever a new
            // ReadingInfo starts with.
            readingInfo.setReadingType(ReadingInfo.TYPE_PI);
        }
        else if (recordingType == RECORDING_TYPE_MEMORY_LOG_DAR) {

            if ((buffer[4] & 0x40) != 0) {
                readingInfo.setReadingType(ReadingInfo.TYPE_DAR_30_SECONDS);
            }
            else {
                readingInfo.setReadingType(ReadingInfo.TYPE_DAR_15_SECONDS);
            }

        }

        // Function
        readingInfo.setFunctionIndex(getFunctionIndex_AP0112(recordingType, buffer[5] & 0x7F));

        return readingInfo;

    }

    /**
     * Reads the first four bytes as a little-endian int, so callers pad or sign-extend shorter
     * values to four bytes first.
     */
    private int byteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Current comes from offset 2, with maximum at 10 and minimum at 12, using fixed function 10,
     * unit 4 and scale 0. A valid AP6001 reply must be parsed first so that mSpecifiedDataBuffer
     * holds its 15 bytes.
     */
    public ReadingInfo getOutputCurrent_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(2);

        // Function Index
        readingInfo.setFunctionIndex(10);
        // Unit Index
        readingInfo.setUnitIndex(4);
        // Scale
        readingInfo.setScale(0);

        return readingInfo;

    }

    public ReadingInfo getMaxOutputCurrent_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(10);

        // Function Index
        readingInfo.setFunctionIndex(10);
        // Unit Index
        readingInfo.setUnitIndex(4);
        // Scale
        readingInfo.setScale(0);

        return readingInfo;

    }

    public ReadingInfo getMinOutputCurrent_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(12);

        // Function Index
        readingInfo.setFunctionIndex(10);
        // Unit Index
        readingInfo.setUnitIndex(4);
        // Scale
        readingInfo.setScale(0);

        return readingInfo;

    }

    /**
     * Voltage comes from offset 4, with maximum at 6 and minimum at 8, using fixed function 2,
     * unit 1 and scale 2.
     */
    public ReadingInfo getOutputVoltage_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(4);

        // Function Index
        readingInfo.setFunctionIndex(2);
        // Unit Index
        readingInfo.setUnitIndex(1);
        // Scale
        readingInfo.setScale(2);

        return readingInfo;

    }

    public ReadingInfo getMaxOutputVoltage_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(6);

        // Function Index
        readingInfo.setFunctionIndex(2);
        // Unit Index
        readingInfo.setUnitIndex(1);
        // Scale
        readingInfo.setScale(2);

        return readingInfo;

    }

    public ReadingInfo getMinOutputVoltage_AP6001() {

        ReadingInfo readingInfo = getReadingFromBuffer_AP6001(8);

        // Function Index
        readingInfo.setFunctionIndex(2);
        // Unit Index
        readingInfo.setUnitIndex(1);
        // Scale
        readingInfo.setScale(2);

        return readingInfo;

    }

    /**
     * Byte 13 of the stored AP6001 payload.
     */
    public byte getBatteryLevel_AP6001() {
        return mSpecifiedDataBuffer[13];
    }

    /**
     * Bit 0 of the first payload byte.
     */
    public boolean isSmartOutputMode_AP6001() {

        return (mSpecifiedDataBuffer[0] & 0x01) == 0x01;

    }

    /**
     * Reads two bytes high byte first and sign-extends them; 0xFF 0x38 gives -200. Type 0 with
     * hold and relative off is set here, and callers add the function, unit and scale.
     */
    private ReadingInfo getReadingFromBuffer_AP6001(int start) {

        ReadingInfo info = new ReadingInfo();
        byte[] bytes = new byte[4];

        bytes[0] = mSpecifiedDataBuffer[start + 1];
        bytes[1] = mSpecifiedDataBuffer[start];
        bytes[2] = (bytes[1] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;
        bytes[3] = (bytes[1] & 0x80) == 0 ? (byte) 0 : (byte) 0xFF;

        info.setReading(byteArrayToInt(bytes));

        info.setReadingType(0);
        info.setReadingIsHold(false);
        info.setReadingIsRelative(false);

        return info;

    }

    /**
     * Maps a recording type and a function code to a function index. Voltage records give 1 or 2
     * only for codes 1 or 2, three groups of types give fixed values, and any other input gives 0.
     */
    public int getFunctionIndex_AP0112(int recordingType, int binaryFunction) {

        int ret = 0;

        switch (recordingType) {

            case RECORDING_TYPE_MEMORY_LOG_VOLTAGE:

                if (binaryFunction == 1) {
                    ret = 1;
                } else if (binaryFunction == 2) {
                    ret = 2;
                }

                break;

            case RECORDING_TYPE_MEMORY_LOG_CAPACITANCE:
                ret = 8;
                break;

            case RECORDING_TYPE_MEMORY_LOG_EARTH_BOND_RESISTANCE:

                ret = 74;
                break;

            case RECORDING_TYPE_MEMORY_LOG_INSULATION_RESISTANCE:
            case RECORDING_TYPE_MEMORY_LOG_PI:
            case RECORDING_TYPE_MEMORY_LOG_DAR:

                ret = 73;
                break;

        }

        return ret;

    }

    /**
     * Codes 1 and 2 both map to 1, and codes 8 and 16 both map to 4. Codes 17, 18, anything above
     * 19 and 0 all give 0.
     */
    public int getUnitIndex_AP0112(int binaryUnits) {

        int ret = 0;

        // Maps the AP0112 unit code to a unit index
        switch (binaryUnits) {

            case 1:
                ret = 1;
                break;

            case 2:
                ret = 1;
                break;

            case 3:
                ret = 9;
                break;

            case 4:
                ret = 8;
                break;

            case 5:
                ret = 7;
                break;

            case 6:
                ret = 28;
                break;

            case 7:
                ret = 24;
                break;

            case 8:
                ret = 4;
                break;

            case 9:
                ret = 13;
                break;

            case 10:
                ret = 12;
                break;

            case 11:
                ret = 11;
                break;

            case 12:
                ret = 10;
                break;

            case 13:
                ret = 17;
                break;

            case 14:
                ret = 25;
                break;

            case 15:
                ret = 20;
                break;

            case 16:
                ret = 4;
                break;

            case 19:
                ret = 2;
                break;

            default:
                ret = 0;

        }

        return ret;

    }

}
