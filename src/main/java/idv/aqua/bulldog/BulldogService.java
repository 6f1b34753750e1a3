/*
 * Runs a floating overlay that lets the user search for, save, lock and edit integer values in the
 * memory of the app that is currently on top. Every memory operation goes to a DaemonManager, and
 * results come back through the DaemonListener callbacks this class implements. onCreate inflates
 * one full-screen layout, wires its four tab pages (search, saved list, memory viewer and
 * settings), reads stored settings and registers a broadcast receiver; the HotPointManager icon
 * opens the overlay through onHotKeyDetected. Shared flags connect the pages: mHasNotLocked
 * decides whether the next operation first pins the target pid through lockApp, mIsClear picks
 * between a first and a follow-up fuzzy search, and mBusyDialog blocks a second request while one
 * is pending. A search ends with onSearchDone, which records the count and asks for up to 100
 * items; those arrive one at a time through onResultItem and fill mAddressList.
 */
package idv.aqua.bulldog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Long-lived service that owns the overlay window, the floating icon and the DaemonManager; it
 * passes itself to DaemonManager as the listener, and onBind returns null, so clients can only
 * start it, not bind to it.
 */
public class BulldogService extends Service implements DaemonManager.DaemonListener {
    private static final String TAG = "BulldogService";
    /**
     * Name of a preferences file whose keys are activity names and whose boolean values record
     * which apps have super mode; detectApp reads it and SavedArrayAdapter.postProcess writes it.
     */
    private static final String SUPER_APP_LIST_NAME = "SuperAppList";
    /**
     * Preferences file holding the floating icon's settings, written by the config page and read
     * back in onCreate under the four keys below.
     */
    private static final String ICON_CONF_STORAGE = "IconConfiguration";
    private static final String ICON_POS_X_TAG = "pos-x";
    private static final String ICON_POS_Y_TAG = "pos-y";
    private static final String ICON_OPACITY = "opacity";
    private static final String ICON_VANISHING_TIME = "vanishing-time";
    /**
     * Preferences file holding the search range index 0 to 4, read in onCreate (default 2) and
     * rewritten only when the config dialog picks a different value.
     */
    private static final String SEARCH_RANGE_STORAGE = "SearchRange";
    private static final String SEARCH_RANGE_TAG = "search-range";
    /** Held by this app alone (signature level), so no other app reaches mReceiver. */
    private static final String CONTROL_PERMISSION = "idv.aqua.bulldog.permission.CONTROL";

    /**
     * Created in onCreate with this service as its DaemonListener; every search, lock, alter and
     * memory read in this class goes through it.
     */
    private DaemonManager mDaemonManager;
    /**
     * Makes showDialog and dismissDialog idempotent, so the overlay view is added to the window
     * manager at most once and removed only when it was added.
     */
    private boolean mIsDialogVisible = false;

    private View mMainScreen;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    private HotPointManager mHotPointManager;
    private HotPointConfig mHotPointConfig;
    private ImageButton mBackButton;

    /**
     * Non-null exactly while a search request is pending; showBusyDialog refuses to open a second
     * one, which is what stops every search path from sending two requests at once.
     */
    private AlertDialog mBusyDialog;
    private Button mAbortButton;
    private Handler mHandler = new Handler();
    /**
     * Posted 15 seconds after the busy dialog appears to reveal its abort button; the null check
     * covers a run that happens after the dialog has already been dismissed.
     */
    private Runnable mSetCancelable = new Runnable() {
        @Override
        public void run() {
            if (mBusyDialog != null) {
                mAbortButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private ImageView mSearchImage;
    private ImageView mManageImage;
    private ImageView mMemEditorImage;
    private ImageView mConfigImage;
    
    // Left Panel
    private ImageView mAppImage;
    private ImageView mSmallBulldogImage;
    private TextView mAppName;
    private TextView mFoundCount;
    private Button mSearchButton;
    private Button mFuzzyButton;
    private Button mClearButton;
    private ListView mAddrListView;
    private Button mLoadButton;
    private Button mSaveButton;
    private ListView mSavedListView;

    // Memory Editor page
    private ListView mMemListView;
    private EditAddr mMemAddress;
    private Button mMemGotoButton;
    private ImageButton mMemRefreshButton;
    
    // Config page
    private ListView mConfigListView;
    private ViewGroup mConfigContainer;
    
    // Right Panel
    private View mSearchPage;
    private View mSavedPage;
    private View mMemEditorPage;
    private View mConfigPage;
    
    /**
     * Reports the top activity; its pid, name and icon are read only after detectApp has run.
     */
    private AppDetector mAppDetector;
    /**
     * Set by the AD_CLICK broadcast and consumed by the first saved-list row that postProcess
     * renders afterwards.
     */
    private boolean mIsAdClick = false;
    /**
     * Loaded per activity name in detectApp; while false and no ad click is pending, every saved
     * row's lock checkbox is disabled.
     */
    private boolean mIsSuperMode = false;

    /**
     * True until lockApp pins a pid; while true, showDialog re-detects the top app each time the
     * overlay opens, and reset sets it back.
     */
    private boolean mHasNotLocked = true;
    /**
     * Index into sSpeedTable; 10 is the 1:1 entry, and reset restores it.
     */
    private int mSpeedProgress = 10;
    
    /**
     * True after clear or at start, meaning the next fuzzy tap starts a new search; any search
     * request sets it false so later taps offer the comparison buttons.
     */
    private boolean mIsClear = true;
    private int mResultCount = 0;
    /**
     * Backs mAddrListView; onResultItem appends to it, and refreshResultList and clear empty it.
     */
    private ArrayList<AddressItem> mAddressList = new ArrayList<AddressItem>();
    /**
     * Backs mSavedListView; entries come from the search list, the memory page or the per-app
     * preferences loaded by the Load button.
     */
    private ArrayList<SavedItem> mSavedList = new ArrayList<SavedItem>();
    /**
     * Index 0 to 4 matching the search_range_N radio buttons on the config page.
     */
    private int mSearchRange;

    /**
     * Non-null while the target-dead dialog is showing, so repeated onTargetDead calls reset and
     * show only once until the user presses OK.
     */
    private AlertDialog mTargetDeadDialog = null;

    /**
     * The same receiver is registered once per action in onCreate; it dispatches on the action
     * string, and unmatched actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.STOP_HOTKEY_DETECTION")) {
                // Hides the floating icon without closing the service; START_HOTKEY_DETECTION
                // shows it again.
                mHotPointManager.hide();
            } else if (action.equals("android.intent.action.START_HOTKEY_DETECTION")) {
                mHotPointManager.show();
                mDaemonManager.keepAlive();
            } else if (action.equals("android.intent.action.SET_TEMP_PATH")) {
                String path = intent.getStringExtra("path");
                if (path != null) {
                    mUnconfirmPath = path;
                    mDaemonManager.setPath(path);
                    clear();
                }
            } else if (action.equals("android.intent.action.STOP_SERVICE")) {
                stopService();
            } else if (action.equals("android.intent.action.AD_CLICK")) {
                // After setting the flag, refreshing the saved list re-runs postProcess for the
                // visible rows, so the first one rendered switches super mode on.
                mIsAdClick = true;
                notifyDataSetChanged(mSavedListView.getAdapter());
            }
        }
    };

    /**
     * Path sent to the daemon but not yet acknowledged; onSetPathAck persists exactly this value
     * on success.
     */
    private String mUnconfirmPath = "";
    
    /**
     * Every adapter set in this class is a BaseAdapter or an ArrayAdapter, which extends it, so
     * the cast holds for the lists used here.
     */
    private void notifyDataSetChanged(ListAdapter base_adapter) {
        ((BaseAdapter)base_adapter).notifyDataSetChanged();
    }

    /**
     * Refreshes the header icon and name from the current top app, then reloads super mode for
     * that activity name, which defaults to false for an app never stored.
     */
    private void detectApp() {
        mAppDetector.detectApp();
        mAppImage.setImageDrawable(mAppDetector.getAppIcon());
        mAppName.setText(mAppDetector.getAppName());

        SharedPreferences storage = getSharedPreferences(SUPER_APP_LIST_NAME,
            Context.MODE_PRIVATE);
        mIsSuperMode = storage.getBoolean(mAppDetector.getActivityName(), false);
    }

    /**
     * While no target is pinned the header follows whatever app is on top when the overlay opens;
     * once lockApp has run, the header stays on the pinned app. The floating icon is hidden while
     * the overlay covers the screen.
     */
    private void showDialog() {
        if (!mIsDialogVisible) {
            mIsDialogVisible = true;
            if (mHasNotLocked) {
                detectApp();
            }
            mWindowManager.addView(mMainScreen, mLayoutParams);
            mHotPointManager.hide();
            mDaemonManager.keepAlive();
        }
    }
    /**
     * The reverse of showDialog: removes the overlay, shows the icon again and pings the daemon,
     * doing nothing when the overlay is already gone.
     */
    private void dismissDialog() {
        if (mIsDialogVisible) {
            mIsDialogVisible = false;
            mWindowManager.removeView(mMainScreen);
            mHotPointManager.show();
            mDaemonManager.keepAlive();
        }
    }

    /**
     * Resets only search state: the counter label, the result list and the daemon's results; the
     * saved list, the pinned target and the speed are kept.
     */
    private void clear() {
        mIsClear = true;
        mFoundCount.setText("(清除)");
        mResultCount = 0;
        mAddressList.clear();
        notifyDataSetChanged(mAddrListView.getAdapter());
        mDaemonManager.clear();
    }
    /**
     * A full restart for a new game: clears results, unpins the target, drops the speed panel,
     * empties the saved list, resets the daemon and re-detects the top app. mSpeedProgress returns
     * to index 10 here, and the speed panel displays it the next time it is opened, because
     * onLongClick calls updateSpeed with it.
     */
    private void reset() {
        clear();
        mHasNotLocked = true;
        mSmallBulldogImage.setVisibility(View.INVISIBLE);
        mSpeedProgress = 10;
        mHotPointManager.removeExtraView();
        mSavedList.clear();
        notifyDataSetChanged(mSavedListView.getAdapter());
        mDaemonManager.reset();
        detectApp();
    }
    /**
     * Runs its body only on the first call after start or reset, and pins the pid of the app
     * detected at that moment. Search, fuzzy search, load, speed change and memory reads all call
     * it first, so the target becomes whatever app is on top the first time any of them runs.
     */
    private void lockApp() {
        if (mHasNotLocked) {
            mHasNotLocked = false;
            mSmallBulldogImage.setVisibility(View.VISIBLE);
            detectApp();
            mDaemonManager.setPid(mAppDetector.getAppPid());
        }
    }

    /**
     * Hides all four pages and unmarks all four tab icons; each tab's click handler calls this and
     * then shows only its own page.
     */
    private void resetTabs() {
        mSearchPage.setVisibility(View.GONE);
        mSavedPage.setVisibility(View.GONE);
        mMemEditorPage.setVisibility(View.GONE);
        mConfigPage.setVisibility(View.GONE);
        mSearchImage.setBackgroundResource(R.drawable.tab_unselected);
        mManageImage.setBackgroundResource(R.drawable.tab_unselected);
        mMemEditorImage.setBackgroundResource(R.drawable.tab_unselected);
        mConfigImage.setBackgroundResource(R.drawable.tab_unselected);
    }

    /**
     * Wires the search tab: clear, exact number search, fuzzy search, and tap or long press on a
     * result row to save or edit it.
     */
    private void setupSearchPage() {
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("清除搜索结果")
                    .setMessage("你确定清除当前搜索结果吗？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clear();
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                // A service has no activity window to attach a dialog to, so each dialog built
                // from the application context gets the TYPE_SYSTEM_ALERT window type before
                // show(); every dialog in this class repeats this step.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set to a 4-byte width, and the key listener accepts digits and a
                // sign but no decimal point.
                final EditInt numberEdit = new EditInt(getApplicationContext());
                numberEdit.setDataSize(4);
                numberEdit.setKeyListener(new DigitsKeyListener(true, false));
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("搜索数字")
                    .setMessage(String.format("输入一个整数 (%d ~ %d)", 0L, 4294967295L))
                    .setView(numberEdit)
                    .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Any Throwable from reading the value, or from the search call,
                                // lands in the catch below and ends in an error toast.
                                int number = numberEdit.getIntValue();
                                String message = String.format("搜索数值 %d …",
                                        EditInt.uint32ToLong(number));
                                // showBusyDialog returns false while another request is pending,
                                // and then nothing is sent. On success the target is pinned first,
                                // so the search runs against the app on top now, and mIsClear
                                // becomes false so the next fuzzy tap offers comparisons.
                                if (showBusyDialog(message)) {
                                    lockApp();
                                    mIsClear = false;
                                    mDaemonManager.searchNumber(number);
                                }
                            } catch (Throwable e) {
                                // dismissBusyDialog does nothing when no busy dialog is up, so
                                // this line is harmless when the failure came before
                                // showBusyDialog.
                                dismissBusyDialog();
                                Toast.makeText(getApplicationContext(), "错误：无效的数字。",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mFuzzyButton.setOnClickListener(new OnClickListener() {
            // The first fuzzy step pins the target, tells the daemon to take a starting snapshot
            // and marks the results as no longer clear, so the next tap shows the comparison
            // dialog.
            private void firstSearch() {
                lockApp();
                mDaemonManager.fuzzyStart();
                mIsClear = false;
            }
            @Override
            public void onClick(View v) {
                // A clear state asks only for confirmation to start; otherwise the user picks how
                // current values compare with the previous ones.
                if (mIsClear) {
                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("模糊搜索")
                        .setMessage("确认启动开始模糊搜索？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (showBusyDialog("搜索中...")) {
                                    firstSearch();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                } else {
                    // Each of the four comparison buttons sends one request and closes this dialog
                    // only when the busy dialog was accepted, so a tap during a pending request
                    // leaves the choices open.
                    View view = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.service_fuzzy_search, null);
                    final AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("模糊搜索")
                        .setMessage("比较当前值和上一次的值：")
                        .setView(view)
                        .create();
                    Button button;
                    button = (Button)view.findViewById(R.id.equal_btn);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showBusyDialog("搜索中...")) {
                                mDaemonManager.fuzzyEqual();
                                dialog.dismiss();
                            }
                        }
                    });
                    button = (Button)view.findViewById(R.id.not_equal_btn);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showBusyDialog("搜索中...")) {
                                mDaemonManager.fuzzyNotEqual();
                                dialog.dismiss();
                            }
                        }
                    });
                    button = (Button)view.findViewById(R.id.larger_btn);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showBusyDialog("搜索中...")) {
                                mDaemonManager.fuzzyLarger();
                                dialog.dismiss();
                            }
                        }
                    });
                    button = (Button)view.findViewById(R.id.smaller_btn);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showBusyDialog("搜索中...")) {
                                mDaemonManager.fuzzySmaller();
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            }
        });
        // The adapter holds mAddressList itself, so onResultItem only has to append to the list
        // and notify.
        mAddrListView.setAdapter(new AddressArrayAdapter(this, mAddressList));
        mAddrListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View editView = LayoutInflater.from(BulldogService.this)
                    .inflate(R.layout.service_address_item_save, null);
                final EditText nameEdit = (EditText)editView.findViewById(R.id.addr_item_name);
                // The row is captured at tap time; if the list is refilled while the dialog is
                // open, the save still copies this item.
                final AddressItem selected = mAddressList.get(position);
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("保存")
                    .setMessage("确认保存这个地址吗？")
                    .setView(editView)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        // Picks the widest size flag that is set: quad if bit 4 is present, else
                        // double, else single, and quad when no flag is set. For flags 0x3 the
                        // quad bit is clear and the double bit set, giving 2; for flags 0 the
                        // result is 4. The flag values 1, 2 and 4 equal the byte widths, so the
                        // flag is stored directly as the size.
                        private int getSelectedSize(int flags) {
                            int size_flags = AddressArrayAdapter.FLAG_QUAD_BYTE;
                            if ((flags & AddressArrayAdapter.FLAG_QUAD_BYTE) == 0) {
                                if ((flags & AddressArrayAdapter.FLAG_DOUBLE_BYTE) != 0) {
                                    size_flags = AddressArrayAdapter.FLAG_DOUBLE_BYTE;
                                } else if ((flags & AddressArrayAdapter.FLAG_SINGLE_BYTE) != 0) {
                                    size_flags = AddressArrayAdapter.FLAG_SINGLE_BYTE;
                                }
                            }
                            return size_flags;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The new entry starts unlocked (a boolean field defaults to false),
                            // so nothing reaches the daemon until its lock checkbox is ticked.
                            SavedItem item = new SavedItem();
                            item.address = selected.address;
                            item.data = selected.data;
                            item.size = getSelectedSize(selected.flags);
                            item.flags = selected.flags;
                            item.name = nameEdit.getText().toString();
                            mSavedList.add(item);
                            notifyDataSetChanged(mSavedListView.getAdapter());
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mAddrListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press edits the value at this address in place; the radio buttons offer
                // only the sizes the result's flags allow.
                View editView = LayoutInflater.from(BulldogService.this)
                    .inflate(R.layout.service_address_item_edit, null);
                final EditInt dataEdit = (EditInt)editView.findViewById(R.id.addr_item_data);
                final RadioButton size1byte = (RadioButton)editView.findViewById(R.id.single_byte);
                final RadioButton size2byte = (RadioButton)editView.findViewById(R.id.double_byte);
                final RadioButton size4byte = (RadioButton)editView.findViewById(R.id.quad_byte);

                final AddressItem selected = mAddressList.get(position);
                // 设置默认选中
                int size = 4;
                // All sizes start disabled, and each flag present enables and checks its button.
                // The checks run from narrowest to widest, so size ends at the widest allowed
                // width: flags 0x3 give 2, and flags 0 leave every button disabled and size at 4.
                size1byte.setEnabled(false);
                size2byte.setEnabled(false);
                size4byte.setEnabled(false);
                if ((selected.flags & AddressArrayAdapter.FLAG_SINGLE_BYTE) != 0) {
                    size = 1;
                    size1byte.setEnabled(true);
                    size1byte.setChecked(true);
                }
                if ((selected.flags & AddressArrayAdapter.FLAG_DOUBLE_BYTE) != 0) {
                    size = 2;
                    size2byte.setEnabled(true);
                    size2byte.setChecked(true);
                }
                if ((selected.flags & AddressArrayAdapter.FLAG_QUAD_BYTE) != 0) {
                    size = 4;
                    size4byte.setEnabled(true);
                    size4byte.setChecked(true);
                }
                // 设置选中事件处理器.
                size1byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(1);
                        }
                    }
                });
                size2byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(2);
                        }
                    }
                });
                size4byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(4);
                        }
                    }
                });
                dataEdit.setDataSize(size);

                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("编辑")
                    .setMessage("确认编辑这个地址的内容？")
                    .setView(editView)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        // Reads the checked button at confirm time; when neither the 4-byte nor
                        // the 2-byte button is checked, including when none is, the result is 1.
                        private int getSelectedSize() {
                            int size = 1;
                            if (size4byte.isChecked()) {
                                size = 4;
                            } else if (size2byte.isChecked()) {
                                size = 2;
                            }
                            return size;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // If reading the value throws, the item is not changed and nothing
                                // is sent; every Throwable here is swallowed without a message.
                                selected.data = dataEdit.getIntValue();
                                mDaemonManager.alter(selected.address, selected.data,
                                    getSelectedSize());
                                notifyDataSetChanged(mAddrListView.getAdapter());
                            } catch (Throwable e) { }
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                // Returning true consumes the long press, so the tap-to-save dialog does not open
                // as well.
                return true;
            }
        });
    }

    /**
     * Wires the saved tab: Load and Save persist the list per app, a tap edits an entry and a long
     * press deletes it.
     */
    private void setupSavedPage() {
        mLoadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("载入")
                    .setMessage("确认载入当前游戏列表？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pins the target first, so the loaded addresses and locks apply to
                            // the pinned process. Existing entries and daemon locks are dropped
                            // before the stored list is read back from the preferences file named
                            // after the current activity.
                            lockApp();
                            mSavedList.clear();
                            notifyDataSetChanged(mSavedListView.getAdapter());

                            mDaemonManager.clearLockList();
                            SharedPreferences storage = getSharedPreferences(
                                mAppDetector.getActivityName(), Context.MODE_PRIVATE);
                            // Entries use index-prefixed keys, so the second entry lives under
                            // "1-name", "1-address", "1-data", "1-size", "1-flags" and "1-lock"; a
                            // missing "size" key means zero entries, and a missing flags key
                            // allows all three widths.
                            int size = storage.getInt("size", 0);
                            for (int i = 0; i < size; ++i) {
                                SavedItem item = new SavedItem();
                                item.name = storage.getString(i + "-name", null);
                                item.address = storage.getInt(i + "-address", 0);
                                item.data = storage.getInt(i + "-data", 0);
                                item.size = storage.getInt(i + "-size", 0);
                                item.flags = storage.getInt(i + "-flags",
                                    AddressArrayAdapter.FLAG_SINGLE_BYTE
                                    | AddressArrayAdapter.FLAG_DOUBLE_BYTE
                                    | AddressArrayAdapter.FLAG_QUAD_BYTE);
                                item.lock = storage.getBoolean(i + "-lock", false);
                                mSavedList.add(item);
                                notifyDataSetChanged(mSavedListView.getAdapter());
                                // Entries stored as locked are locked again in the daemon with
                                // their stored value and width as soon as they are read.
                                if (item.lock) {
                                    mDaemonManager.lock(item.address, item.data, item.size);
                                }
                            }
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("保存")
                    .setMessage("确认保存当前游戏列表？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences storage = getSharedPreferences(
                                mAppDetector.getActivityName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = storage.edit();
                            // Wiping the file first means a shorter list leaves no stale index
                            // keys behind; commit writes synchronously before the dialog closes.
                            edit.clear();
                            int size = mSavedList.size();
                            edit.putInt("size", size);
                            for (int i = 0; i < size; ++i) {
                                SavedItem item = mSavedList.get(i);
                                edit.putString(i + "-name", item.name);
                                edit.putInt(i + "-address", item.address);
                                edit.putInt(i + "-data", item.data);
                                edit.putInt(i + "-size", item.size);
                                edit.putInt(i + "-flags", item.flags);
                                edit.putBoolean(i + "-lock", item.lock);
                            }
                            edit.commit();
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        // Like the address list, this adapter wraps mSavedList directly, so add and remove
        // followed by notify update the rows.
        mSavedListView.setAdapter(new SavedArrayAdapter(this, mSavedList));
        mSavedListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View editView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.service_saved_item_edit, null);
                final SavedItem selected = mSavedList.get(position);
                final EditText nameEdit = (EditText)editView.findViewById(R.id.saved_item_name);
                final EditInt numberEdit = (EditInt)editView.findViewById(R.id.saved_item_data);
                final RadioButton size1byte = (RadioButton)editView.findViewById(R.id.single_byte);
                final RadioButton size2byte = (RadioButton)editView.findViewById(R.id.double_byte);
                final RadioButton size4byte = (RadioButton)editView.findViewById(R.id.quad_byte);

                // Only widths allowed by the entry's flags can be chosen; the stored size picks
                // the checked button, and any value other than 1 or 2 checks the 4-byte button.
                size1byte.setEnabled((selected.flags & AddressArrayAdapter.FLAG_SINGLE_BYTE) != 0);
                size2byte.setEnabled((selected.flags & AddressArrayAdapter.FLAG_DOUBLE_BYTE) != 0);
                size4byte.setEnabled((selected.flags & AddressArrayAdapter.FLAG_QUAD_BYTE) != 0);
                if (selected.size == 1) {
                    size1byte.setChecked(true);
                } else if (selected.size == 2) {
                    size2byte.setChecked(true);
                } else {
                    size4byte.setChecked(true);
                }
                // 设置选中事件处理器.
                size1byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            numberEdit.setDataSize(1);
                        }
                    }
                });
                size2byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            numberEdit.setDataSize(2);
                        }
                    }
                });
                size4byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            numberEdit.setDataSize(4);
                        }
                    }
                });

                // The width is set before the text, and the stored value is shown unsigned through
                // EditInt.uint32ToLong.
                numberEdit.setDataSize(selected.size);
                nameEdit.setText(selected.name);
                numberEdit.setText(String.format("%d",
                            EditInt.uint32ToLong(selected.data)));

                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("编辑")
                    .setMessage("编辑选中项目")
                    .setView(editView)
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        private int getSelectedSize() {
                            int size = 1;
                            if (size4byte.isChecked()) {
                                size = 4;
                            } else if (size2byte.isChecked()) {
                                size = 2;
                            }
                            return size;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Value, name and width are updated together only if reading the
                                // value succeeds. A locked entry is locked again with the new
                                // value; an unlocked entry gets a single write through alter.
                                selected.data = numberEdit.getIntValue();
                                selected.name = nameEdit.getText().toString();
                                selected.size = getSelectedSize();
                                if (selected.lock) {
                                    mDaemonManager.lock(selected.address, selected.data,
                                        selected.size);
                                } else {
                                    mDaemonManager.alter(selected.address, selected.data,
                                        selected.size);
                                }
                                notifyDataSetChanged(mSavedListView.getAdapter());
                            } catch (Throwable e) { }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mSavedListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is captured as an object and later removed through
                // ArrayList.remove(Object); SavedItem has no equals, so it is matched by identity
                // even when two entries have the same fields.
                final SavedItem selected = mSavedList.get(position);
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("删除")
                    .setMessage("确认删除这个项目？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A locked entry is unlocked in the daemon before it leaves the list,
                            // so its address is no longer held once the row disappears.
                            if (selected.lock) {
                                mDaemonManager.unlock(selected.address);
                            }
                            mSavedList.remove(selected);
                            notifyDataSetChanged(mSavedListView.getAdapter());
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                // Also consumes the long press so the delete dialog is not followed by the edit
                // dialog.
                return true; // 不会执行 onItemClick.
            }
        });
    }

    /**
     * Wires the raw memory viewer, where each row is one 4-byte word, plus the go-to and refresh
     * buttons.
     */
    private void setupMemEditorPage() {
        mMemListView.setAdapter(new MemoryContentAdapter(this));
        mMemListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View editView = LayoutInflater.from(BulldogService.this)
                    .inflate(R.layout.service_address_item_save, null);
                final EditText nameEdit = (EditText)editView.findViewById(R.id.addr_item_name);
                // Row index times 4 is the address of the word, so row 5 is 0x14.
                final int selectedAddress = position << 2;
                TextView tv = (TextView) view.findViewById(R.id.addr_item_value);
                // The value is read back from the row's "0x%08X" text; Long.decode parses the 0x
                // prefix, and the narrowing cast keeps the low 32 bits, so "0xFFFFFFFF" becomes
                // 4294967295 and then the int -1.
                final int data = (int)Long.decode(tv.getText().toString()).longValue();
                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("保存")
                    .setMessage("确认保存这个地址吗？")
                    .setView(editView)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SavedItem item = new SavedItem();
                            item.address = selectedAddress;
                            item.data = data;
                            // Entries taken from this page are saved as 4-byte values with all
                            // three width flags set, so any width can be chosen later on the saved
                            // tab.
                            item.size = 4;
                            item.flags = AddressArrayAdapter.FLAG_SINGLE_BYTE
                                        | AddressArrayAdapter.FLAG_DOUBLE_BYTE
                                        | AddressArrayAdapter.FLAG_QUAD_BYTE;
                            item.name = nameEdit.getText().toString();
                            mSavedList.add(item);
                            notifyDataSetChanged(mSavedListView.getAdapter());
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        });
        mMemListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                View editView = LayoutInflater.from(BulldogService.this)
                    .inflate(R.layout.service_address_item_edit, null);
                final EditInt dataEdit = (EditInt)editView.findViewById(R.id.addr_item_data);
                final RadioButton size1byte = (RadioButton)editView.findViewById(R.id.single_byte);
                final RadioButton size2byte = (RadioButton)editView.findViewById(R.id.double_byte);
                final RadioButton size4byte = (RadioButton)editView.findViewById(R.id.quad_byte);

                final int selectedAddress = position << 2;
                // 设置默认选中
                int size = 4;
                // Unlike a search result, a raw word has no recorded widths, so all three sizes
                // are enabled and 4 bytes is preselected.
                size1byte.setEnabled(true);
                size2byte.setEnabled(true);
                size4byte.setEnabled(true);
                size4byte.setChecked(true);

                // 设置选中事件处理器.
                size1byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(1);
                        }
                    }
                });
                size2byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(2);
                        }
                    }
                });
                size4byte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            dataEdit.setDataSize(4);
                        }
                    }
                });
                dataEdit.setDataSize(size);

                AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                    .setTitle("编辑")
                    .setMessage("确认编辑这个地址的内容？")
                    .setView(editView)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        private int getSelectedSize() {
                            int size = 1;
                            if (size4byte.isChecked()) {
                                size = 4;
                            } else if (size2byte.isChecked()) {
                                size = 2;
                            }
                            return size;
                        }
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A parse failure is swallowed; on success the write is sent and
                                // the list is redrawn, which makes its visible rows read memory
                                // again.
                                int data = dataEdit.getIntValue();
                                mDaemonManager.alter(selectedAddress, data, getSelectedSize() );
                                notifyDataSetChanged(mMemListView.getAdapter());
                            } catch (Throwable e) { }
                        }
                    })
                    .setNegativeButton("否", null)
                    .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                return true;
            }
        });
        mMemGotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unsigned shift maps any 32-bit address to a row inside the adapter's count:
                // 0x1000 goes to row 1024, and 0xFFFFFFFC goes to row 0x3FFFFFFF, the last one.
                int address = mMemAddress.getIntValue();
                int position = address >>> 2;
                mMemListView.setSelection(position);
            }
        });
        mMemRefreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDataSetChanged(mMemListView.getAdapter());
            }
        });
    }

    /**
     * The children of one inflated service_config layout become the fixed rows of the config list,
     * and the same container is handed to the click listener so it can find the labels it updates.
     */
    private void setupConfigPage() {
        mConfigContainer = (ViewGroup)LayoutInflater.from(getApplicationContext())
            .inflate(R.layout.service_config, null);
        mConfigListView.setAdapter(new ConfigListAdapter(this, mConfigContainer));
        mConfigListView.setOnItemClickListener(
            new ConfigListItemClickListener(this, mConfigContainer));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory()");
    }

    @Override
    public void onCreate() {
        try {
            mMainScreen = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.service_dialog, null);
            // The root view must be focusable in touch mode to receive key events; back is acted
            // on only at ACTION_UP, so the release does not reach whatever is behind the overlay.
            mMainScreen.setFocusableInTouchMode(true);
            mMainScreen.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean retval = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dismissDialog();
                            retval = true;
                        }
                    }
                    return retval;
                }
            });
        } catch (Throwable e) { e.printStackTrace(); }
        // Identify elements from dialog layout
        mSearchImage = (ImageView)mMainScreen.findViewById(R.id.search_icon);
        mManageImage = (ImageView)mMainScreen.findViewById(R.id.manage_icon);
        mMemEditorImage = (ImageView)mMainScreen.findViewById(R.id.mem_editor_icon);
        mConfigImage = (ImageView)mMainScreen.findViewById(R.id.config_icon);
        mBackButton = (ImageButton)mMainScreen.findViewById(R.id.back_btn);
        // Left Panel
        mAppImage = (ImageView)mMainScreen.findViewById(R.id.app_icon);
        mSmallBulldogImage = (ImageView)mMainScreen.findViewById(R.id.small_bulldog_icon);
        mAppName = (TextView)mMainScreen.findViewById(R.id.app_name);
        mFoundCount = (TextView)mMainScreen.findViewById(R.id.found_count);
        mSearchButton = (Button)mMainScreen.findViewById(R.id.search_btn);
        mFuzzyButton = (Button)mMainScreen.findViewById(R.id.fuzzy_btn);
        mClearButton = (Button)mMainScreen.findViewById(R.id.clear_btn);
        mAddrListView = (ListView)mMainScreen.findViewById(R.id.addr_list);
        mLoadButton = (Button)mMainScreen.findViewById(R.id.load_btn);
        mSaveButton = (Button)mMainScreen.findViewById(R.id.save_btn);
        mSavedListView = (ListView)mMainScreen.findViewById(R.id.saved_list);
        // Memory Editor page
        mMemListView = (ListView)mMainScreen.findViewById(R.id.mem_listview);
        mMemAddress = (EditAddr)mMainScreen.findViewById(R.id.mem_edit_addr);
        mMemGotoButton = (Button)mMainScreen.findViewById(R.id.mem_addr_goto);
        mMemRefreshButton = (ImageButton)mMainScreen.findViewById(R.id.mem_refresh);
        // Config page
        mConfigListView = (ListView)mMainScreen.findViewById(R.id.config_list);
        // Right Panel
        mSearchPage = mMainScreen.findViewById(R.id.search_page);
        mSavedPage = mMainScreen.findViewById(R.id.saved_page);
        mMemEditorPage = mMainScreen.findViewById(R.id.memory_editor_page);
        mConfigPage = mMainScreen.findViewById(R.id.config_page);

        mHasNotLocked = true;
        mSmallBulldogImage.setVisibility(View.INVISIBLE);
        
        mSearchImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                mSearchPage.setVisibility(View.VISIBLE);
                mSearchImage.setBackgroundResource(R.drawable.tab_selected);
            }
        });
        mManageImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                mSavedPage.setVisibility(View.VISIBLE);
                mManageImage.setBackgroundResource(R.drawable.tab_selected);
            }
        });
        mMemEditorImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                mMemEditorPage.setVisibility(View.VISIBLE);
                mMemEditorImage.setBackgroundResource(R.drawable.tab_selected);
            }
        });
        mConfigImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabs();
                mConfigPage.setVisibility(View.VISIBLE);
                mConfigImage.setBackgroundResource(R.drawable.tab_selected);
            }
        });
        // Simulates a tap so the search tab is the page shown when the overlay first opens.
        mSearchImage.performClick();

        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // Detect Top Activity
        mAppDetector = new AppDetector((ActivityManager)getSystemService(ACTIVITY_SERVICE),
            getPackageManager());
        
        // A full-screen system alert window that dims what is behind it to 80 percent, laid out
        // over the status bar area.
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        mLayoutParams.dimAmount = 0.8f;
        mLayoutParams.setTitle("Bulldog Dialog");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The daemon is started before the receivers are registered and before the stored path and
        // search range are sent to it below.
        mDaemonManager = new DaemonManager(this);
        mDaemonManager.start(getApplicationContext());

        // Each action gets its own registration with CONTROL_PERMISSION, so a broadcast is
        // delivered only from senders holding that permission.
        registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.STOP_HOTKEY_DETECTION"),
                CONTROL_PERMISSION, null);
        registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.START_HOTKEY_DETECTION"),
                CONTROL_PERMISSION, null);
        registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.SET_TEMP_PATH"),
                CONTROL_PERMISSION, null);
        registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.STOP_SERVICE"),
                CONTROL_PERMISSION, null);
        registerReceiver(mReceiver,
                new IntentFilter("android.intent.action.AD_CLICK"),
                CONTROL_PERMISSION, null);

        // A tap on the floating icon opens the overlay; a long press toggles a small speed panel
        // attached to the icon.
        mHotPointManager = new HotPointManager(new HotPointManager.HotPointClickListener() {
            private View mView;
            TextView mSpeedTextView;
            ImageView mIncButton;
            ImageView mDecButton;
            // Speed ratios M/N, index 10 is normal speed
            private final int[][] sSpeedTable = {
                { 1, 1000 },
                { 1, 100 },
                { 1, 10 },
                { 1, 5 },
                { 1, 4 },
                { 1, 3 },
                { 1, 2 },
                { 2, 3 },
                { 3, 4 },
                { 4, 5 },
                { 1, 1 },
                { 5, 4 },
                { 4, 3 },
                { 3, 2 },
                { 2, 1 },
                { 3, 1 },
                { 4, 1 },
                { 5, 1 },
                { 10, 1 },
                { 100, 1 },
                { 1000, 1 },
            };
            @Override
            public void onClick() {
                onHotKeyDetected();
            }
            // With update true the target is pinned first, so the new speed applies to the pinned
            // process; opening the panel passes false so only the label refreshes, though the
            // current ratio is still sent. The label prints M/N with up to three decimals: the
            // fraction is (M % N) * 1000 / N, and trailing zeros are trimmed while the digit count
            // shrinks. For {5,4} the fraction is 250, trimmed to 25 with 2 digits, giving "1.25";
            // for {1,100} it is 10, trimmed to 1 but padded by %02d to "0.01"; for {2,3} it is
            // 666, giving "0.666"; and for {2,1} it is 0, giving "2".
            private void updateSpeed(int progress, boolean update) {
                if (update) {
                    lockApp();
                }
                mSpeedProgress = progress;
                int M = sSpeedTable[mSpeedProgress][0];
                int N = sSpeedTable[mSpeedProgress][1];
                mDaemonManager.setSpeed(M, N);
                int frac = (M % N) * 1000 / N;
                int frac_digit = 3;
                if (frac != 0) {
                    while ((frac % 10) == 0) {
                        frac /= 10;
                        --frac_digit;
                    }
                    mSpeedTextView.setText(String.format("%d.%0" + frac_digit + "d",
                            M / N, frac));
                } else {
                    mSpeedTextView.setText(String.format("%d",
                            M / N));
                }
            }

            @Override
            public void onLongClick() {
                // The panel is inflated and wired only on the first long press; later long presses
                // reuse the same view and only toggle it.
                if (mView == null) {
                    mView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.speed_conf, null);
                    mSpeedTextView = (TextView)mView.findViewById(R.id.speed_text);
                    mIncButton = (ImageView)mView.findViewById(R.id.speed_inc);
                    mDecButton = (ImageView)mView.findViewById(R.id.speed_dec);

                    mIncButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The buttons keep the index inside 0 to 20, the bounds of
                            // sSpeedTable.
                            if (mSpeedProgress < sSpeedTable.length - 1) {
                                updateSpeed(mSpeedProgress + 1, true);
                            }
                        }
                    });
                    mDecButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mSpeedProgress > 0) {
                                updateSpeed(mSpeedProgress - 1, true);
                            }
                        }
                    });
                    mSpeedTextView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press on the label jumps straight back to index 10, the 1:1
                            // entry.
                            updateSpeed(10, true);
                            return true;
                        }
                    });
                }
                updateSpeed(mSpeedProgress, false);
                mHotPointManager.toggleExtraView(mView);
            }
        }, mWindowManager, getApplicationContext());

        // 载入配置文件
        SharedPreferences path_storage = getSharedPreferences(Bulldog.TEMP_PATH_STORAGE,
            Context.MODE_PRIVATE);
        // The stored path, or the default when none is stored, is sent to the daemon; it is
        // written back only after onSetPathAck reports success.
        mUnconfirmPath = path_storage.getString(Bulldog.TEMP_PATH_KEY, Bulldog.DEFAULT_TEMP_PATH);
        mDaemonManager.setPath(mUnconfirmPath);

        // 载入配置文件
        SharedPreferences range_storage = getSharedPreferences(SEARCH_RANGE_STORAGE,
            Context.MODE_PRIVATE);
        // The stored search range, 2 by default, goes to the daemon before any search can run.
        mSearchRange = range_storage.getInt(SEARCH_RANGE_TAG, 2);
        mDaemonManager.setSearchRange(mSearchRange);

        // 载入配置文件
        SharedPreferences storage = getSharedPreferences(ICON_CONF_STORAGE, Context.MODE_PRIVATE);
        // The floating icon starts at the stored position (0,0 by default), at opacity 0.3 and
        // with a vanishing time of -1, which the config page shows as never hiding.
        int x = storage.getInt(ICON_POS_X_TAG, 0);
        int y = storage.getInt(ICON_POS_Y_TAG, 0);
        mHotPointManager.setPosition(x, y);

        float alpha = storage.getFloat(ICON_OPACITY, 0.3f);
        mHotPointManager.setAlpha(alpha);

        int time = storage.getInt(ICON_VANISHING_TIME, -1);
        mHotPointManager.setVanishingTime(time);

        // The pages are wired only after mHotPointManager exists, because the config listener's
        // constructor reads its alpha and vanishing time.
        setupSearchPage();
        setupSavedPage();
        setupMemEditorPage();
        setupConfigPage();
        startForeground();
    }
    
    /** 
     * Start the service in foreground mode
     */
    void startForeground() {
        // Notification id 1 with an empty Notification keeps the service in the foreground;
        // stopForeground(true) in onDestroy removes it.
        startForeground(1, new Notification());
    }
    
    /**
     * Stop the service if in foreground mode
     */
    void stopForeground() {
        stopForeground(true);
    }
    
    /**
     * The list request is capped at 100 items: a count of 37 asks for 37, while 250, or exactly
     * 100, asks for 100 and shows a toast. The list is emptied first, so the onResultItem calls
     * that follow rebuild it from scratch.
     */
    void refreshResultList() {
        final int LIST_LIMIT = 100;
        mAddressList.clear();
        notifyDataSetChanged(mAddrListView.getAdapter());
        int list_size = LIST_LIMIT;
        if (list_size > mResultCount) {
            list_size = mResultCount;
        } else {
            Toast.makeText(getApplicationContext(),
                String.format("只列出前 %d 个项目。", LIST_LIMIT), Toast.LENGTH_SHORT).show();
        }
        mDaemonManager.getResultList(list_size);
    }

    /**
     * The result list is re-requested before the overlay is shown, so it reflects the daemon's
     * latest results each time the icon is tapped.
     */
    public void onHotKeyDetected() {
        refreshResultList();
        showDialog();
    }

    /**
     * Stops the daemon and the floating icon, then stopSelf leads the system to call onDestroy.
     */
    void stopService() {
        mDaemonManager.stop();
        mHotPointManager.stop();
        stopSelf();
    }
    
    @Override
    public void onDestroy() {
        // After the foreground notification and the receiver are removed, System.exit(0) ends the
        // whole process, not just this service.
        stopForeground();
        unregisterReceiver(mReceiver);
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The counter label is updated and the first items are requested before the busy dialog
     * closes; the items arrive afterwards through onResultItem.
     */
    @Override
    public void onSearchDone(int count) {
        mResultCount = count;
        mFoundCount.setText(String.format("(找到 %d )", mResultCount));
        refreshResultList();
        dismissBusyDialog();
    }
    @Override
    public void onResultItem(int address, int value, int flags) {
        AddressItem item = new AddressItem(address, value, flags);
        mAddressList.add(item);
        notifyDataSetChanged(mAddrListView.getAdapter());
    }
    @Override
    public void onResultEnd() {
    }
    @Override
    public void onSetPathAck(boolean success) {
        if (success) {
            // The path is persisted only when the daemon accepts it, so a rejected path is not
            // stored and the last accepted one loads at the next start.
            SharedPreferences path_storage = getSharedPreferences(Bulldog.TEMP_PATH_STORAGE,
                Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = path_storage.edit();
            edit.putString(Bulldog.TEMP_PATH_KEY, mUnconfirmPath);
            edit.commit();

        } else {
            Toast.makeText(getApplicationContext(), "错误：无效的路径名称。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onReportError(int errorCode) {
        // Codes not listed keep the generic label; the dialog cannot be cancelled, so the user
        // must press OK, and OK clears the results.
        String errorName = "未知的错误";
        switch (errorCode) {
        case Message.ERROR_OUT_OF_MEM:
            errorName = "内存不足";
            break;
        case Message.ERROR_BUG:
            errorName = "发现bug";
            break;
        case Message.ERROR_DISK_FULL:
            errorName = "磁盘已满";
            break;
        case Message.ERROR_IO:
            errorName = "IO Error";
            break;
        }
        AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
            .setTitle(errorName)
            .setMessage("检测到错误。请重置搜索列表。")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    clear();
                }
            })
            .setCancelable(false)
            .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    @Override
    public void onTargetDead() {
        // Only the first call shows a dialog: the session is reset and any pending busy dialog
        // closed, and later calls are ignored until OK sets the field back to null.
        if (mTargetDeadDialog == null) {
            reset();
            dismissBusyDialog();
            mTargetDeadDialog = new AlertDialog.Builder(getApplicationContext())
                .setTitle("游戏挂了")
                .setMessage("游戏进程傲娇了呀*^◎^*重新载入下列表把")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mTargetDeadDialog = null;
                    }
                })
                .create();
            mTargetDeadDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mTargetDeadDialog.show();
        }
    }

    @Override
    public void onDaemonExit() {
        // The busy dialog is closed first so it does not outlive the service.
        dismissBusyDialog();
        stopService();
    }

    private boolean showBusyDialog(String message) {
        // Returns false without changing anything when a request is already pending; callers send
        // their request only on true.
        if (mBusyDialog != null) {
            return false;
        }
        View view = LayoutInflater.from(this)
                .inflate(R.layout.service_busy_dialog, null);
        mAbortButton = (Button)view.findViewById(R.id.abort_button);
        // The abort button stays hidden until mSetCancelable reveals it; pressing it only closes
        // the dialog on this side and sends nothing to the daemon.
        mAbortButton.setVisibility(View.GONE);
        mAbortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBusyDialog();
            }
        });
        TextView tv = (TextView)view.findViewById(R.id.message_text);
        tv.setText(message);
        mBusyDialog = new AlertDialog.Builder(getApplicationContext())
                .setTitle("搜索中")
                .setView(view)
                .create();
        mBusyDialog.setCancelable(false);
        mBusyDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mBusyDialog.show();

        // Any earlier post is removed first, so only one 15-second reveal is ever queued for the
        // current dialog.
        mHandler.removeCallbacks(mSetCancelable);
        mHandler.postDelayed(mSetCancelable, 15000);
        return true;
    }

    private void dismissBusyDialog() {
        // The null check lets every completion, failure and abort path call this freely; the
        // handler callback is removed so a later reveal cannot touch a new dialog.
        if (mBusyDialog != null) {
            mBusyDialog.dismiss();
            mBusyDialog = null;
            mDaemonManager.keepAlive();
            mHandler.removeCallbacks(mSetCancelable);
        }
    }

    /**
     * A fixed-row adapter: the constructor adopts each child of the config layout as one row with
     * ListView layout params, and getView returns that same view every time, ignoring convertView.
     */
    class ConfigListAdapter extends BaseAdapter {
        private Context mContext;
        private Vector<View> mViewList = new Vector<View>();
        public ConfigListAdapter(Context context, ViewGroup container) {
            mContext = context;

            for (int i = 0; i < container.getChildCount(); ++i) {
                View view = container.getChildAt(i);
                // ListView needs AbsListView.LayoutParams on its rows; row height wraps the
                // content.
                view.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT, 0));
                mViewList.add(view);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("", "ConfigListAdapter::getView()");
            return mViewList.get(position);
        }
        
        @Override
        public int getCount() {
            return mViewList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

    /**
     * Row positions follow the child order of the config layout: 0 reset, 1 icon position, 2
     * opacity, 3 vanishing time, 4 search range, 5 stop service.
     */
    class ConfigListItemClickListener implements AdapterView.OnItemClickListener {
        private Context mContext;
        private Vector<View> mViewList = new Vector<View>();
        private TextView mOpacityTextView;
        private ImageView mOpacityIcon;
        private TextView mVanishingTextView;
        public ConfigListItemClickListener(Context context, ViewGroup container) {
            mContext = context;

            for (int i = 0; i < container.getChildCount(); ++i) {
                View view = container.getChildAt(i);
                mViewList.add(view);
            }

            mOpacityTextView = (TextView)container.findViewById(R.id.opacity_text);
            mOpacityIcon = (ImageView)container.findViewById(R.id.opacity_icon);
            mVanishingTextView = (TextView)container.findViewById(R.id.vanishing_text);

            // Syncs the row labels with the current icon settings at startup; update false means
            // nothing is stored or sent.
            updateAlpha(mHotPointManager.getAlpha(), false,
                    mOpacityTextView, mOpacityIcon);
            updateVanishing(mHotPointManager.getVanishingTime(), false, mVanishingTextView);
        }

        /**
         * The label shows the opacity as a whole percentage and the icon uses it on the 0 to 255
         * scale: 0.3 gives "30%" and alpha 76. With update true the value also goes to the
         * floating icon and is committed to storage; the list is always redrawn so the row shows
         * the new label.
         */
        private void updateAlpha(float alpha, boolean update,
                TextView textView, ImageView imageView) {
            textView.setText(String.format("不透明度: %d%%", (int)(alpha * 100)));
            imageView.setAlpha((int)(alpha * 255));

            if (update) {
                mHotPointManager.setAlpha(alpha);
                SharedPreferences storage = getSharedPreferences(ICON_CONF_STORAGE,
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = storage.edit();
                edit.putFloat(ICON_OPACITY, alpha);
                edit.commit();
            }
            notifyDataSetChanged(mConfigListView.getAdapter());
        }

        private void updateVanishing(int time, boolean update, TextView textView) {
            // A negative time is the never-hide setting; any other value is shown in seconds.
            if (time < 0) {
                textView.setText("隐藏时间: 从不隐藏");
            } else {
                textView.setText(String.format("隐藏时间: %d 秒", time));
            }

            if (update) {
                mHotPointManager.setVanishingTime(time);
                SharedPreferences storage = getSharedPreferences(ICON_CONF_STORAGE,
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = storage.edit();
                edit.putInt(ICON_VANISHING_TIME, time);
                edit.commit();
            }
            notifyDataSetChanged(mConfigListView.getAdapter());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
            case 0:
                {
                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("重置")
                        .setMessage("确定重置所有结果并开始另一个游戏?")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reset();
                            }
                        })
                        .setNegativeButton("否", null)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            case 1:
                // The null check keeps a single positioning overlay open; both onConfigDone and
                // onCancel reset the field so the row works again afterwards.
                if (mHotPointConfig == null) {
                    mHotPointConfig = new HotPointConfig(new HotPointConfig.HotPointConfigListener() {
                        @Override
                        public void onConfigDone(int x, int y) {
                            // The chosen position is applied to the icon and stored, so the next
                            // start places the icon at the same spot.
                            mHotPointManager.setPosition(x, y);
                            mHotPointConfig = null;
    
                            SharedPreferences storage = getSharedPreferences(ICON_CONF_STORAGE,
                                Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = storage.edit();
                            edit.putInt(ICON_POS_X_TAG, x);
                            edit.putInt(ICON_POS_Y_TAG, y);
                            edit.commit();
                        }
    
                        @Override
                        public void onCancel() {
                            mHotPointConfig = null;
                        }
                    }, (WindowManager)getSystemService(WINDOW_SERVICE),
                        getApplicationContext());
                    mHotPointConfig.show();
                }
                break;
            case 2:
                {
                    View v = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.service_opacity_config, null);
                    final SeekBar opacitySeekbar = (SeekBar)v.findViewById(R.id.dialog_opacity_seekbar);
                    final TextView opacityTextView = (TextView)v
                            .findViewById(R.id.dialog_opacity_text);
                    final ImageView opacityIcon = (ImageView)v.findViewById(R.id.dialog_opacity_icon);
                    float alpha = mHotPointManager.getAlpha();
                    // The seek bar counts tenths, so alpha 0.3 sets progress 3 and progress 7
                    // gives 0.7.
                    opacitySeekbar.setProgress((int)(alpha * 10));
                    updateAlpha(alpha, false, opacityTextView, opacityIcon);
                    opacitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            float alpha = progress / 10f;
                            // Each step updates the config row and stores the value right away,
                            // while the dialog's own preview is redrawn without storing; "完成" only
                            // closes the dialog.
                            updateAlpha(alpha, true, mOpacityTextView, mOpacityIcon);
                            updateAlpha(alpha, false, opacityTextView, opacityIcon);
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("不透明度")
                        .setMessage("配置 guardian 图标的不透明度")
                        .setPositiveButton("完成", null)
                        .setView(v)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            case 3:
                {
                    View v = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.service_vanish_config, null);
                    final SeekBar vanishSeekbar = (SeekBar)v.findViewById(R.id.dialog_vanishing_seekbar);
                    final TextView vanishTextView = (TextView)v
                            .findViewById(R.id.dialog_vanishing_text);
                    int time = mHotPointManager.getVanishingTime();
                    // The far end of the bar means never hide; every other step is 3 seconds, so
                    // 15 seconds sets progress 5 and progress 5 gives back 15.
                    if (time < 0) {
                        vanishSeekbar.setProgress(vanishSeekbar.getMax());
                    } else {
                        vanishSeekbar.setProgress(time / 3);
                    }
                    updateVanishing(time, false, vanishTextView);
                    vanishSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            // As with opacity, each move is applied and stored at once through the
                            // config row, while the dialog label only mirrors it.
                            int time = (seekBar.getMax() == progress) ? -1 : (progress * 3);
                            updateVanishing(time, true, mVanishingTextView);
                            updateVanishing(time, false, vanishTextView);
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("隐藏时间")
                        .setMessage("配置 guardian 图标的隐藏时间")
                        .setPositiveButton("完成", null)
                        .setView(v)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            case 4:
                {
                    View v = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.service_search_range_config, null);
                    final RadioGroup rg = (RadioGroup)v.findViewById(R.id.search_range_group);
                    int checked_id = 0;
                    // Maps the current range to its radio button; a value outside 0 to 4 returns
                    // without opening the dialog.
                    switch (mSearchRange) {
                    case 0:
                        checked_id = R.id.search_range_0;
                        break;
                    case 1:
                        checked_id = R.id.search_range_1;
                        break;
                    case 2:
                        checked_id = R.id.search_range_2;
                        break;
                    case 3:
                        checked_id = R.id.search_range_3;
                        break;
                    case 4:
                        checked_id = R.id.search_range_4;
                        break;
                    default:
                        return;
                    }
                    rg.check(checked_id);

                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("搜索区域")
                        .setMessage("选择搜索区域")
                        .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int newSearchRange = 0;
                                switch (rg.getCheckedRadioButtonId()) {
                                case R.id.search_range_0:
                                    newSearchRange = 0;
                                    break;
                                case R.id.search_range_1:
                                    newSearchRange = 1;
                                    break;
                                case R.id.search_range_2:
                                    newSearchRange = 2;
                                    break;
                                case R.id.search_range_3:
                                    newSearchRange = 3;
                                    break;
                                case R.id.search_range_4:
                                    newSearchRange = 4;
                                    break;
                                default:
                                    return;
                                }
                                // The daemon and storage are updated only when the choice differs
                                // from the current range; an unknown button id returns above
                                // without changes.
                                if (mSearchRange != newSearchRange) {
                                    mSearchRange = newSearchRange;
                                    mDaemonManager.setSearchRange(mSearchRange);
                                    SharedPreferences range_storage = getSharedPreferences(
                                            SEARCH_RANGE_STORAGE, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = range_storage.edit();
                                    editor.putInt(SEARCH_RANGE_TAG, mSearchRange);
                                    editor.commit();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .setView(v)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            case 5:
                {
                    AlertDialog dialog = new AlertDialog.Builder(getApplicationContext())
                        .setTitle("关闭 GameGuaridan 服务")
                        .setMessage("确认停止GameGuardian服务？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The overlay is removed before the service is stopped.
                                dismissDialog();
                                stopService();
                            }
                        })
                        .setNegativeButton("否", null)
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            }
        }
    };

    /**
     * Called from MemoryContentAdapter.getView for every row drawn, so scrolling the memory page
     * also pins the target the first time.
     */
    private int getContentInAddress(int address) {
        // 确保已经锁定.
        lockApp();
        return mDaemonManager.getMemoryContent(address);
    }

    /**
     * A virtual list over the whole 32-bit address space: 0x40000000 rows of 4 bytes each. The 16
     * sections are the leading hex digit of the address; each section spans 2^26 rows, which is
     * 2^28 bytes, so row 0x0C000000 is in section 3 and shows address 0x30000000.
     */
    class MemoryContentAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;
        private Object[] mSections = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
        };
        public MemoryContentAdapter(Context context) {
            mContext = context;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext)
                    .inflate(R.layout.service_address_item, null);
                ViewHolder holder = new ViewHolder();
                holder.addr = (TextView)view.findViewById(R.id.addr_item_address);
                holder.data = (TextView)view.findViewById(R.id.addr_item_value);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            int address = position << 2;
            ViewHolder holder = (ViewHolder)view.getTag();    
            holder.addr.setText(String.format("0x%08X", address));
            // The value is read from the daemon each time a row is bound, so the shown words are
            // only as fresh as the last redraw; the refresh button triggers one.
            holder.data.setText(String.format("0x%08X", getContentInAddress(address)));
            return view;
        }
        @Override
        public int getCount() {
            return 0x40000000;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getPositionForSection(int section) {
            return section << 26;
        }
        @Override
        public int getSectionForPosition(int position) {
            return position >> 26;
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        class ViewHolder {
            public TextView addr;
            public TextView data;
        }
    }


    /**
     * Binds each saved entry to a row showing address and unsigned value, name and lock checkbox;
     * locking and unlocking go straight to the daemon.
     */
    class SavedArrayAdapter extends ArrayAdapter<SavedItem> {
        private Context mContext;
        private List<SavedItem> mList;
        public SavedArrayAdapter(Context context, List<SavedItem> list) {
            super(context, R.layout.service_saved_item, list);
            mContext = context;
            mList = list;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext)
                    .inflate(R.layout.service_saved_item, null);
                ViewHolder holder = new ViewHolder();
                holder.addr = (TwoLineListItem)view.findViewById(R.id.saved_item_address);
                holder.lock = (CheckBox)view.findViewById(R.id.saved_item_lock);
                view.setTag(holder);
            } else {
                view = convertView;
            }

            final SavedItem item = mList.get(position);
            ViewHolder holder = (ViewHolder)view.getTag();
            // The checkbox's tag is set to this row's item before anything else, so the listener,
            // which reads the item from the tag, acts on the entry now bound even when the view is
            // recycled.
            holder.lock.setTag(item);
            holder.addr.getText1().setText(String.format("0x%08X : %d", item.address,
                        EditInt.uint32ToLong(item.data)));
            holder.addr.getText2().setText(item.name);
            holder.lock.setChecked(item.lock);
            // The listener is replaced on every bind; checking sends the entry's address, value
            // and width to the daemon, and unchecking releases the address.
            holder.lock.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SavedItem item = (SavedItem)buttonView.getTag();
                    if (isChecked) {
                        item.lock = true;
                        mDaemonManager.lock(item.address, item.data, item.size);
                    } else {
                        item.lock = false;
                        mDaemonManager.unlock(item.address);
                    }
                }
            });
            postProcess(holder.lock);
            return view;
        }

        // The lock checkbox is enabled only in super mode or right after an ad click.
        private void postProcess(View view) {
            if (mIsSuperMode) {
                view.setEnabled(true);
            } else if (mIsAdClick) {
                // The first row rendered after an ad click turns super mode on and stores it under
                // the current activity name, so the app keeps it across restarts; the click flag
                // is consumed here.
                mIsSuperMode = true;
                mIsAdClick = false;
                view.setEnabled(true);
                SharedPreferences storage = getSharedPreferences(SUPER_APP_LIST_NAME,
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = storage.edit();
                edit.putBoolean(mAppDetector.getActivityName(), true);
                edit.commit();
            } else {
                // Outside super mode the checkbox can still show a stored lock state but cannot be
                // toggled.
                view.setEnabled(false);
            }
        }

        class ViewHolder {
            public TwoLineListItem addr;
            public TextView name;
            public CheckBox lock;
        }
    };
    
    /**
     * Shows search results as a hex address and an unsigned decimal value; the flag constants
     * below record which widths a result allows and are also used as byte counts.
     */
    class AddressArrayAdapter extends ArrayAdapter<AddressItem> {
        private Context mContext;
        private List<AddressItem> mList;
        public AddressArrayAdapter(Context context, List<AddressItem> list) {
            super(context, R.layout.service_address_item, list);
            mContext = context;
            mList = list;
        }

        /**
         * The values 1, 2 and 4 equal the widths in bytes, which lets getSelectedSize store a flag
         * directly as a size.
         */
        public static final int FLAG_SINGLE_BYTE = 0x00000001;
        public static final int FLAG_DOUBLE_BYTE = 0x00000002;
        public static final int FLAG_QUAD_BYTE = 0x00000004;

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(mContext)
                    .inflate(R.layout.service_address_item, null);
                ViewHolder holder = new ViewHolder();
                holder.addr = (TextView)view.findViewById(R.id.addr_item_address);
                holder.data = (TextView)view.findViewById(R.id.addr_item_value);
                view.setTag(holder);
            } else {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder)view.getTag();    
            holder.addr.setText(String.format("0x%08X", mList.get(position).address));
            // Values are shown unsigned through EditInt.uint32ToLong, while addresses are printed
            // as 8 hex digits.
            holder.data.setText(String.format("%d", EditInt.uint32ToLong(mList.get(position).data)));
            return view;
        }

        class ViewHolder {
            public TextView addr;
            public TextView data;
        }
    };

    /**
     * One saved entry: size is the chosen width in bytes, flags lists the widths allowed for it,
     * and lock records whether the daemon is holding the value; Save and Load persist all six
     * fields.
     */
    class SavedItem {
        public String name;
        public int address;
        public int data;
        public int size;
        public int flags;
        public boolean lock;
    };

    /**
     * One search result as reported through onResultItem: the address, its value and the width
     * flags it matched.
     */
    class AddressItem {
        public int address;
        public int data;
        public int flags;
        public AddressItem(int address, int data, int flags) {
            this.address = address;
            this.data = data;
            this.flags = flags;
        }
    };
}
