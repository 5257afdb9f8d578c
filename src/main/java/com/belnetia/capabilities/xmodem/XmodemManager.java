/*
 * Validates a firmware image and sends its payload to a device with an XMODEM-CRC style exchange.
 * The payload goes over the serial port for firmware type 0 or over SPI for type 2. sendFile first
 * runs fileTest, which checks the file's logo, header, version and CRC-32 and records the header
 * and payload lengths in fields. The chosen send path then reads those fields to skip the header
 * and split the payload into 128-byte packets. Each packet is retried on NACK and the transfer
 * ends with EOT. One shared send buffer and one shared read buffer are reused by every step, so a
 * transfer has to finish before another begins.
 */
package com.belnetia.capabilities.xmodem;

import android.util.Log;

import com.belnetia.capabilities.serial.SerialPortManager;
import com.belnetia.capabilities.spi.SpiPortManager;
import com.belnetia.global.DseeAppliction;
import com.belnetia.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Lazily created singleton whose fields hold the state of the file being checked and sent.
 */
public class XmodemManager {

    private final static String TAG = "XmodemManager";
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static XmodemManager mInstance = null;

    /**
     * Builds the CRC-32 lookup table once, so getCRC32 can run from the first fileTest onward.
     */
    private XmodemManager() {
        GetCRC32Table();
    }

    public static XmodemManager getInstance() {
        if (null == mInstance) {
            mInstance = new XmodemManager();
        }
        return mInstance;
    }

    /**
     * XMODEM control bytes: SOH starts a 128-byte packet, EOT ends the transfer, and ACK or NACK
     * is the receiver's verdict on a packet or on EOT.
     */
    private final static int SOH = 0x01;
    private final static int EOT = 0x04;
    private final static int ACK = 0x06;
    private final static int NACK = 0x15;
    /**
     * The receiver sends 'C' to request a transfer with CRC-16 packet checks instead of a one-byte
     * checksum.
     */
    private final static int REQ = 'C';
    /**
     * Payload bytes per packet; a packet is BYTENUM + 5 = 133 bytes once the SOH, block number,
     * complement and two CRC bytes are added.
     */
    private final static int BYTENUM = 128;
    private final static int DEF = 0xFF;
    private final static int STA = 0x0A;

    /**
     * Length of the header block, set by fileTest. The send paths skip mHeadLength + 16 bytes (8
     * logo, 4 head length, head, 4 payload length) to reach the payload.
     */
    private int mHeadLength = 0;
    /**
     * Payload byte count from the file, set by fileTest. It bounds how many bytes the send loops
     * read and is also passed to the FPGA jump command.
     */
    private int mFileLength = 0;
    private int mFirmwareType = 0;
    /**
     * Running CRC-32 register shared by fileTest and getCRC32. fileTest resets it to this start
     * value before every check.
     */
    private int mFileCrc = 0xF58E5BDC;
    private int[] mCrc32Table = new int[256];
    /**
     * Packet layout: [0] SOH, [1] block number, [2] 255 minus block number, [3..130] payload,
     * [131] CRC high byte, [132] CRC low byte.
     */
    private byte[] mSendbuffer = new byte[BYTENUM + 5];
    /**
     * Holds one payload chunk at a time. fileTest limits the header to this array's length, so the
     * header skip in the send paths fits in it.
     */
    private byte[] mReadbuffer = new byte[BYTENUM];

    /**
     * Entry point for a transfer. It returns without sending if fileTest rejects the file, and a
     * deviceType other than 0 or 2 sends nothing.
     */
    public void sendFile(int deviceType, String fileName) {
        Log.i(TAG, "Begin send file");
        boolean ret = false;
        selectSleep(500);
        selectSleep(500);
        // Must run before either send path, because it sets mHeadLength and mFileLength, which
        // those paths read.
        ret = fileTest(fileName);
        if (false == ret) {
            return;
        }
        // 0: MCU firmware over serial, 2: FPGA firmware over SPI
        if (0 == deviceType) {
            ret = sendBinFileFun(fileName);
            // Boot status is cleared after the attempt, whether the transfer succeeded or failed.
            SerialPortManager.getInstance().setBootStatus(false);
        } else if (2 == deviceType) {
            ret = sendPofFileFun(fileName);
            SpiPortManager.getInstance().setBootFlag(false);
        }
        Log.i(TAG, "file send end");
    }

    /**
     * Serial transfer. It puts the MCU into boot mode, sends the enable bytes, waits for 'C', then
     * sends the packets and EOT. It returns true only when EOT is ACKed.
     */
    private boolean sendBinFileFun(String sFileName) {
        File sendfile;
        InputStream isFile = null;
        byte[] EotBuffer = new byte[1];
        int CountNum = 0;
        boolean bFileEndFlag = false;
        boolean bCanSendFlag = true;
        int FailedCount = 0;
        boolean ret = false;
        int recRet;
        // The block number starts at 0 and is incremented before the first packet, so the first
        // packet carries block 1.
        mSendbuffer[0] = SOH;
        mSendbuffer[1] = 0;
        EotBuffer[0] = EOT;

        sendfile = new File(sFileName);
        try {
            isFile = new FileInputStream(sendfile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件无法找到:" + e.toString());
        }
        // Boot mode is entered and flagged before the enable sequence, followed by a 1.5 s pause
        // before the enable bytes are sent.
        SerialPortManager.getInstance().getIntoBoot();
        SerialPortManager.getInstance().setBootStatus(true);
        selectSleep(500);
        selectSleep(500);
        selectSleep(500);
        ret = mcuBootEnable();
        if (!ret) {
            Log.e(TAG, "can not send bootenble");
            FileUtils.closeIO(isFile);
            return false;
        }
        selectSleep(500);
        selectSleep(500);
        // Success and failure bytes are both 'C', so any return of 0 means 'C' arrived. A wait
        // length of 0 skips the echo-skip phase.
        recRet = recMcuByte((byte) REQ, (byte) REQ, 0);
        if (-1 == recRet) {
            Log.e(TAG, "can not receive C");
            FileUtils.closeIO(isFile);
            return false;
        }
        try {
            // Reads past logo, head length, head and payload length, so the next read starts at
            // the first payload byte.
            isFile.read(mReadbuffer, 0, mHeadLength + 4 + 8 + 4);
            // Keeps looping until the last chunk has been read and its packet ACKed. On NACK,
            // bCanSendFlag stays false, so the same buffered packet is sent again without reading
            // the file.
            for (; !(bFileEndFlag && bCanSendFlag); ) {
                if (bCanSendFlag) {
                    // The byte wraps from 127 to -128; the % 256 leaves it unchanged. The
                    // complement is still right after narrowing, e.g. block 1 gives 255 - 1 = 254
                    // (0xFE), and block 0x80 (-128) gives 383, which narrows to 0x7F.
                    mSendbuffer[1]++;
                    mSendbuffer[1] = (byte) (mSendbuffer[1] % 256);
                    mSendbuffer[2] = (byte) (255 - mSendbuffer[1]);
                    // Chunk size is the smaller of 128 and the bytes left. For a 300-byte payload
                    // the reads are 128, 128 and 44, making three packets.
                    int value = (mFileLength - CountNum) > BYTENUM ? BYTENUM : (mFileLength - CountNum);
                    int LenCount = isFile.read(mReadbuffer, 0, value);
                    CountNum += LenCount;
                    Log.i(TAG, "CountNum:" + String.valueOf(CountNum));
                    // A short read means the file ended before mFileLength payload bytes, so the
                    // transfer is aborted.
                    if (LenCount != value) {
                        Log.e(TAG, "File is not enough at SendFun,Send Failed");
                        isFile.close();
                        return false;
                    }
                    if (CountNum == mFileLength) {
                        bFileEndFlag = true;
                        Log.i(TAG, "read to the file end");
                    }
                    Log.i(TAG, "readbyte " + String.valueOf(LenCount));
                    // Pads a short final chunk with 0xFF up to 128 bytes; in the 300-byte example
                    // the third packet gets 84 padding bytes. The CRC below covers the padding
                    // too.
                    for (; LenCount < BYTENUM; LenCount++) {
                        mReadbuffer[LenCount] = (byte) 255;
                    }
                    System.arraycopy(mReadbuffer, 0, mSendbuffer, 3, BYTENUM);
                    // The CRC-16 is computed over the padded 128 bytes only, not the packet
                    // header. It is stored high byte first, so low 16 bits of 0x31C3 would give
                    // 0x31 then 0xC3.
                    int nCRCSum = crc16(mReadbuffer, BYTENUM);
                    mSendbuffer[131] = (byte) ((nCRCSum >>> 8) & 0xFF);
                    mSendbuffer[132] = (byte) (nCRCSum & 0xFF);

                    Log.i(TAG, "CRC:" + String.valueOf(mSendbuffer[131]) + " " + String.valueOf(mSendbuffer[132]) + " " + nCRCSum);
                }

                // Drops any stale input, so the reply check that follows sees only bytes arriving
                // after this packet.
                SerialPortManager.getInstance().getDataQueue().clearQueue();
                Log.i(TAG, "send Packet number:" + String.valueOf(mSendbuffer[1]));
                boolean sendRet = sendMcuByte(mSendbuffer, 0, BYTENUM + 5);
                if (!sendRet) {
                    Log.e(TAG, "Multi send Packet failed,File send Failed");
                    isFile.close();
                    return false;
                }
                // Skips 133 received bytes, the length of the packet just written, before looking
                // for ACK or NACK.
                recRet = recMcuByte((byte) ACK, (byte) NACK, BYTENUM + 5);
                if (recRet == 0) {
                    Log.i(TAG, "Packet receive ACK");
                    bCanSendFlag = true;
                } else if (recRet == 1) {
                    Log.i(TAG, "Packet receive NACK");
                    bCanSendFlag = false;
                } else {
                    Log.e(TAG, "Packet multi not receive ACK or NACK,File send Failed");
                    isFile.close();
                    return false;
                }
                // FailedCount is checked before it is incremented, so a packet is abandoned on its
                // seventh consecutive NACK: counts 0 to 5 allow a resend, and 6 aborts.
                if (!bCanSendFlag) {
                    if (FailedCount > 5) {
                        Log.e(TAG, "FailedCount over,File send Failed");
                        isFile.close();
                        return false;
                    }
                    FailedCount++;
                    continue;
                }
                // An ACK resets the NACK budget for the next packet.
                FailedCount = 0;
            }

            Log.i(TAG, "Begin Send Eot");
            bCanSendFlag = false;
            FailedCount = 0;
            // Sends EOT until ACKed, skipping one received byte first. The counter is checked
            // before its increment, so a seventh NACK aborts the transfer.
            while (!bCanSendFlag) {
                boolean sendRet = sendMcuByte(EotBuffer, 0, 1);
                if (!sendRet) {
                    Log.e(TAG, "Multi send end failed,File send Failed");
                    isFile.close();
                    return false;
                }
                recRet = recMcuByte((byte) ACK, (byte) NACK, 1);
                if (recRet == 0) {
                    Log.i(TAG, "EOT receive ACK");
                    bCanSendFlag = true;
                } else if (recRet == 1) {
                    Log.i(TAG, "EOT receive NACK");
                    bCanSendFlag = false;
                } else {
                    Log.e(TAG, "Eot multi not receive ACK or NACK,File send Failed");
                    isFile.close();
                    return false;
                }
                if (FailedCount > 5) {
                    Log.e(TAG, "FailedCount over,File send Failed");
                    isFile.close();
                    return false;
                }
                FailedCount++;
            }

            Log.i(TAG, "File send Success");
            isFile.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "IO发生异常" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * SPI transfer. It has the same packet building and NACK retry as the serial path, but uses
     * the FPGA boot handshake and byte exchange. No 'C' is awaited and the input is not cleared
     * before each packet.
     */
    private boolean sendPofFileFun(String sFileName) {
        File sendfile;
        InputStream isFile = null;
        boolean bFileEndFlag = false;
        byte[] EotBuffer = new byte[1];
        int CountNum = 0;
        boolean bCanSendFlag = true;
        int FailedCount = 0;
        boolean ret = false;
        int recRet;
        mSendbuffer[0] = SOH;
        mSendbuffer[1] = 0;
        EotBuffer[0] = EOT;

        sendfile = new File(sFileName);
        try {
            isFile = new FileInputStream(sendfile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件无法找到:" + e.toString());
            e.printStackTrace();
            return false;
        }
        try {
            // Boot flag is raised before the handshake; sendFile clears it after this method
            // returns.
            SpiPortManager.getInstance().setBootFlag(true);

            // Also uses mFileLength, which is passed to the jump command, so fileTest must already
            // have run.
            ret = fpgaBootEnable();
            if (!ret) {
                Log.i(TAG, "can not send bootenble");
                isFile.close();
                return false;
            }
            selectSleep(500);
            // Skips the same mHeadLength + 16 header bytes as the serial path.
            isFile.read(mReadbuffer, 0, mHeadLength + 4 + 8 + 4);
            for (; !(bFileEndFlag && bCanSendFlag); ) {
                if (bCanSendFlag) {
                    mSendbuffer[1]++;
                    mSendbuffer[1] = (byte) (mSendbuffer[1] % 256);
                    mSendbuffer[2] = (byte) (255 - mSendbuffer[1]);
                    int value = (mFileLength - CountNum) > BYTENUM ? BYTENUM : (mFileLength - CountNum);
                    int LenCount = isFile.read(mReadbuffer, 0, value);
                    CountNum += LenCount;
                    Log.i(TAG, "CountNum:%d" + String.valueOf(CountNum));
                    if (LenCount != value) {
                        Log.e(TAG, "File is not enough at SendFun,Send Failed");
                        isFile.close();
                        return false;
                    }
                    if (CountNum == mFileLength) {
                        bFileEndFlag = true;
                        Log.i(TAG, "read to the file end");
                    }
                    for (; LenCount < BYTENUM; LenCount++) {
                        mReadbuffer[LenCount] = (byte) 255;
                    }
                    System.arraycopy(mReadbuffer, 0, mSendbuffer, 3, BYTENUM);
                    int nCRCSum = crc16(mReadbuffer, BYTENUM);
                    mSendbuffer[131] = (byte) ((nCRCSum >>> 8) & 0xFF);
                    mSendbuffer[132] = (byte) (nCRCSum & 0xFF);

                    Log.i(TAG, "CRC: " + Integer.toHexString(mSendbuffer[131]) + " " + Integer.toHexString(mSendbuffer[132]) + " " + Integer.toHexString(nCRCSum));
                }

                Log.i(TAG, "send Packet number:%d" + String.valueOf(mSendbuffer[1]) + " " + String.valueOf(mSendbuffer[0]));
                // Unlike the serial path, no received bytes are skipped: recFpgaByte reads the SPI
                // reply bytes directly.
                ret = sendFpgaByte(mSendbuffer, BYTENUM + 5);
                if (!ret) {
                    Log.i(TAG, "Multi send Packet failed,File send Failed");
                    isFile.close();
                    return false;
                }
                // Returns 0 for ACK, 1 for NACK and -1 when 200 polls pass without either.
                recRet = recFpgaByte((byte) ACK, (byte) NACK);
                if (recRet == 0) {
                    Log.i(TAG, "Packet receive ACK");
                    bCanSendFlag = true;
                } else if (recRet == 1) {
                    Log.i(TAG, "Packet receive NACK");
                    bCanSendFlag = false;
                } else {
                    Log.i(TAG, "Packet multi not receive ACK or NACK,File send Failed");
                    isFile.close();
                    return false;
                }
                if (!bCanSendFlag) {
                    if (FailedCount > 5) {
                        Log.i(TAG, "FailedCount over,File send Failed");
                        isFile.close();
                        return false;
                    }
                    FailedCount++;
                    continue;
                }
                FailedCount = 0;
            }

            Log.i(TAG, "Begin Send Eot");
            bCanSendFlag = false;
            FailedCount = 0;
            // bCanSendFlag is set true after one successful send, so EOT is written once and no
            // reply is read for it.
            while (!bCanSendFlag) {
                ret = sendFpgaByte(EotBuffer, 1);
                if (!ret) {
                    Log.i(TAG, "Multi send end failed,File send Failed");
                    isFile.close();
                    return false;
                }
                bCanSendFlag = true;
            }
            Log.i(TAG, "File send Success");
            isFile.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "文件读写发生异常:" + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sleeps for the given milliseconds. An interrupt only cuts the wait short and is logged; the
     * caller carries on as if the time had passed.
     */
    private void selectSleep(long nMsTime) {
        try {
            Thread.sleep(nMsTime);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Validates the file and sets mHeadLength, mFileLength, mFirmwareType and mFileCrc, which the
     * send paths rely on. Layout: 8-byte logo "BelneTia", 4-byte big-endian head length, head
     * (byte 0 firmware type, byte 3 version), 4-byte big-endian payload length, payload, then a
     * 4-byte big-endian CRC.
     */
    private boolean fileTest(String sFileName) {
        // Resets every field first, so a rejected file leaves a firmware type of -1 and zero
        // lengths rather than values from an earlier file.
        mHeadLength = 0;
        mFileLength = 0;
        mFirmwareType = -1;
        mFileCrc = 0xF58E5BDC;
        File sendfile;
        InputStream isFile;
        byte[] logo = new byte[8];
        byte[] headLengthChar = new byte[4];
        byte[] headChar;
        byte[] fileLengthChar = new byte[4];
        byte[] crcChar = new byte[4];

        sendfile = new File(sFileName);
        try {
            isFile = new FileInputStream(sendfile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        // read logo 8 byte
        try {
            int value = isFile.read(logo, 0, 8);
            if (value != 8) {
                Log.e(TAG, "file is not enough at logo");
                isFile.close();
                return false;
            }
            // The logo must equal the bytes of "BelneTia". It is read but not fed into the CRC.
            if (!Arrays.equals(logo, "BelneTia".getBytes())) {
                Log.e(TAG, "file is not from BelneTia");
                isFile.close();
                return false;
            }

            // read head length
            value = isFile.read(headLengthChar, 0, 4);
            if (value != 4) {
                Log.e(TAG, "file is not enough at HeadLengthChar");
                isFile.close();
                return false;
            }
            // CRC-32 accumulation starts here. It covers head length, head, payload length and
            // payload, but not the logo or the trailing CRC itself.
            getCRC32(headLengthChar, 4);
            Log.i(TAG, "HeaderLength:" + String.valueOf(headLengthChar[0]) + " "
                    + String.valueOf(headLengthChar[1]) + " " + String.valueOf(headLengthChar[2]) + " "
                    + String.valueOf(headLengthChar[3]) + " ");
            // Big-endian decode: bytes 00 00 00 10 give 16. A first byte of 0x80 or more makes the
            // sum negative, which the range check below rejects.
            mHeadLength = ((headLengthChar[0] & 0xFF) << 24) + ((headLengthChar[1] & 0xFF) << 16) +
                ((headLengthChar[2] & 0xFF) << 8) + (headLengthChar[3] & 0xFF);
            Log.i(TAG, "HeadLength:" + String.valueOf(mHeadLength));
            // The lower bound of 5 keeps head indexes 3 and 4 in range. The upper bound keeps
            // mHeadLength + 16 within the 128-byte read buffer, so mHeadLength is 5 to 112; e.g.
            // 16 gives a 32-byte skip.
            if (mHeadLength < 5 || mHeadLength > sendfile.length() - 8 - 4
                    || mHeadLength + 4 + 8 + 4 > mReadbuffer.length) {
                Log.e(TAG, "head length is not right");
                isFile.close();
                return false;
            }

            // Allocated only after the length check, so its size is bounded.
            headChar = new byte[mHeadLength];

            value = isFile.read(headChar, 0, mHeadLength);
            if (value != mHeadLength) {
                Log.e(TAG, "file is not enough at Head");
                isFile.close();
                return false;
            }

            // Head byte 0 selects the firmware type, using the same codes as sendFile's
            // deviceType: 0 or 2 are accepted and anything else is rejected.
            mFirmwareType = headChar[0];
            Log.i(TAG, "FileType is " + String.valueOf(mFirmwareType));
            Log.i(TAG, "Begin compaire version");
            // Head byte 3 must equal the device's first reported version number. A device that
            // reports both version numbers as 0 is treated as having no known version, and the
            // file is rejected.
            if (mFirmwareType == 0) {
                int basicVersion1 = DseeAppliction.mDevicesState.getBasicVersion1();
                int basicVersion2 = DseeAppliction.mDevicesState.getBasicVersion2();
                // judge per file version
                if (basicVersion1 == 0 && basicVersion2 == 0) {
                    Log.e(TAG, "failed get Mcuversion from device");
                    isFile.close();
                    return false;
                } else {
                    Log.i(TAG, "Mcuversion info:" +
                        String.valueOf(headChar[3]) + " " + String.valueOf(headChar[4]) + " " +
                        String.valueOf(basicVersion1) + " " + String.valueOf(basicVersion2));
                    if (headChar[3] != basicVersion1) {
                        Log.e(TAG, "file version compare device version failed");
                        isFile.close();
                        return false;
                    }
                }
            } else if (mFirmwareType == 2) {
                // Fpga pof compare version
                int fpgaVersion1 = DseeAppliction.mDevicesState.getFpgaVersion1();
                int fpgaVersion2 = DseeAppliction.mDevicesState.getFpgaVersion2();
                // judge per file version
                if (fpgaVersion1 == 0 && fpgaVersion2 == 0) {
                    Log.e(TAG, "failed get fpgaversion from device");
                    isFile.close();
                    return false;
                } else {
                    Log.i(TAG, "Fpgaversion info:" +
                        String.valueOf(headChar[3]) + " " + String.valueOf(headChar[4]) + " " +
                        String.valueOf(fpgaVersion1) + " " + String.valueOf(fpgaVersion2));
                    if (headChar[3] != fpgaVersion1) {
                        Log.e(TAG, "file version compare device version failed");
                        isFile.close();
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "the file type is not right");
                isFile.close();
                return false;
            }

            // The head is added to the CRC only after the type and version checks have passed.
            getCRC32(headChar, mHeadLength);
            value = isFile.read(fileLengthChar, 0, 4);
            if (value != 4) {
                Log.e(TAG, "file is not enough at filelength");
                isFile.close();
                return false;
            }
            getCRC32(fileLengthChar, 4);
            // The payload length is decoded big-endian. A set top bit gives a negative value,
            // which is rejected next.
            mFileLength = ((fileLengthChar[0] & 0xFF) << 24) | ((fileLengthChar[1] & 0xFF) << 16) |
                ((fileLengthChar[2] & 0xFF) << 8) | (fileLengthChar[3] & 0xFF);
            Log.i(TAG, "FileLength:" + String.valueOf(mFileLength));
            if (mFileLength < 0) {
                Log.e(TAG, "file length is not right");
                isFile.close();
                return false;
            }
            int countNum = 0;
            value = 0;
            // Reads the payload in chunks of at most 128 bytes, adding each to the CRC. A short
            // read or end of stream breaks out, and the count check below rejects the file. A zero
            // length reads 0 bytes and exits at once.
            do {
                value = ((mFileLength - countNum) > BYTENUM ? BYTENUM : (mFileLength - countNum));
                int currentNum = isFile.read(mReadbuffer, 0, value);
                countNum += currentNum;
                getCRC32(mReadbuffer, currentNum);
                if (currentNum != value) {
                    break;
                }
            } while (countNum != mFileLength);
            if (countNum != mFileLength) {
                Log.e(TAG, "file is not enough at file content");
                isFile.close();
                return false;
            }

            // The four trailing bytes are compared, high byte first, with the register left after
            // the last payload byte; any mismatch rejects the file.
            value = isFile.read(crcChar, 0, 4);
            if (value != 4) {
                Log.e(TAG, "file is not enough at CrcTest");
                isFile.close();
                return false;
            }
            // check crc
            if (crcChar[0] != (byte) (mFileCrc >>> 24) || crcChar[1] != (byte) (mFileCrc >>> 16)
                 || crcChar[2] != (byte) (mFileCrc >>> 8) || crcChar[3] != (byte) mFileCrc) {
                Log.e(TAG, "Crc Test is failed");
                isFile.close();
                return false;
            }
            isFile.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * Fills the reflected CRC-32 table for polynomial 0xEDB88320. Each entry is its index shifted
     * right eight times, XORing the polynomial whenever a 1 bit falls off; e.g. index 128 shifts
     * to 1 after seven steps and gives 0xEDB88320 on the eighth.
     */
    public void GetCRC32Table() {
        int crcreg = 0;
        for (int i = 0; i < 256; i++) {
            crcreg = i;
            for (int j = 8; j > 0; j--) {
                if ((crcreg & 1) == 1) {
                    crcreg = (crcreg >>> 1 ) ^ 0xEDB88320;
                } else {
                    crcreg >>>= 1;
                }
            }
            mCrc32Table[i] = crcreg;
        }
    }

    /**
     * Folds bufLen bytes into mFileCrc, which carries over between calls, so the calls in fileTest
     * must happen in file order after the reset.
     */
    private void getCRC32(byte[] content, int bufLen) {
        for (int i = 0; i < bufLen; i++) {
            // The & 0xFF drops the sign extension of a negative byte from the index. The mask
            // followed by >>> 8 equals a plain unsigned shift of the register.
            mFileCrc = mCrc32Table[(mFileCrc ^ content[i]) & 0xFF] ^ ((mFileCrc & 0xFFFFFF00) >>> 8);
            // The register is inverted after every byte, not only at the end, so the stored value
            // between calls is complemented; the file's CRC must match this exact process.
            mFileCrc = mFileCrc ^ 0xFFFFFFFF;
        }
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021 and start value 0 (the XMODEM CRC); the ASCII digits
     * 1 to 9 give 0x31C3.
     */
    private int crc16(byte[] crcBuf, int Len) {
        int crc = 0x0000;
        int que = Len;
        while (que > 0) {
            int dataByte = (crcBuf[Len - que] & 0xFF);
            que--;
            crc = crc ^ (dataByte << 8);
            for (int j = 0; j < 8; j++) {
                // The shift is not masked to 16 bits, so higher bits pile up. Only bit 15 is
                // tested and those bits never feed back down, so the low 16 bits that callers keep
                // are correct.
                int temp = crc << 1;
                if ((crc & 0x8000) == 32768) {
                    crc = temp ^ 0x1021;
                } else {
                    crc = temp;
                }
            }
        }
        return crc;
    }

    /**
     * Writes the range and retries on failure every 500 ms, for 8 attempts in total: the count
     * reaches 8 only after the eighth write fails.
     */
    private boolean sendMcuByte(byte[] pBack, int iIndex, int nlength) {
        boolean bRet = SerialPortManager.getInstance().writePacket(pBack, iIndex, nlength);
        int iRetyCount = 0;
        while (!bRet) {
            iRetyCount++;
            if (iRetyCount < 8) {
                selectSleep(500);
            } else {
                Log.e(TAG, "multi send data failed");
                return false;
            }
            bRet = SerialPortManager.getInstance().writePacket(pBack, iIndex, nlength);
        }
        return true;
    }

    /**
     * Returns 0 when cSuccess arrives, 1 when cFail arrives and -1 on timeout. Bytes matching
     * neither are discarded without counting toward the timeout.
     */
    private int recMcuByte(byte cSuccess, byte cFail, int nWaitLen) {
        byte[] readbuffer = new byte[1];
        int value = 0;
        int iRetyTimes = 0;

        // skip the echoed bytes first
        if (nWaitLen > 0) {
            // In this phase the counter rises only on empty polls and is not reset when data
            // arrives, so eight 500 ms empty polls in total end the wait.
            iRetyTimes = 0;
            while (true) {
                value = SerialPortManager.getInstance().getDataQueue().getLength();
                Log.i(TAG, "after Offset getlength:" + String.valueOf(value));
                if (value != 0) {
                    // Consumes the smaller of what is queued and what is still to skip; e.g. 100
                    // queued with 133 pending drops 100, leaving 33.
                    value = (nWaitLen > value ? value : nWaitLen);
                    nWaitLen -= value;
                    SerialPortManager.getInstance().getDataQueue().frontMove(value);
                } else {
                    Log.i(TAG, "Offet receive data outtime\n");
                    iRetyTimes++;
                    selectSleep(500);
                    Log.i(TAG, "Offet delay time is over\n");
                }
                if (nWaitLen > 0) {
                    if (iRetyTimes >= 8) {
                        Log.i(TAG, "Offet multi receive data failed");
                        return -1;
                    }
                } else {
                    break;
                }
            }
        }
        // The second phase has its own budget of eight empty polls, 500 ms apart.
        iRetyTimes = 0;
        while (true) {
            value = SerialPortManager.getInstance().getDataQueue().getLength();
            Log.i(TAG, "after Dst getlength:" + String.valueOf(value));
            if (value != 0) {
                readbuffer[0] = 0;
                SerialPortManager.getInstance().getDataQueue().deQueue(readbuffer, 1);
                Log.i(TAG, "after dst DeQueue:" + String.valueOf(readbuffer[0]));
                if (readbuffer[0] == cSuccess) {
                    Log.i(TAG, "success receive " + String.valueOf(cSuccess));
                    return 0;
                }
                if (readbuffer[0] == cFail) {
                    Log.i(TAG, "success receive " + String.valueOf(cFail));
                    return 1;
                }
            } else {
                Log.i(TAG, "Dst receive data outtime");
                iRetyTimes++;
                selectSleep(500);
            }
            if (iRetyTimes >= 8) {
                Log.i(TAG, "Dst multi receive data failed");
                return -1;
            }
        }
    }

    /**
     * Sends the four bytes of the table one at a time, 200 ms apart, each with sendMcuByte's
     * retries. It stops at the first byte that cannot be written.
     */
    private boolean mcuBootEnable() {
        boolean bRet = false;
        byte[] bootEnableBytes = {(byte) 184, (byte) 254, (byte) 11, (byte) 17};
        selectSleep(200);
        bRet = sendMcuByte(bootEnableBytes, 0, 1);
        if (!bRet) {
            return false;
        }
        selectSleep(200);
        bRet = sendMcuByte(bootEnableBytes, 1, 1);
        if (!bRet) {
            return false;
        }
        selectSleep(200);
        bRet = sendMcuByte(bootEnableBytes, 2, 1);
        if (!bRet) {
            return false;
        }
        selectSleep(200);
        bRet = sendMcuByte(bootEnableBytes, 3, 1);
        if (!bRet) {
            return false;
        }
        return true;
    }

    /**
     * Same retry pattern as sendMcuByte over SPI: 8 send attempts in total, 500 ms apart.
     */
    private boolean sendFpgaByte(byte[] pBack, int nBackLength) {
        boolean bRet = false;
        int iRetyCount = 0;
        bRet = SpiPortManager.getInstance().sendMulBytes(pBack, nBackLength);
        while (!bRet) {
            iRetyCount++;
            if (iRetyCount < 8) {
                selectSleep(500);
            } else {
                Log.e(TAG, "multi send data failed");
                return false;
            }
            bRet = SpiPortManager.getInstance().sendMulBytes(pBack, nBackLength);
        }
        return true;
    }

    /**
     * Polls single SPI bytes after a 10 ms wait. Both a non-matching byte (then a 40 ms pause) and
     * a failed read (then a 5 ms pause) count toward the limit of 200 misses.
     */
    private int recFpgaByte(byte cSuccess, byte cFail) {
        boolean bRet = false;
        byte[] readbuffer = new byte[1];
        int iRetyTimes = 0;
        selectSleep(10);
        while (true) {
            bRet = SpiPortManager.getInstance().getOneByte(readbuffer);
            if (bRet) {
                if (readbuffer[0] == cSuccess) {
                    Log.i(TAG, "success receive" + String.valueOf(cSuccess));
                    return 0;
                }
                if (readbuffer[0] == cFail) {
                    Log.i(TAG, "success receive" + String.valueOf(cFail));
                    return 1;
                }
                iRetyTimes++;
                selectSleep(40);
            } else {
                Log.i(TAG, "Dst receive data failed\n");
                iRetyTimes++;
                selectSleep(5);
                Log.i(TAG, "Dst delay time is over");
            }
            Log.i(TAG, "FailCount" + String.valueOf(iRetyTimes));
            if (iRetyTimes >= 200) {
                break;
            }
        }
        Log.i(TAG, "Dst multi receive data failed");
        return -1;
    }

    /**
     * Two-stage handshake. The first loop waits for status 65, logged as A, which triggers
     * setFpgaBoot, or 67, logged as B. The second loop waits for 67 and then issues the jump with
     * the payload length.
     */
    private boolean fpgaBootEnable() {
        int iRetyTimes = 0;
        byte fpgaStatus = 0;
        boolean bRet = false;
        while (true) {
            fpgaStatus = SpiPortManager.getInstance().readFpgaStatus();
            // Up to 10 reads, 100 ms apart, may return neither value before the handshake fails.
            if (fpgaStatus == 65) {
                Log.i(TAG, "fpga is A status");
                SpiPortManager.getInstance().setFpgaBoot();
                break;
            } else if (fpgaStatus == 67) {
                Log.i(TAG, "fpga is B status");
                break;
            } else {
                Log.i(TAG, "can't get fpga status");
                iRetyTimes++;
                selectSleep(100);
                if (iRetyTimes >= 10) {
                    Log.i(TAG, "fail count >= 10");
                    return false;
                }
            }
        }
        // After a 500 ms pause, status 67 is polled up to 100 times, 100 ms apart.
        selectSleep(500);
        iRetyTimes = 0;
        while (true) {
            fpgaStatus = SpiPortManager.getInstance().readFpgaStatus();
            if (fpgaStatus == 67) {
                Log.i(TAG, "fpga is B status.....");
                // The result of the jump command becomes the handshake result.
                bRet = SpiPortManager.getInstance().setFpgaJump(mFileLength);
                if (bRet) {
                    return true;
                }
                Log.i(TAG, "goto boot fail ");
                return false;
            } else {
                Log.i(TAG, "fpga didn't at B status");
                iRetyTimes++;
                selectSleep(100);
                if (iRetyTimes >= 100) {
                    break;
                }
            }
        }
        Log.i(TAG, "fail count >= 100");
        return false;
    }

}
