/*
 * Fixed-size circular byte buffer behind one lock, used to pass serial bytes from a reader thread
 * to a consumer. enQueue copies a block in after the rear index, and deQueue copies a block out
 * after the front index. frontMove drops bytes without copying them. When a block crosses the end
 * of the array, the copy is split in two. Every public method takes mLock around its index
 * arithmetic, so front and rear stay consistent between threads.
 */
package com.belnetia.capabilities.serial;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataQueue
{
    /**
     * 201 slots hold at most 200 bytes. One slot always stays free so that a full queue (rear just
     * behind front) differs from an empty one (front equals rear).
     */
    private int mMaxSize = 201;
    private byte[] mData = new byte[mMaxSize];
    int mFront;// 指向队头数据的前一个元素
    int mRear;// 指向队尾数据
    Lock mLock;

    public DataQueue() {
        this.mFront = 0;
        this.mRear = 0;
        mLock = new ReentrantLock();
    }

    private int getNextFrontIndex() {
        return (this.mFront + 1) % this.mMaxSize;
    }

    private int getNextRearIndex() {
        return (this.mRear + 1) % this.mMaxSize;
    }

    private boolean isEmpty() {
        return this.mFront == this.mRear;
    }

    private boolean isFull() {
        // Full means advancing rear would land on front, the one slot kept free.
        return this.getNextRearIndex() == this.mFront;
    }

    public boolean enQueue(byte[] data, int len) {
        mLock.lock();
        boolean ret = false;
        // This is free space plus the reserved slot, and len must be strictly smaller. With
        // front=0 and rear=0, msize is 201, so a 200-byte block fits and a 201-byte block is
        // refused.
        int msize = this.mMaxSize - ((this.mRear - this.mFront + this.mMaxSize) % this.mMaxSize);
        if (len < msize) {
            if (this.mRear + 1 + len <= this.mMaxSize) {
                System.arraycopy(data, 0, this.mData, this.getNextRearIndex(), len);
            } else {
                // Wrap case, e.g. rear=190 and len=30: 10 bytes go to slots 191..200, the other 20
                // go to slots 0..19, and rear becomes 220 % 201 = 19.
                System.arraycopy(data, 0, this.mData, this.getNextRearIndex(), (this.mMaxSize - this.mRear - 1));
                if ((len - (this.mMaxSize - this.mRear - 1)) > 0)
                    System.arraycopy(data, (this.mMaxSize - this.mRear - 1), this.mData, 0,
                            (len - (this.mMaxSize - this.mRear - 1)));
            }
            this.mRear = (this.mRear + len) % this.mMaxSize;
            ret = true;
        }
        mLock.unlock();
        return ret;
    }

    public boolean deQueue(byte[] data, int len) {
        mLock.lock();
        boolean ret = false;
        // Bytes currently stored. A request for more than this fails with no data copied and front
        // unchanged.
        int msize = (this.mRear - this.mFront + this.mMaxSize) % this.mMaxSize;
        if (msize >= len) {
            // 未发生环形返回
            if (this.mFront + 1 + len <= this.mMaxSize) {
                System.arraycopy(this.mData, this.getNextFrontIndex(), data, 0, len);
            } else {
                // Wrap case, e.g. front=195 and len=10: 5 bytes come from slots 196..200, 5 more
                // from slots 0..4, and front becomes 205 % 201 = 4.
                System.arraycopy(this.mData, this.getNextFrontIndex(), data, 0, (this.mMaxSize - this.mFront - 1));
                if ((len - (this.mMaxSize - this.mFront - 1)) > 0)
                    System.arraycopy(this.mData, 0, data, (this.mMaxSize - this.mFront - 1),
                            (len - (this.mMaxSize - this.mFront - 1)));
            }

            this.mFront = (this.mFront + len) % this.mMaxSize;
            ret = true;
        }
        mLock.unlock();
        return ret;
    }

    /**
     * Drops num bytes from the head without copying them out. It returns false and changes nothing
     * when fewer than num bytes are stored.
     */
    public boolean frontMove(int num) {
        mLock.lock();
        boolean ret;
        int len = (this.mRear - this.mFront + this.mMaxSize) % this.mMaxSize;
        if (num > len) {
            ret = false;
        } else {
            this.mFront = (this.mFront + num) % this.mMaxSize;
            ret = true;
        }
        mLock.unlock();
        return ret;
    }

    public int getLength() {
        mLock.lock();
        int len = (this.mRear - this.mFront + this.mMaxSize) % this.mMaxSize;
        mLock.unlock();
        return len;
    }

    public void clearQueue() {
        mLock.lock();
        mFront = 0;
        mRear = 0;
        mLock.unlock();
    }
}
