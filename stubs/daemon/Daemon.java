/*
 * Stand-in for Bulldog's root daemon, lib-bulldog-daemon-exe.so: the maker's native program, which
 * is not in this project and can't be had. shared/DAEMON.md says what it must do. It reads
 * 16-byte messages (idv.aqua.bulldog.Message) on stdin, answers on stdout, and does the real work
 * on the target's memory below 4 GB through /proc/PID/maps and /proc/PID/mem, as root. Changing
 * the target's clock (SET_SPEED) is not rebuilt: the ratio is only kept.
 */
package daemon;

import static idv.aqua.bulldog.Message.*;

import idv.aqua.bulldog.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Daemon {
    /** Addresses are 32-bit in this protocol. */
    private static final long LIMIT = 1L << 32;
    private static final long MASK = LIMIT - 1;
    private static final String RESULT_FILE = "bulldog-results";

    private final OutputStream mOut = new FileOutputStream(FileDescriptor.out);
    private volatile int mPid;
    private int mSearchRange = 2;
    private int mSdkInt;
    private int mSpeedM = 1;
    private int mSpeedN = 1;
    private String mTempPath = "";
    /** The open result list: its entry count (-1 when closed), and its file or bytes. */
    private int mCount = -1;
    private File mListFile;
    private byte[] mListBytes;
    /** address -> { data, size }, rewritten about ten times a second. */
    private final Map<Long, int[]> mLocks = new HashMap<>();

    public static void main(String[] args) throws IOException {
        new Daemon().serve(new DataInputStream(System.in));
    }

    private void serve(DataInputStream in) throws IOException {
        Thread locker = new Thread(this::keepLocks);
        locker.setDaemon(true);
        locker.start();
        byte[] buffer = new byte[16];
        try {
            while (true) {
                in.readFully(buffer);
                Message message = new Message(buffer);
                if (message.command == CMD_CS_STOP_SERVICE) {
                    break;
                }
                try {
                    handle(message);
                } catch (TargetDead e) {
                    reply(CMD_SC_TARGET_DEAD, 0, 0, 0);
                } catch (OutOfMemoryError e) {
                    reply(CMD_SC_REPORT_ERROR, ERROR_OUT_OF_MEM, 0, 0);
                } catch (IOException e) {
                    String text = String.valueOf(e.getMessage());
                    reply(CMD_SC_REPORT_ERROR,
                            text.contains("No space left") ? ERROR_DISK_FULL : ERROR_IO, 0, 0);
                } catch (RuntimeException e) {
                    reply(CMD_SC_REPORT_ERROR, ERROR_BUG, 0, 0);
                }
            }
        } catch (EOFException e) {
            // the app is gone
        }
        synchronized (mLocks) {
            mLocks.clear();
        }
        closeList();
        System.exit(0);
    }

    private void handle(Message m) throws IOException {
        switch (m.command) {
        case CMD_CS_SET_SDK_INT:
            mSdkInt = m.param1;
            break;
        case CMD_CS_SET_TEMP_PATH:
            setTempPath(m);
            break;
        case CMD_CS_SET_SEARCH_RANGE:
            mSearchRange = m.param1;
            break;
        case CMD_CS_SELECT_PROCESS:
            mPid = m.param1;
            break;
        case CMD_CS_KEEP_ALIVE:
            try {
                Files.writeString(Path.of("/proc/" + m.param1 + "/oom_score_adj"), "-1000");
            } catch (IOException e) {
                // no such process
            }
            break;
        case CMD_CS_SEARCH_NUMBER:
            searchNumber(m.param1);
            break;
        case CMD_CS_FUZZY_START:
            fuzzyStart();
            break;
        case CMD_CS_FUZZY_EQUAL:
        case CMD_CS_FUZZY_NOT_EQUAL:
        case CMD_CS_FUZZY_LARGER:
        case CMD_CS_FUZZY_SMALLER:
            fuzzyStep(m.command);
            break;
        case CMD_CS_GET_RESULT_LIST:
            sendResultList(m.param1);
            break;
        case CMD_CS_CLEAR_SEARCH:
            closeList();
            break;
        case CMD_CS_ALTER:
            try (Memory memory = new Memory(mPid, "rw")) {
                memory.write(m.param1 & MASK, m.param2, m.param3);
            }
            break;
        case CMD_CS_LOCK:
            synchronized (mLocks) {
                try (Memory memory = new Memory(mPid, "rw")) {
                    memory.write(m.param1 & MASK, m.param2, m.param3);
                }
                mLocks.put(m.param1 & MASK, new int[] { m.param2, m.param3 });
            }
            break;
        case CMD_CS_UNLOCK:
            synchronized (mLocks) {
                mLocks.remove(m.param1 & MASK);
            }
            break;
        case CMD_CS_CLEAR_LOCK_LIST:
            synchronized (mLocks) {
                mLocks.clear();
            }
            break;
        case CMD_CS_GET_MEMORY_CONTENT:
            long value = -1;
            try (Memory memory = new Memory(mPid, "r")) {
                value = memory.read(m.param1 & MASK);
            } catch (TargetDead e) {
                // answered as unreadable
            }
            reply(CMD_SC_MEMORY_ITEM, m.param1, value < 0 ? 0 : (int) value, 0);
            break;
        case CMD_CS_SET_SPEED:
            mSpeedM = m.param1;
            mSpeedN = m.param2;
            break;
        case CMD_CS_RESET_SEARCH:
            closeList();
            synchronized (mLocks) {
                mLocks.clear();
                mPid = 0;
            }
            mSpeedM = 1;
            mSpeedN = 1;
            break;
        }
    }

    private void setTempPath(Message m) {
        byte[] bytes = new byte[12];
        int[] params = { m.param1, m.param2, m.param3 };
        int length = 0;
        while (length < 12 && (bytes[length] = (byte) (params[length / 4] >> (length % 4 * 8))) != 0) {
            ++length;
        }
        String path = new String(bytes, 0, length);
        File dir = new File(path);
        boolean valid = path.isEmpty() || dir.isDirectory() && dir.canWrite();
        if (valid) {
            mTempPath = path;
        }
        reply(CMD_SC_SET_PATH_ACK, valid ? BOOL_TRUE : BOOL_FALSE, 0, 0);
    }

    /** Matching sizes of value as flags 1, 2, 4 (AddressArrayAdapter's), 0 for none. */
    private static int matches(long value, int number) {
        int flags = 0;
        if (value < 0) {
            return flags;
        }
        if ((int) value == number) {
            flags |= 4;
        }
        if (number >= 0 && number <= 0xffff && (value & 0xffff) == number) {
            flags |= 2;
        }
        if (number >= 0 && number <= 0xff && (value & 0xff) == number) {
            flags |= 1;
        }
        return flags;
    }

    private void searchNumber(int number) throws IOException {
        try (Memory memory = new Memory(mPid, "r"); ListWriter list = new ListWriter()) {
            Entry keep = (address, old, flags) -> {
                long value = memory.read(address);
                int found = matches(value, number);
                if (found != 0) {
                    list.add(address, value, found);
                }
            };
            if (mCount < 0) {
                eachAddress(memory, keep);
            } else {
                eachEntry(mCount, keep);
            }
            list.commit();
        }
    }

    private void fuzzyStart() throws IOException {
        try (Memory memory = new Memory(mPid, "r"); ListWriter list = new ListWriter()) {
            eachAddress(memory, list::add);
            list.commit();
        }
    }

    private void fuzzyStep(int command) throws IOException {
        try (Memory memory = new Memory(mPid, "r"); ListWriter list = new ListWriter()) {
            eachEntry(mCount, (address, old, flags) -> {
                long value = memory.read(address);
                int order = Long.compare(value, old);
                boolean keep = command == CMD_CS_FUZZY_EQUAL ? order == 0
                        : command == CMD_CS_FUZZY_NOT_EQUAL ? order != 0
                        : command == CMD_CS_FUZZY_LARGER ? order > 0 : order < 0;
                if (value >= 0 && keep) {
                    list.add(address, value, flags);
                }
            });
            list.commit();
        }
    }

    private void sendResultList(int count) throws IOException {
        if (count > 0 && mCount > 0) {
            try (Memory memory = new Memory(mPid, "r")) {
                eachEntry(count, (address, old, flags) -> {
                    long value = Math.max(memory.read(address), 0);
                    if ((flags & 4) == 0) {
                        value &= (flags & 2) != 0 ? 0xffff : 0xff;
                    }
                    reply(CMD_SC_RESULT_ITEM, (int) address, (int) value, flags);
                });
            }
        }
        reply(CMD_SC_RESULT_END, 0, 0, 0);
    }

    private interface Entry {
        void accept(long address, long value, int flags) throws IOException;
    }

    /** Every readable 4-byte-aligned address of the search range, with its value and flags 4. */
    private void eachAddress(Memory memory, Entry entry) throws IOException {
        for (long[] region : regions()) {
            for (long address = region[0]; address + 4 <= region[1]; address += 4) {
                long value = memory.read(address);
                if (value >= 0) {
                    entry.accept(address, value, 4);
                }
            }
        }
    }

    /** The first count entries of the open result list. */
    private void eachEntry(int count, Entry entry) throws IOException {
        count = Math.min(count, mCount);
        if (count <= 0) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(mListFile != null
                ? new FileInputStream(mListFile) : new ByteArrayInputStream(mListBytes), 1 << 16))) {
            for (int i = 0; i < count; ++i) {
                entry.accept(in.readInt() & MASK, in.readInt() & MASK, in.readByte());
            }
        }
    }

    /** The mappings of /proc/PID/maps that the search range takes, clipped to 4 GB. */
    private List<long[]> regions() throws IOException {
        List<long[]> regions = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("/proc/" + mPid + "/maps"))) {
            String[] fields = line.trim().split("\\s+", 6);
            String[] bounds = fields[0].split("-");
            long start = Long.parseUnsignedLong(bounds[0], 16);
            long end = Math.min(Long.parseUnsignedLong(bounds[1], 16), LIMIT);
            boolean writable = fields[1].charAt(1) == 'w';
            String path = fields.length > 5 ? fields[5] : "";
            boolean heap = path.equals("[heap]");
            boolean stack = path.equals("[stack]");
            boolean take;
            switch (mSearchRange) {
            case 0:
                take = heap;
                break;
            case 1:
                take = heap || stack;
                break;
            case 2:
                take = heap || stack || path.isEmpty() && writable;
                break;
            case 3:
                take = writable;
                break;
            default:
                take = true;
            }
            if (take && fields[1].charAt(0) == 'r' && start < end) {
                regions.add(new long[] { start, end });
            }
        }
        return regions;
    }

    private void closeList() {
        if (mListFile != null) {
            mListFile.delete();
        }
        mListFile = null;
        mListBytes = null;
        mCount = -1;
    }

    private void keepLocks() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (mLocks) {
                if (mLocks.isEmpty()) {
                    continue;
                }
                try (Memory memory = new Memory(mPid, "rw")) {
                    for (Map.Entry<Long, int[]> lock : mLocks.entrySet()) {
                        memory.write(lock.getKey(), lock.getValue()[0], lock.getValue()[1]);
                    }
                } catch (TargetDead e) {
                    mLocks.clear();
                    reply(CMD_SC_TARGET_DEAD, 0, 0, 0);
                } catch (IOException e) {
                    // an address that can't be written stays locked
                }
            }
        }
    }

    private void reply(int command, int param1, int param2, int param3) {
        byte[] buffer = new byte[16];
        new Message(command, param1, param2, param3).pack(buffer);
        synchronized (mOut) {
            try {
                mOut.write(buffer);
            } catch (IOException e) {
                System.exit(0);
            }
        }
    }

    /** The target's memory can't be opened: the process is gone, or there is none. */
    private static class TargetDead extends RuntimeException {
    }

    /** The target's memory through /proc/PID/mem, read a block at a time. */
    private static class Memory implements Closeable {
        private final RandomAccessFile mFile;
        private final byte[] mBlock = new byte[1 << 16];
        private long mBase;
        private int mLength;

        Memory(int pid, String mode) {
            try {
                mFile = new RandomAccessFile("/proc/" + pid + "/mem", mode);
            } catch (IOException e) {
                throw new TargetDead();
            }
        }

        /** The unsigned int at address, or -1 where it can't be read. */
        long read(long address) {
            if (address < mBase || address + 4 > mBase + mLength) {
                mBase = address;
                mLength = 0;
                try {
                    mFile.seek(address);
                    int n;
                    while (mLength < mBlock.length
                            && (n = mFile.read(mBlock, mLength, mBlock.length - mLength)) > 0) {
                        mLength += n;
                    }
                } catch (IOException e) {
                    // the block ends where the memory can't be read
                }
                if (mLength < 4) {
                    return -1;
                }
            }
            int i = (int) (address - mBase);
            return (mBlock[i] & 0xffL) | (mBlock[i + 1] & 0xffL) << 8
                    | (mBlock[i + 2] & 0xffL) << 16 | (mBlock[i + 3] & 0xffL) << 24;
        }

        /** Writes the low size bytes of data at address, little-endian. */
        void write(long address, int data, int size) throws IOException {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; ++i) {
                bytes[i] = (byte) (data >> (8 * i));
            }
            mFile.seek(address);
            mFile.write(bytes);
            mLength = 0;
        }

        @Override
        public void close() throws IOException {
            mFile.close();
        }
    }

    /** Builds a new result list, in the temp path's directory or in memory; commit opens it. */
    private class ListWriter implements Closeable {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final File mFile;
        private final DataOutputStream mData;
        private int mEntries;

        ListWriter() throws IOException {
            mFile = mTempPath.isEmpty() ? null : new File(mTempPath, RESULT_FILE + ".new");
            mData = new DataOutputStream(new BufferedOutputStream(
                    mFile == null ? mBytes : new FileOutputStream(mFile), 1 << 16));
        }

        void add(long address, long value, int flags) throws IOException {
            mData.writeInt((int) address);
            mData.writeInt((int) value);
            mData.writeByte(flags);
            ++mEntries;
        }

        void commit() throws IOException {
            mData.close();
            closeList();
            if (mFile != null) {
                mListFile = new File(mTempPath, RESULT_FILE);
                Files.move(mFile.toPath(), mListFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                mListBytes = mBytes.toByteArray();
            }
            mCount = mEntries;
            reply(CMD_SC_SEARCH_DONE, mEntries, 0, 0);
        }

        @Override
        public void close() throws IOException {
            mData.close();
            if (mFile != null) {
                mFile.delete();
            }
        }
    }
}
