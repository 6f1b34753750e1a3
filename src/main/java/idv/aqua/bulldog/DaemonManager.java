/*
 * Starts a native daemon through su and exchanges fixed 16-byte Message records with it over the
 * process's stdin and stdout. The command methods pack a request and pass it to sendMessage. One
 * reader thread assembles replies; it posts most to the Handler of the constructing thread, where
 * processMessage calls the DaemonListener, and hands memory items to getMemoryContent() through an
 * Exchanger. start() must come before any command: until it succeeds, and after stop(),
 * sendMessage drops every request. A stream failure on either side ends in onDaemonExit on the
 * handler thread.
 */
package idv.aqua.bulldog;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

class DaemonManager {
	public interface DaemonListener {
		void onSearchDone(int resultsNumber);
        void onResultItem(int address, int value, int flags);
        void onResultEnd();
        void onTargetDead();
        void onSetPathAck(boolean success);
        void onReportError(int errorCode);
        void onDaemonExit();
	}

	private static final String TAG = "DaemonManager";
	private final String SERVICE_NAME = "lib-bulldog-daemon-exe.so";
	private final int MESSAGE_SIZE = 16;
	
	private Process mProcess;
	private InputStream mInput;
	private OutputStream mOutput;
	/**
	 * Starts true, so commands issued before start() are dropped; stop() sets it back after
	 * sending its command.
	 */
	private boolean mIsStop = true;
	/**
	 * Created in the constructor, so it binds to that thread's Looper, and all listener callbacks
	 * run there.
	 */
	private Handler mHandler;
	private DaemonListener mListener;
	/**
	 * Hands CMD_SC_MEMORY_ITEM replies from the reader thread straight to a caller blocked in
	 * getMemoryContent().
	 */
	private Exchanger<Message> mMemItemExchanger = new Exchanger<Message>();
	
	// Dispatches a reply from the daemon to the listener.
	private void processMessage(Message message) {
		// Reply codes not listed are ignored. CMD_SC_MEMORY_ITEM never gets here, because the
		// reader thread diverts it.
		switch (message.command) {
		case Message.CMD_SC_SEARCH_DONE:
			mListener.onSearchDone(message.param1);
			break;
		case Message.CMD_SC_RESULT_ITEM:
			mListener.onResultItem(message.param1, message.param2, message.param3);
			break;
		case Message.CMD_SC_RESULT_END:
			mListener.onResultEnd();
			break;
		case Message.CMD_SC_TARGET_DEAD:
			mListener.onTargetDead();
			break;
		case Message.CMD_SC_SET_PATH_ACK:
			// Any param1 other than BOOL_FALSE counts as success.
			mListener.onSetPathAck(message.param1 != Message.BOOL_FALSE);
			break;
		case Message.CMD_SC_REPORT_ERROR:
			mListener.onReportError(message.param1);
			break;
		}
	}
	
	private Thread mReaderThread = new Thread(new Runnable() {
		
		private void handleMemoryItem(Message m) {
			// An interrupt retries the handoff. A 500 ms timeout with no caller waiting in
			// getMemoryContent(), or any other error, drops the item.
			while (true) {
				try {
					mMemItemExchanger.exchange(m, 500, TimeUnit.MILLISECONDS);
					break;
				} catch (InterruptedException e) {
					continue;
				} catch (Throwable e) {
					e.printStackTrace();
					break;
				}
			}
		}
		
		private void postMessage(Message m) {
			// Memory content replies are handed to getMemoryContent() directly.
			if (m.command == Message.CMD_SC_MEMORY_ITEM) {
				handleMemoryItem(m);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						processMessage(m);
					}
				});
			}
		}
		
		@Override
		public void run() {
			try {
				byte[] buffer = new byte[MESSAGE_SIZE];
				int length = 0;
				// A message may come in several reads: it is passed on once all 16 bytes are in.
				// Only end of stream (-1) ends the loop.
				for (int read; (read = mInput.read(buffer, length, MESSAGE_SIZE - length)) >= 0; ) {
					length += read;
					if (length == MESSAGE_SIZE) {
						length = 0;
						postMessage(new Message(buffer));
					}
				}
				// End of stream is turned into an exception, so that it shares the onDaemonExit
				// path with read errors.
				throw new Exception();
			} catch (Throwable t) {
				Log.e("ReaderThread", "傲娇了?!     ^O^");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onDaemonExit();
					}
				});
			}
		}
	});
	
	public DaemonManager(DaemonListener listener) {
		mListener = listener;
		mHandler = new Handler();
	}
	
	public void getResultList(int count) {
		sendMessage(new Message(Message.CMD_CS_GET_RESULT_LIST, count));
	}
	
	/**
	 * Blocks the caller until a CMD_SC_MEMORY_ITEM reply for this address arrives. Replies for
	 * other addresses are skipped and the wait repeats. Returns 0 when no reply comes within one
	 * 500 ms wait.
	 */
	public int getMemoryContent(int address) {
		int memData = 0;
		Message message = new Message(Message.CMD_CS_GET_MEMORY_CONTENT, address, 1);
		sendMessage(message);
		while (true) {
			try {
				// The reader thread ignores the value it receives in the exchange, so only the
				// reply returned here matters.
				Message m = mMemItemExchanger.exchange(message, 500, TimeUnit.MILLISECONDS);
				if (m.param1 != address) {
					message = m;
					continue;
				}
				memData = m.param2;
				break;
			} catch (InterruptedException e) {
				continue;
			} catch (Throwable e) {
				e.printStackTrace();
				break;
			}
		}
		return memData;
	}
	
	public void setPid(int pid) {
		sendMessage(new Message(Message.CMD_CS_SELECT_PROCESS, pid));
	}
	
	public void setSearchRange(int strategy) {
		sendMessage(new Message(Message.CMD_CS_SET_SEARCH_RANGE, strategy));
	}
	
	public void setPath(String path) {
		// Only the first 12 bytes of the path's default-charset encoding reach the daemon. They
		// are packed four per param, with the lowest byte first, and a shorter path is
		// zero-padded. For example, "/sdcard" gives param1 from '/','s','d','c', with '/' in the
		// low byte, and param2 from 'a','r','d',0.
		byte[] src = path.getBytes();
		byte[] bytes = new byte[16];
		int len = 16;
		if (src.length < len)
			len = src.length;
		System.arraycopy(src, 0, bytes, 0, len);
		Message message = new Message(Message.CMD_CS_SET_TEMP_PATH, 0, 0, 0);
		message.param1 = ((bytes[0] & 0xff) << 0)  |
				         ((bytes[1] & 0xff) << 8)  |
				         ((bytes[2] & 0xff) << 16) |
				         ((bytes[3] & 0xff) << 24);
		message.param2 = ((bytes[4] & 0xff) << 0)  |
		                 ((bytes[5] & 0xff) << 8)  |
				         ((bytes[6] & 0xff) << 16) |
				         ((bytes[7] & 0xff) << 24);
		message.param3 = ((bytes[8] & 0xff) << 0)  |
	                     ((bytes[9] & 0xff) << 8)  |
			             ((bytes[10] & 0xff) << 16) |
			             ((bytes[11] & 0xff) << 24);
		sendMessage(message);
	}
	
	public void setSpeed(int M, int N) {
		sendMessage(new Message(Message.CMD_CS_SET_SPEED, M, N));
	}
	
	public void searchNumber(int number) {
		sendMessage(new Message(Message.CMD_CS_SEARCH_NUMBER, number));
	}
	
	public void fuzzyStart() {
		sendMessage(new Message(Message.CMD_CS_FUZZY_START));
	}
	
	public void fuzzyEqual() {
		sendMessage(new Message(Message.CMD_CS_FUZZY_EQUAL));
	}
	
	public void fuzzyNotEqual() {
		sendMessage(new Message(Message.CMD_CS_FUZZY_NOT_EQUAL));
	}
	
	public void fuzzyLarger() {
		sendMessage(new Message(Message.CMD_CS_FUZZY_LARGER));
	}
	
	public void fuzzySmaller() {
		sendMessage(new Message(Message.CMD_CS_FUZZY_SMALLER));
	}
	
	public void alter(int address, int data, int size) {
		sendMessage(new Message(Message.CMD_CS_ALTER, address, data, size));
	}
	
	public void lock(int address, int data, int size) {
		sendMessage(new Message(Message.CMD_CS_LOCK, address, data, size));
	}
	
	public void unlock(int address) {
		sendMessage(new Message(Message.CMD_CS_UNLOCK, address));
	}
	
	public void clear() {
		sendMessage(new Message(Message.CMD_CS_CLEAR_SEARCH));
	}
	
	public void clearLockList() {
		sendMessage(new Message(Message.CMD_CS_CLEAR_LOCK_LIST));
	}
	
	public void reset() {
		sendMessage(new Message(Message.CMD_CS_RESET_SEARCH));
	}
	
	public void keepAlive() {
		// Sends CMD_CS_KEEP_ALIVE with this process's pid four times, at 0, 1000, 2000 and 3000 ms.
		for (int i = 0; i < 4; ++i) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int pid = android.os.Process.myPid();
					sendMessage(new Message(Message.CMD_CS_KEEP_ALIVE, pid));
				}
			}, (i * 1000));
		}
	}
	
	private void sendMessage(Message message) {
		if (!mIsStop) { // In case daemond is gone
			try {
				byte[] buffer = new byte[MESSAGE_SIZE]; 
				message.pack(buffer);
				mOutput.write(buffer);
				mOutput.flush();
			} catch (Throwable t) {
				// mIsStop stays false here, so each later command tries the write again and
				// reports onDaemonExit again.
				Log.e("WriteThread", String.format("服务挂了？ ！ cmd(%d)", message.command));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onDaemonExit();
					}
				});
			}
		}
	}
	
	private Process startDaemon(String executable) {
		Process process = null;
		// Each location is tried in turn, and the first that exec can start is used. If none
		// starts, null is returned and start() fails at getInputStream().
		String[] suPaths = { "/system/bin/su", "/sbin/su", "/bin/su", "su" };
		for (String path : suPaths) {
			try {
				process = Runtime.getRuntime().exec(path + " -c " + executable);
				break;
			} catch (Throwable t) {
				// try the next su location
			}
		}
		return process;
	}
	
	public void start(Context context) {
		try {
			// The daemon is a file in the lib directory under the app's data directory, the parent
			// of files/.
			String daemonPath = context.getFilesDir().getParent() + "/lib/" + SERVICE_NAME;
			mProcess = startDaemon(daemonPath);
			mInput = mProcess.getInputStream();
			mOutput = mProcess.getOutputStream();
			// A Thread can start only once, so a second start() call throws here, ends the daemon
			// it launched and shows the toast.
			mReaderThread.start();
			mIsStop = false;
			// The SDK level is the first command, sent only after mIsStop is cleared, because
			// sendMessage would drop it before that.
			sendMessage(new Message(Message.CMD_CS_SET_SDK_INT, Build.VERSION.SDK_INT));
		} catch (Throwable t) {
			t.printStackTrace();
			// A daemon launched by a start() that failed later is ended with its streams.
			if (mProcess != null)
				mProcess.destroy();
			Toast.makeText(context, "[错误]设备未root？ ！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void stop() {
		// The stop command goes out before mIsStop is set, because sendMessage drops everything
		// once the flag is true.
		sendMessage(new Message(Message.CMD_CS_STOP_SERVICE));
		mIsStop = true;
	}
}
